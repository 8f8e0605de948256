/*
 * Keeps one shared instance, created by initialize and reached through getInstance, that binds to
 * CBService and relays requests to it as Messages. connect binds the service, and once
 * InternalServiceConnection sees it connected it stores the service Messenger, sends the
 * error-listener registration and any scan periods saved while offline, and then runs the pending
 * ready callback. Start and stop requests go out only while that Messenger is set, and replies
 * arrive on incomingMessenger, where IncomingHandler hands ranging, monitoring and error results
 * to the listeners. disconnect stops every recorded region, unbinds and clears the Messenger.
 */
package com.dalvetix.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide singleton that talks to CBService through Messengers, with the MSG_ codes and
 * bundle keys that CBService names. Region id sets mirror what the service was asked to do so
 * duplicates are skipped and disconnect can undo them.
 */
public class CBManager {

    /**
     * The instance keeps whichever Context reached initialize first and uses it for binding,
     * unbinding and the permission check in connect.
     */
    private final Context context;
    private final InternalServiceConnection serviceConnection;
    /**
     * Sent as replyTo so that the service's replies reach IncomingHandler.
     */
    private final Messenger incomingMessenger;
    private final Set<String> rangedRegionIds;
    private final Set<String> monitoredRegionIds;

    /**
     * volatile so that the double-checked test in initialize sees a fully built instance from any
     * thread.
     */
    private static volatile CBManager instance;

    private ServiceReadyCallback serviceReadyCallback;
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private ErrorListener errorListener;
    private Messenger serviceMessenger;
    /**
     * Scan periods set before the service connects wait here and are sent, then cleared, in
     * onServiceConnected; a second call before connecting replaces the first value.
     */
    private CBScanPeriodData foregroundScanPeriod;
    private CBScanPeriodData backgroundScanPeriod;
    /**
     * True from a successful bindService until disconnect; it can be true while serviceMessenger
     * is null, between binding and connection or after the service dies.
     */
    private boolean isServiceBound;

    private CBManager(Context context) {
        this.context = context;
        serviceConnection = new InternalServiceConnection();
        incomingMessenger = new Messenger(new IncomingHandler());
        rangedRegionIds = new HashSet<>();
        monitoredRegionIds = new HashSet<>();
    }

    public static void initialize(@NonNull Context context) {
        Preconditions.checkNotNull(context, "context == null");
        // Once an instance exists, later calls return without effect, even when they pass a
        // different Context.
        if (instance == null) {
            synchronized (CBManager.class) {
                if (instance == null) {
                    instance = new CBManager(context);
                }
            }
        }
    }

    public static CBManager getInstance() {
        Preconditions.checkState(instance, "Invoke CBManager#initialize(Context) first!");
        return instance;
    }

    /**
     * Connected means the service Messenger is set, which is not the same as isServiceBound.
     */
    public boolean isConnectedToService() {
        return serviceMessenger != null;
    }

    public void setRangingListener(@NonNull RangingListener rangingListener) {
        this.rangingListener = Preconditions.checkNotNull(rangingListener, "RangingListener cannot be null!");
    }

    public void setMonitoringListener(@NonNull MonitoringListener monitoringListener) {
        this.monitoringListener = Preconditions.checkNotNull(monitoringListener, "MonitoringListener cannot be null!");
    }

    public void setErrorListener(@NonNull ErrorListener errorListener) {
        this.errorListener = Preconditions.checkNotNull(errorListener, "ErrorListener cannot be null!");

        // The test uses the parameter, already checked non-null; when not connected,
        // onServiceConnected sends the registration later.
        if (isConnectedToService() && errorListener != null) {
            registerErrorListenerInService();
        }
    }

    /**
     * Example: with (1100, 0) before connecting, the pair is saved and sent once the service
     * connects; while connected it is sent at once and nothing is saved.
     */
    public void setForegroundScanPeriod(long scanPeriodMilis, long waitTimeMilis) {
        if (isConnectedToService()) {
            setScanPeriod(new CBScanPeriodData(scanPeriodMilis, waitTimeMilis), CBService.MSG_SET_FOREGROUND_SCAN_PERIOD);
        } else {
            foregroundScanPeriod = new CBScanPeriodData(scanPeriodMilis, waitTimeMilis);
        }
    }

