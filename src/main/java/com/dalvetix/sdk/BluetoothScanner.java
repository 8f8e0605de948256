/*
 * Scans for BLE advertisements in cycles on the service's thread: scan for scanPeriodTimeMillis,
 * stop and report the cycle, wait scanWaitTimeMillis, then scan again, until stop.
 */
package com.dalvetix.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

class BluetoothScanner {

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final ScannerCallback callback;
    /**
     * Set by start and cleared by stop and by a refused scan start. Because of that, calling start
     * again after a failure posts a new cycle instead of being ignored.
     */
    private boolean isScanning;

    /**
     * Kept as one instance because stopLeScan has to get the same callback object that startLeScan
     * was given.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    };

    private final Runnable startScanCycle = new Runnable() {
        @Override
        public void run() {
            // With no adapter, or a start the adapter refuses, the cycling ends here. No stop is
            // scheduled, the client gets the error id, and a later start may try again.
            if (adapter == null || !adapter.startLeScan(leScanCallback)) {
                Logger.e("Could not start low energy scanning");
                isScanning = false;
                callback.onError(CBService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
                return;
            }
            // The scan length is asked of the callback on each cycle, so a changed period takes
            // effect from the next scan.
            handler.postDelayed(stopScanCycle, callback.scanPeriodTimeMillis());
        }
    };

    private final Runnable stopScanCycle = new Runnable() {
        @Override
        public void run() {
            // The adapter is not null here: stopScanCycle is posted only after startLeScan
            // succeeded.
            adapter.stopLeScan(leScanCallback);
            callback.onScanCycleCompleted();
            // Scanning 1000 ms and waiting 500 ms restarts a scan about every 1.5 s. The wait is
            // read fresh each cycle.
            handler.postDelayed(startScanCycle, callback.scanWaitTimeMillis());
        }
    };

    BluetoothScanner(Context context, ThreadedHandler threadedHandler, ScannerCallback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Both runnables are posted to this handler, so each cycle's start and stop run on the
        // threaded handler's looper.
        this.handler = new Handler(threadedHandler.getLooper());
        this.callback = callback;
    }

    /**
     * A scanner already cycling goes on as it is.
     */
    void start() {
        if (!isScanning) {
            isScanning = true;
            handler.post(startScanCycle);
        }
    }

    void stop() {
        isScanning = false;
        // Removing both runnables ends the loop in either half of a cycle. stopLeScan then ends a
        // scan that is still running.
        handler.removeCallbacks(startScanCycle);
        handler.removeCallbacks(stopScanCycle);
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    void destroy() {
        // Removes everything posted to this handler. Unlike stop, it leaves isScanning and the
        // adapter as they are.
        handler.removeCallbacksAndMessages(null);
    }

    interface ScannerCallback {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanCycleCompleted();

        void onError(int errorId);

        long scanPeriodTimeMillis();

        long scanWaitTimeMillis();
    }
}
