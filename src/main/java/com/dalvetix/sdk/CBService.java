/*
 * Runs a bound Android service that scans for BLE beacons and reports ranging and monitoring
 * results to client processes over Messenger. IncomingHandler turns each client message into a
 * runnable posted to a background ThreadedHandler, so region lists and scan periods are changed on
 * that thread. Each LE scan result is parsed into a Beacon and time-stamped into
 * beaconsFoundInScanCycle. When the scanner reports a finished cycle, AfterScanCycleTask feeds
 * that map to the regions, works out entries and exits, empties the map and replies to each
 * region's replyTo. Scanning is started only while some region is registered, and Bluetooth on/off
 * broadcasts stop or resume it.
 */
package com.dalvetix.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CBService extends Service {

    /**
     * Bundle keys that clients and the service both use to put and read values in a message's
     * data.
     */
    static final String ERROR_ID_KEY = "errorId";
    static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;
    static final String MONITORING_RESULT_KEY = "monitoringResult";
    static final String RANGING_RESULT_KEY = "rangingResult";
    static final String REGION_ID_KEY = "regionId";
    static final String REGION_KEY = "region";
    static final String SCAN_PERIOD_KEY = "scanPeriod";

    /**
     * Message.what codes: 1, 2, 4, 5, 7, 9 and 10 are requests handled by IncomingHandler; 3, 6
     * and 8 are replies this service sends back.
     */
    static final int MSG_START_RANGING = 1;
    static final int MSG_STOP_RANGING = 2;
    static final int MSG_RANGING_RESPONSE = 3;
    static final int MSG_START_MONITORING = 4;
    static final int MSG_STOP_MONITORING = 5;
    static final int MSG_MONITORING_RESPONSE = 6;
    static final int MSG_REGISTER_ERROR_LISTENER = 7;
    static final int MSG_ERROR_RESPONSE = 8;
    static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 9;
    static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 10;

    static final long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * The Handler takes the looper of the thread that constructs the service, so IncomingHandler
     * only copies the message fields and hands the work to the background handler.
     */
    private final Messenger messenger = new Messenger(
            new Handler(new IncomingHandler()));

    /**
     * Maps each Beacon parsed in the current cycle to the wall-clock time it was last seen; a
     * beacon that is already present has its time replaced, as decided by Beacon's equals and
     * hashCode.
     */
    private final ConcurrentHashMap<Beacon, Long> beaconsFoundInScanCycle = new
            ConcurrentHashMap<>();

    private ThreadedHandler handler;
    private BluetoothScanner scanner;
    private BroadcastReceiver bluetoothBroadcastReceiver;
    private Runnable afterScanCycleTask;
    /**
     * These lists are not synchronized; they are changed from runnables posted to handler and read
     * when a scan cycle finishes.
     */
    private final List<CBRangingRegion> rangedRegions = new ArrayList<>();
    private final List<CBMonitoringRegion> monitoredRegions = new ArrayList<>();
    /**
     * Stays null until a client sends MSG_REGISTER_ERROR_LISTENER; a later registration replaces
     * the earlier one.
     */
    private Messenger errorReplyTo;

    //Foreground is used if rangingRegions are defined
    //background is used in any other case
    private CBScanPeriodData foregroundScanPeriod = new CBScanPeriodData(
            TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
    /**
     * Both periods are replaced wholesale by the MSG_SET_*_SCAN_PERIOD messages. The defaults are
     * a 1000 ms scan with no wait in foreground, and a 1000 ms scan followed by a 6000 ms wait in
     * background.
     */
    private CBScanPeriodData backgroundScanPeriod = new CBScanPeriodData(
            TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(6));


    /**
     * The handler is built first because both the scanner and the Bluetooth receiver post work to
     * it; the receiver is registered last, once the scanner it drives exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("CBService created...");

        handler = new ThreadedHandler("CBServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        afterScanCycleTask = new AfterScanCycleTask();
        scanner = new BluetoothScanner(getApplicationContext(), handler,
                createScannerCallback());
        bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
        registerReceiver(bluetoothBroadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The receiver is unregistered first so no further Bluetooth state change can post a resume;
     * the handler thread is quit only after the scanner, which was given that handler, has been
     * stopped and destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.i("CBService destroyed...");
        unregisterReceiver(bluetoothBroadcastReceiver);
        scanner.stop();
        scanner.destroy();
        handler.quit();
        super.onDestroy();
    }

    /**
     * Every client binds to the same Messenger; replies are routed to the replyTo carried by each
     * request.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Regions are appended without checking for duplicates, so starting the same identifier twice
     * gives two entries; one stopRanging removes both.
     */
    private void startRanging(final CBRangingRegion rangingRegion) {
        checkNotOnUiThread();
        Logger.v("Start ranging : " + rangingRegion.region);
        rangedRegions.add(rangingRegion);
        startScanning();
    }

    /**
     * Removes every ranged entry whose identifier equals regionId. Scanning stops and the pending
     * cycle's beacons are dropped only when the monitored list is empty as well.
     */
    private void stopRanging(final String regionId) {
        checkNotOnUiThread();
        Logger.v("Stop ranging : " + regionId);

        Iterator<CBRangingRegion> iterator = rangedRegions.iterator();
        while (iterator.hasNext()) {
            CBRangingRegion rangingRegion = iterator.next();
            if (regionId.equals(rangingRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }
        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            scanner.stop();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * Like startRanging, this appends without a duplicate check and then asks the scanner to
     * start.
     */
    private void startMonitoring(CBMonitoringRegion monitoringRegion) {
        checkNotOnUiThread();
        Logger.v("Start monitoring : " + monitoringRegion);
        monitoredRegions.add(monitoringRegion);
        startScanning();
    }

    /**
     * Mirrors stopRanging for monitored regions: every entry with this identifier is removed, and
     * the scanner stops only when no ranged region remains either.
     */
    private void stopMonitoring(String regionId) {
        checkNotOnUiThread();
        Logger.v("Stop monitoring : " + regionId);
        Iterator<CBMonitoringRegion> iterator = monitoredRegions.iterator();
        while (iterator.hasNext()) {
            CBMonitoringRegion monitoringRegion = iterator.next();
            if (regionId.equals(monitoringRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }

        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            scanner.stop();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * Guards scanner.start so that a start request arriving with both lists empty, for example a
     * resume after Bluetooth comes back, does not begin scanning.
     */
    private void startScanning() {
        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            Logger.d("Not starting scanning, no monitored on ranged regions...");
        } else {
            scanner.start();
        }
    }

    /**
     * The scanner pulls this through ScannerCallback. With the defaults and at least one ranged
     * region it returns 1000 ms; with only monitored regions it also returns 1000 ms.
     */
    private long scanPeriodTimeMillis() {
        return !rangedRegions.isEmpty() ? foregroundScanPeriod.scanPeriodMillis :
                backgroundScanPeriod.scanPeriodMillis;
    }

    /**
     * With the defaults this is 0 ms while any region is ranged and 6000 ms otherwise, so
     * monitoring alone scans for 1 s in every 7 s.
     */
    private long scanWaitTimeMillis() {
        return !rangedRegions.isEmpty() ? foregroundScanPeriod.waitTimeMillis :
                backgroundScanPeriod.waitTimeMillis;
    }

    private void checkNotOnUiThread() {
        // Throws IllegalArgumentException when called on the main thread.
        Preconditions.checkArgument(Looper.getMainLooper().getThread() != Thread.currentThread(),
                "This cannot be run on UI thread, starting BLE scan can be expensive...");
        Preconditions.checkNotNull(handler.getLooper() == Looper.getMainLooper(),
                "It must be executed on service's handlerThread");
    }

    /**
     * Errors are dropped when no listener has registered; a RemoteException from the client's
     * Messenger is only logged.
     */
    private void sendError(Integer errorId) {
        if (errorReplyTo != null) {
            Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
            errorMsg.getData().putInt(ERROR_ID_KEY, errorId);
            try {
                errorReplyTo.send(errorMsg);
            } catch (RemoteException e) {
                Logger.e("Error while reporting message ", e);
            }
        }
    }

    /**
     * onReceive runs on the main thread, so both branches post their work to handler, where the
     * region lists are normally changed.
     */
    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // The -1 default, used when the extra is missing, matches neither branch, and
                    // the turning-on and turning-off states are ignored as well.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("Bluetooth is OFF: stopping scanning...");
                                scanner.stop();
                                // Clearing the map keeps beacons from a cycle that was cut short
                                // out of the first cycle after Bluetooth returns.
                                beaconsFoundInScanCycle.clear();
                            }
                        });
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scanning resumes only if regions are still registered; the
                                // counts are logged for diagnosis.
                                if (!monitoredRegions.isEmpty() || !rangedRegions.isEmpty()) {
                                    Logger.i(String.format("Bluetooth is ON: resuming scanning "
                                                    + "(monitoring: %d ranging:%d)",
                                            monitoredRegions.size(), rangedRegions.size()));
                                    startScanning();
                                }
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Bridges scanner events into the service; the two timing methods delegate so the scanner
     * always sees the current periods and region lists.
     */
    private BluetoothScanner.ScannerCallback createScannerCallback() {
        return new BluetoothScanner.ScannerCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 final byte[] scanRecord) {
                // Parsing is moved onto the handler thread; results that Utility cannot turn into
                // a Beacon come back null and are skipped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Beacon beacon = Utility.beaconFromLeScan(device, rssi, scanRecord);
                        if (beacon != null) {
                            beaconsFoundInScanCycle.put(beacon, System.currentTimeMillis());
                        }
                    }
                });
            }

            @Override
            public void onScanCycleCompleted() {
                // Runs the task directly on whatever thread the scanner calls this from; the
                // task's own check throws if that is the main thread.
                afterScanCycleTask.run();
            }

            @Override
            public void onError(int errorId) {
                sendError(errorId);
            }

            @Override
            public long scanPeriodTimeMillis() {
                return CBService.this.scanPeriodTimeMillis();
            }

            @Override
            public long scanWaitTimeMillis() {
                return CBService.this.scanWaitTimeMillis();
            }
        };
    }

    /**
     * The what code, data and replyTo are copied into locals because the Looper recycles the
     * Message once handleMessage returns, before the posted runnable runs.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(final Message msg) {
            final int what = msg.what;
            final Bundle bundle = msg.getData();
            final Messenger replyTo = msg.replyTo;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        case MSG_START_RANGING:
                            // Setting the class loader lets getParcelable rebuild the SDK's region
                            // class from the bundle.
                            bundle.setClassLoader(CBRegion.class.getClassLoader());
                            // The region keeps the sender's replyTo, so its ranging results go
                            // back to the client that started it.
                            CBRangingRegion rangingRegion = new CBRangingRegion(
                                    bundle.getParcelable(REGION_KEY),
                                    replyTo);
                            startRanging(rangingRegion);
                            break;
                        case MSG_STOP_RANGING:
                            stopRanging(bundle.getString(REGION_ID_KEY));
                            break;
                        case MSG_START_MONITORING:
                            bundle.setClassLoader(CBRegion.class.getClassLoader());
                            CBMonitoringRegion monitoringRegion = new CBMonitoringRegion(
                                    bundle.getParcelable(REGION_KEY),
                                    replyTo);
                            startMonitoring(monitoringRegion);
                            break;
                        case MSG_STOP_MONITORING:
                            stopMonitoring(bundle.getString(REGION_ID_KEY));
                            break;
                        case MSG_REGISTER_ERROR_LISTENER:
                            // A message without replyTo stores null here, which switches error
                            // reporting off.
                            errorReplyTo = replyTo;
                            break;
                        case MSG_SET_FOREGROUND_SCAN_PERIOD:
                            bundle.setClassLoader(CBScanPeriodData.class.getClassLoader());
                            // A new period affects the scanner the next time it asks for timing
                            // through the callback.
                            foregroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
                            Logger.d("Setting foreground scan period: " +
                                    String.valueOf(foregroundScanPeriod));
                            break;
                        case MSG_SET_BACKGROUND_SCAN_PERIOD:
                            bundle.setClassLoader(CBScanPeriodData.class.getClassLoader());
                            backgroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
                            Logger.d("Setting background scan period: " +
                                    String.valueOf(backgroundScanPeriod));
                            break;
                        default:
                            Logger.d("Unknown message: what=" + what + ", bundle=" +
                                    String.valueOf(bundle));
                    }
                }
            });
            // Returning true tells Handler that the message is consumed.
            return true;
        }
    }

    /**
     * Runs once per finished scan cycle and turns the beacons collected in that cycle into ranging
     * and monitoring replies.
     */
    private class AfterScanCycleTask implements Runnable {

        /**
         * Each ranged region receives the whole map for this cycle.
         */
        private void processRanging() {
            for (CBRangingRegion rangedRegion : rangedRegions) {
                rangedRegion.processFoundBeacons(beaconsFoundInScanCycle);
            }
        }

        /**
         * For every beacon, each monitored region that contains it processes the full map and is
         * marked as seen. If two beacons fall in region R, R processes the map twice, and R is
         * added once for each markAsSeen call that returns true.
         */
        private List<CBMonitoringRegion> findEnteredRegions(long currentTimeMilis) {
            List<CBMonitoringRegion> didEnterRegions = new ArrayList<>();
            for (Map.Entry<Beacon, Long> entry : beaconsFoundInScanCycle.entrySet()) {
                for (CBMonitoringRegion monitoringRegion : matchingMonitoredRegions(entry.getKey())) {
                    monitoringRegion.processFoundBeacons(beaconsFoundInScanCycle);
                    if (monitoringRegion.markAsSeen(currentTimeMilis)) {
                        didEnterRegions.add(monitoringRegion);
                    }
                }
            }
            return didEnterRegions;
        }

        /**
         * A linear scan over all monitored regions, using Utility.isBeaconInRegion as the test.
         */
        private List<CBMonitoringRegion> matchingMonitoredRegions(Beacon beacon) {
            List<CBMonitoringRegion> results = new ArrayList<>();
            for (CBMonitoringRegion monitoredRegion : monitoredRegions) {
                if (Utility.isBeaconInRegion(beacon, monitoredRegion.region)) {
                    results.add(monitoredRegion);
                }
            }
            return results;
        }

        /**
         * Ranged and monitored regions each drop their own beacons, judged against the same cycle
         * timestamp.
         */
        private void removeNotSeenBeacons(long currentTimeMillis) {
            for (CBRangingRegion rangedRegion : rangedRegions) {
                rangedRegion.removeNotSeenBeacons(currentTimeMillis);
            }
            for (CBMonitoringRegion monitoredRegion : monitoredRegions) {
                monitoredRegion.removeNotSeenBeacons(currentTimeMillis);
            }
        }

        /**
         * Asks every monitored region whether it has just left, using the same timestamp as the
         * entry check.
         */
        private List<CBMonitoringRegion> findExitedRegions(long currentTimeMillis) {
            List<CBMonitoringRegion> didExitMonitors = new ArrayList<>();
            for (CBMonitoringRegion monitoredRegion : monitoredRegions) {
                if (monitoredRegion.didJustExit(currentTimeMillis)) {
                    didExitMonitors.add(monitoredRegion);
                }
            }
            return didExitMonitors;
        }

        /**
         * Every ranged region gets a reply each cycle, even when it has no beacons. A
         * RemoteException for one client is logged and the loop goes on to the rest.
         */
        private void invokeCallbacks(List<CBMonitoringRegion> enteredMonitors,
                                     List<CBMonitoringRegion> exitedMonitors) {
            for (CBRangingRegion rangingRegion : rangedRegions) {
                try {
                    Message rangingResponseMessage = Message.obtain(null, MSG_RANGING_RESPONSE);
                    rangingResponseMessage.getData().putParcelable(RANGING_RESULT_KEY,
                            new CBRangingResult(rangingRegion.region,
                                    rangingRegion.getSortedBeacons()));
                    rangingRegion.replyTo.send(rangingResponseMessage);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses", e);
                }
            }

            // Entry replies carry the region's beacons sorted by getSortedBeacons, read after
            // stale beacons were removed.
            for (CBMonitoringRegion didEnterMonitor : enteredMonitors) {
                Message monitoringResponseMessage = Message.obtain(null, MSG_MONITORING_RESPONSE);
                CBMonitoringResult monitoringResult = new CBMonitoringResult(
                        didEnterMonitor.region, CBRegion.State.INSIDE,
                        didEnterMonitor.getSortedBeacons());
                monitoringResponseMessage.getData().putParcelable(MONITORING_RESULT_KEY,
                        monitoringResult);
                try {
                    didEnterMonitor.replyTo.send(monitoringResponseMessage);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses", e);
                }
            }

            // Exit replies carry an empty beacon list and the region's interval seen time.
            for (CBMonitoringRegion didExitMonitor : exitedMonitors) {
                Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
                CBMonitoringResult monitoringResult = new CBMonitoringResult(didExitMonitor.region,
                        CBRegion.State.OUTSIDE, new ArrayList<Beacon>(),
                        didExitMonitor.getIntervalSeenTime());
                monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
                        monitoringResult);
                try {
                    didExitMonitor.replyTo.send(monitoringResponseMsg);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses", e);
                }
            }
        }

        /**
         * Entries and exits are found while the cycle map still holds this cycle's beacons;
         * pruning and clearing follow; callbacks run last so the sorted lists reflect the pruned
         * state.
         */
        @Override
        public void run() {
            checkNotOnUiThread();
            // A single timestamp is shared by every step so that entry, exit and pruning decisions
            // agree.
            long now = System.currentTimeMillis();
            //process ranging regions
            processRanging();
            //process monitoring regions
            List<CBMonitoringRegion> enteredRegions = findEnteredRegions(now);
            List<CBMonitoringRegion> exitedRegions = findExitedRegions(now);

            //remove not seen beacons (for ranging and monitoring)
            removeNotSeenBeacons(now);
            // The map is emptied so the next cycle starts from no beacons.
            beaconsFoundInScanCycle.clear();

            //notify callbacks about ranging and monitoring results
            invokeCallbacks(enteredRegions, exitedRegions);
        }
    }
}
