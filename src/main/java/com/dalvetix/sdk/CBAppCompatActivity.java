/*
 * Base activity that ranges a fixed list of beacon regions through the CBManager singleton while
 * it is alive, so CBManager.initialize must already have been called. onCreate makes the activity
 * the ranging listener, so a subclass implements onBeaconsDiscovered and calls setRegionRanging.
 * onResume checks system requirements, then starts ranging each region at once if the service is
 * bound, or after connect reports it ready. onDestroy stops those regions and disconnects the
 * manager.
 */
package com.dalvetix.sdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CBAppCompatActivity extends AppCompatActivity implements CBManager.RangingListener {

    private List<CBRegion> regionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CBManager.getInstance().setRangingListener(this);
    }

    protected void setRegionRanging(List<CBRegion> regionList) {
        // Copied so that later changes to the caller's list do not alter which regions are started
        // and stopped.
        this.regionList = new ArrayList<>(regionList);
    }

    void startService() {
        // If a binding exists but the service has not connected yet, CBManager skips each
        // startRanging call, so nothing is ranged on this resume.
        if (CBManager.getInstance().isServiceBound()) {
            startRanging();
        } else {
            CBManager.getInstance().connect(new CBManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    startRanging();
                }
            });
        }
    }

    void startRanging() {
        try {
            // CBManager skips region ids it already ranges, so running this on every resume sends
            // no duplicates.
            if (regionList != null && !regionList.isEmpty()) {
                for (CBRegion region : regionList) {
                    CBManager.getInstance().startRanging(region);
                }
                Logger.i("Starting to ranging...");
            } else {
                Logger.e("Invoke CBAppCompatActivity#setRegionRanging(List<CBRegion>) on your onCreate activity!");
            }
        } catch (RemoteException e) {
            Logger.e("Error while starting to ranging, message : " + e.getMessage());
        }
    }

    void stopRanging() {
        try {
            if (regionList != null && !regionList.isEmpty()) {
                for (CBRegion region : regionList) {
                    CBManager.getInstance().stopRanging(region);
                }
                Logger.i("Stopping to ranging...");
            } else {
                Logger.i("Not stopping to ranging...");
            }
        } catch (RemoteException e) {
            Logger.e("Error while stopping to ranging, message : " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SystemRequirementManager.checkAllRequirementUsingDefaultDialog(this)) {
            startService();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so the dialog appears again each time the activity comes back to
        // the foreground.
        if (!SystemRequirementChecker.isBluetoothLeAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setMessage("Your device does not have Bluetooth Low Energy")
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Regions are stopped while the service messenger is still set; disconnect then unbinds.
        stopRanging();

        CBManager.getInstance().disconnect();
        Logger.i("Destroy ranging and monitoring service...");
    }
}