    public void setBackgroundScanPeriod(long scanPeriodMilis, long waitTimeMilis) {
        if (isConnectedToService()) {
            setScanPeriod(new CBScanPeriodData(scanPeriodMilis, waitTimeMilis), CBService.MSG_SET_BACKGROUND_SCAN_PERIOD);
        } else {
            backgroundScanPeriod = new CBScanPeriodData(scanPeriodMilis, waitTimeMilis);
        }
    }

    /**
     * Lint restricts setScanPeriod's message id to the two scan period codes; SOURCE retention
     * keeps this check out of the class file.
     */
    @IntDef({CBService.MSG_SET_FOREGROUND_SCAN_PERIOD, CBService.MSG_SET_BACKGROUND_SCAN_PERIOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface ScanPeriodMode {

    }

    /**
     * Needs serviceMessenger to be set: setForegroundScanPeriod and setBackgroundScanPeriod check
     * the connection first, and onServiceConnected sets the Messenger before calling this. A
     * failed send is only logged.
     */
    private void setScanPeriod(@NonNull CBScanPeriodData scanPeriodData, @ScanPeriodMode int messageId) {
        Message scanPeriodMessage = Message.obtain(null, messageId);
        scanPeriodMessage.getData().putParcelable(CBService.SCAN_PERIOD_KEY, scanPeriodData);
        try {
            serviceMessenger.send(scanPeriodMessage);
        } catch (RemoteException e) {
            Logger.e("Error while setting scan periods : " + messageId);
        }
    }

    private void registerErrorListenerInService() {
        Message registerErrorMessage = Message.obtain(null, CBService.MSG_REGISTER_ERROR_LISTENER);
        // Lets the service send MSG_ERROR_RESPONSE replies to IncomingHandler.
        registerErrorMessage.replyTo = incomingMessenger;
        try {
            serviceMessenger.send(registerErrorMessage);
        } catch (RemoteException e) {
            Logger.e("Error while registering error listener");
        }
    }

    public boolean isServiceBound() {
        return isServiceBound;
    }

    /**
     * Only one pending callback is kept; a second connect before the service connects replaces the
     * first. If already connected the callback runs now and is not kept, yet the service is still
     * bound again.
     */
    public void connect(ServiceReadyCallback callback) {
        SystemRequirementChecker.checkAllPermissions(context);
        serviceReadyCallback = Preconditions.checkNotNull(callback, "ServiceReadyCallback == null");
        if (isConnectedToService()) {
            callback.onServiceReady();
            serviceReadyCallback = null;
        }
        Intent intent = new Intent(context, CBService.class);
        // BIND_AUTO_CREATE creates the service if needed; true only means the bind was accepted,
        // and onServiceConnected runs later.
        isServiceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!isServiceBound) {
            Logger.w("Could not bind service: Make sure that com.dalvetix.hajj." + CBService.class.getSimpleName() + " is declared in AndroidManifest.xml");
        }
    }

    public void disconnect() {
        if (!isConnectedToService()) {
            Logger.i("Not disconnecting because was not connected to the service!");
            // A binding made before the service connected, or kept after it crashed, is released.
            if (isServiceBound) {
                context.unbindService(serviceConnection);
                isServiceBound = false;
            }
            return;
        }

        // Iterates over a copy because internalStopRanging removes each id from rangedRegionIds,
        // and removing from the HashSet during its own iteration would throw
        // ConcurrentModificationException.
        CopyOnWriteArraySet<String> tempRangedRegionIds = new CopyOnWriteArraySet<>(rangedRegionIds);
        for (String regionId : tempRangedRegionIds) {
            try {
                // A failed stop is logged and the loop goes on, so the remaining regions are
                // stopped and the unbind still happens.
                internalStopRanging(regionId);
            } catch (RemoteException e) {
                Logger.e("Error while disconnect or stop ranging");
            }
        }

        CopyOnWriteArraySet<String> tempMonitoredRegionIds = new CopyOnWriteArraySet<>(monitoredRegionIds);
        for (String regionId : tempMonitoredRegionIds) {
            try {
                internalStopMonitoring(regionId);
            } catch (RemoteException e) {
                Logger.e("Error while disconnect or stop monitoring");
            }
        }

        // Unbinding does not call onServiceDisconnected, so the Messenger is cleared here;
        // otherwise isConnectedToService would stay true.
        context.unbindService(serviceConnection);
        serviceMessenger = null;
        isServiceBound = false;
    }

    /**
     * Calls made before the service connects are silently skipped, not queued. The id is recorded
     * once send succeeds, so a retry after send throws is not skipped.
     */
    public void startRanging(@NonNull CBRegion regionRanging) throws RemoteException {
        if (!isConnectedToService()) {
            Logger.i("Not starting ranging, not connected to service!");
            return;
        }
        Preconditions.checkNotNull(regionRanging, "Region for ranging cannot be null!");

        // Duplicates are judged by identifier alone, so two region objects that share an
        // identifier count as one.
        if (rangedRegionIds.contains(regionRanging.getIdentifier())) {
            Logger.i("Region already ranged : " + regionRanging);
        } else {
            Logger.i("Region ranging added : " + regionRanging);

            Message startRangingMessage = Message.obtain(null, CBService.MSG_START_RANGING);
            startRangingMessage.getData().putParcelable(CBService.REGION_KEY, regionRanging);
            // replyTo tells the service where to send MSG_RANGING_RESPONSE results.
            startRangingMessage.replyTo = incomingMessenger;
            serviceMessenger.send(startRangingMessage);
            rangedRegionIds.add(regionRanging.getIdentifier());
        }
    }

    public void startMonitoring(@NonNull CBRegion regionMonitoring) throws RemoteException {
        if (!isConnectedToService()) {
            Logger.i("Not starting monitoring, not connected to service!");
            return;
        }
        Preconditions.checkNotNull(regionMonitoring, "Region for monitoring cannot be null!");

        // Same identifier-only duplicate check as startRanging, kept in its own set, so one region
        // can be ranged and monitored at once.
        if (monitoredRegionIds.contains(regionMonitoring.getIdentifier())) {
            Logger.i("Region already monitored : " + regionMonitoring);
        } else {
            Logger.i("Region monitoring added : " + regionMonitoring);

            Message startMonitoringMessage = Message.obtain(null, CBService.MSG_START_MONITORING);
            startMonitoringMessage.getData().putParcelable(CBService.REGION_KEY, regionMonitoring);
            startMonitoringMessage.replyTo = incomingMessenger;
            // Results come back as MSG_MONITORING_RESPONSE on incomingMessenger.
            serviceMessenger.send(startMonitoringMessage);
            monitoredRegionIds.add(regionMonitoring.getIdentifier());
        }
    }

    public void stopRanging(@NonNull CBRegion regionRanging) throws RemoteException {
        if (!isConnectedToService()) {
            Logger.i("Not stopping ranging, not connected to service!");
            return;
        }
        Preconditions.checkNotNull(regionRanging, "Region for stopping ranging cannot be null!");
        internalStopRanging(regionRanging.getIdentifier());
    }

    /**
     * The id is removed before sending, so if the send throws, the region is no longer tracked and
     * disconnect will not try to stop it again.
     */
    private void internalStopRanging(String regionId) throws RemoteException {
        rangedRegionIds.remove(regionId);

        Message stopRangingMessage = Message.obtain(null, CBService.MSG_STOP_RANGING);
        // Stop messages carry only the identifier, not the region, and set no replyTo.
        stopRangingMessage.getData().putString(CBService.REGION_ID_KEY, regionId);
        serviceMessenger.send(stopRangingMessage);
    }

    public void stopMonitoring(@NonNull CBRegion regionMonitoring) throws RemoteException {
        if (!isConnectedToService()) {
            Logger.i("Not stopping monitoring, not connected to service!");
            return;
        }
        Preconditions.checkNotNull(regionMonitoring, "Region for stopping monitoring cannot be null!");
        internalStopMonitoring(regionMonitoring.getIdentifier());
    }

    private void internalStopMonitoring(String regionId) throws RemoteException {
        monitoredRegionIds.remove(regionId);

        Message stopMonitoringMessage = Message.obtain(null, CBService.MSG_STOP_MONITORING);
        stopMonitoringMessage.getData().putString(CBService.REGION_ID_KEY, regionId);
        serviceMessenger.send(stopMonitoringMessage);
    }

    /**
     * Every access goes through getInstance(), which is the enclosing object because initialize
     * builds only one instance.
     */
    private class InternalServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored first because every send that follows goes through this Messenger.
            getInstance().serviceMessenger = new Messenger(service);

            if (getInstance().errorListener != null) {
                getInstance().registerErrorListenerInService();
            }

            if (getInstance().foregroundScanPeriod != null) {
                getInstance().setScanPeriod(getInstance().foregroundScanPeriod, CBService.MSG_SET_FOREGROUND_SCAN_PERIOD);
                getInstance().foregroundScanPeriod = null;
            }

            if (getInstance().backgroundScanPeriod != null) {
                getInstance().setScanPeriod(getInstance().backgroundScanPeriod, CBService.MSG_SET_BACKGROUND_SCAN_PERIOD);
                getInstance().backgroundScanPeriod = null;
            }

            // Runs after the pending settings are sent, so the requests the callback makes are
            // queued behind them.
            if (getInstance().serviceReadyCallback != null) {
                getInstance().serviceReadyCallback.onServiceReady();
                getInstance().serviceReadyCallback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // isServiceBound stays true, so startService will not rebind; requests are dropped
            // until the system reconnects. The restarted service ranges and monitors nothing, so
            // the ids are forgotten and the same regions can be asked for again.
            getInstance().serviceMessenger = null;
            getInstance().rangedRegionIds.clear();
            getInstance().monitoredRegionIds.clear();
            Logger.e("Service disconnected, crashed? " + name);
        }
    }


