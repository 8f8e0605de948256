/*
 * Checks how MainActivity handles a missing location permission, location setting, Bluetooth or
 * BLE hardware. setUp gives a device that meets every requirement and an empty pilgrim list, and
 * each test then takes some requirement away. When something can be asked for, MainActivity starts
 * SystemRequirementHelper.CheckerActivity. The checker asks for each missing item in turn and
 * finishes once none is left, and scanning starts when every requirement is met.
 */
package com.dalvetix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalvetix.hajj.Hajj;
import com.dalvetix.hajj.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * CBAppCompatActivity's checks, through MainActivity with no pilgrims.
 */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BeaconRig.setUpDevice();
        // MainActivity starts with no pilgrims.
        Hajj.localDataObject = new ArrayList<>();
    }

    /**
     * Starts MainActivity, checks that it launched the checker, and builds the checker from that
     * same intent so its extras are intact.
     */
    private ActivityController<SystemRequirementHelper.CheckerActivity> checkerFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemRequirementHelper.CheckerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SystemRequirementHelper.CheckerActivity.class, intent).setup();
    }

    private static void setLocation(boolean on) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    @Test
    public void eachMissingRequirementIsAskedForInTurnThenTheCheckFinishes() {
        // Three requirements are missing: the location permission, the location setting and
        // Bluetooth.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        ActivityController<SystemRequirementHelper.CheckerActivity> controller = checkerFromMain();
        SystemRequirementHelper.CheckerActivity checker = controller.get();
        // The checker is handed every Requirement value at once.
        assertEquals(EnumSet.allOf(SystemRequirementManager.Requirement.class),
                checker.getIntent().getSerializableExtra("requirements"));
        // Only the fine location permission is requested, not the coarse one.
        String[] asked = shadowOf(checker).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Drains the activity started for a result so far, so the next read returns the Bluetooth
        // request.
        shadowOf(checker).getNextStartedActivityForResult();
        // Reports the permission as denied; the pause and resume that follow let the checker take
        // up the next item.
        checker.onRequestPermissionsResult(4098, asked, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();

        // The location setting is asked for in a dialog; declining it with the negative button and
        // idling moves on to Bluetooth.
        AlertDialog locationDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(locationDialog.isShowing());
        locationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent bluetooth = shadowOf(checker).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.getAction());
        // Cancelling the Bluetooth request does not finish the checker at once; it finishes on the
        // next resume, when no item is left.
        shadowOf(checker).receiveResult(bluetooth, Activity.RESULT_CANCELED, null);
        assertFalse(checker.isFinishing());
        controller.pause().resume();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void decliningLocationWhenItIsTheLastRequirementFinishesTheCheck() {
        // Only the location setting is missing, so its dialog is the last item and declining it
        // ends the check.
        setLocation(false);
        SystemRequirementHelper.CheckerActivity checker = checkerFromMain().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void cancellingThePermissionRationaleWhenItIsTheLastRequirementFinishesTheCheck() {
        // With the permission denied and a rationale due, a rationale dialog appears; cancelling
        // it, as the only missing item, ends the check.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        SystemRequirementHelper.CheckerActivity checker = checkerFromMain().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void rangingStartsOnceAllRequirementsAreMet() {
        // With location off, MainActivity must not scan; turning location on and resuming starts
        // the scan.
        setLocation(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BeaconRig.settle();
        assertFalse(BeaconRig.isScanning());

        setLocation(true);
        main.pause().resume();
        BeaconRig.settle();
        assertTrue(BeaconRig.isScanning());
    }

    @Test
    public void aDeviceWithoutBleIsToldSoAndExitLeaves() {
        // Without BLE, the main screen shows a dialog instead of the checker, and its EXIT button
        // finishes MainActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your device does not have Bluetooth Low Energy",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("EXIT", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
