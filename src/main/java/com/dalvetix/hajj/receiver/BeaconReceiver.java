/*
 * Unpacks a region and a beacon list from a broadcast Intent, read under the REGION and
 * BEACON_LIST extra keys, and forwards both to an optional listener.
 */
package com.dalvetix.hajj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.dalvetix.sdk.Beacon;
import com.dalvetix.sdk.CBRegion;

import java.util.List;

public class BeaconReceiver extends BroadcastReceiver {

    public static final String REGION = "REGION";
    public static final String BEACON_LIST = "BEACON_LIST";

    private final BeaconReceiverListener listener;

    /**
     * With no listener, onReceive still reads the extras but then drops them; manifest-declared
     * receivers are built through this no-argument constructor.
     */
    public BeaconReceiver() {
        this(null);
    }

    public BeaconReceiver(@Nullable BeaconReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Either extra is null when absent, and the listener receives it as is.
        CBRegion region = intent.getParcelableExtra(REGION);
        List<Beacon> beaconList = intent.getParcelableArrayListExtra(BEACON_LIST);

        if (listener != null) {
            listener.onReceive(region, beaconList);
        }
    }

    public interface BeaconReceiverListener {

        void onReceive(CBRegion region, List<Beacon> beaconList);
    }
}