    /**
     * Static, so it holds no reference to the enclosing object. It takes the Looper of the thread
     * that calls initialize, so that thread needs one, such as the main thread, and every listener
     * callback runs on it.
     */
    private static class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CBService.MSG_RANGING_RESPONSE: {
                    if (getInstance().rangingListener != null) {
                        // The Bundle must unparcel the SDK's Parcelable classes with this class
                        // loader; without it reading the result can fail with
                        // ClassNotFoundException.
                        msg.getData().setClassLoader(CBRangingResult.class.getClassLoader());

                        CBRangingResult rangingResult = msg.getData().getParcelable(CBService.RANGING_RESULT_KEY);

                        if (rangingResult != null) {
                            getInstance().rangingListener
                                    .onBeaconsDiscovered(rangingResult.region, rangingResult.beacons);
                        }
                    }
                    break;
                }
                case CBService.MSG_MONITORING_RESPONSE: {
                    if (getInstance().monitoringListener != null) {
                        msg.getData().setClassLoader(CBMonitoringResult.class.getClassLoader());

                        CBMonitoringResult monitoringResult = msg.getData().getParcelable(CBService.MONITORING_RESULT_KEY);

                        if (monitoringResult != null) {
                            // Any state other than INSIDE is reported as an exit.
                            if (monitoringResult.state == CBRegion.State.INSIDE) {
                                getInstance().monitoringListener
                                        .onEnteredRegion(monitoringResult.region, monitoringResult.beacons);
                            } else {
                                getInstance().monitoringListener
                                        .onExitedRegion(monitoringResult.region, monitoringResult.lastIntervalSeenTime);
                            }
                        }
                    }
                    break;
                }
                case CBService.MSG_ERROR_RESPONSE: {
                    if (getInstance().errorListener != null) {
                        // getInt returns 0 when the key is missing, so a reply without a code
                        // reports error 0.
                        Integer errorCode = msg.getData().getInt(CBService.ERROR_ID_KEY);
                        getInstance().errorListener.onError(errorCode);
                    }
                    break;
                }
                default: {
                    Logger.d("Unknown message code : " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * Run at most once per connect, either at once when already connected or later from
     * onServiceConnected.
     */
    public interface ServiceReadyCallback {

        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons);
    }

    /**
     * onExitedRegion also receives every state that is not INSIDE.
     */
    public interface MonitoringListener {
        void onEnteredRegion(CBRegion region, List<Beacon> beacons);

        void onExitedRegion(CBRegion region, long lastIntervalSeenTime);
    }

    /**
     * IncomingHandler always passes a non-null value, boxed from getInt.
     */
    public interface ErrorListener {
        void onError(Integer errorCode);
    }
}
