/*
 * Exercises the beacon SDK end to end: CBManager binds to CBService, which scans through the fake
 * Bluetooth adapter and reports back through listeners. setUp prepares the device and registers a
 * ranging listener that appends each reported list to reports. Tests then connect, start ranging
 * or monitoring, feed sightings with hear and move the clock with passTime. The last tests call
 * Utility's advertisement parsing and region matching directly.
 */
package com.dalvetix.sdk;

import static com.dalvetix.sdk.BeaconRig.REGION_UUID;
import static com.dalvetix.sdk.BeaconRig.hear;
import static com.dalvetix.sdk.BeaconRig.passTime;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// Instrumented so that the service's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.dalvetix.sdk")
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * A UUID outside the test region, for beacons that must be ignored or must fail to match.
     */
    private static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";
    /**
     * Major and minor are null, so the region accepts every beacon with its UUID.
     */
    private final CBRegion region = new CBRegion("test", REGION_UUID, null, null);
    /**
     * One entry per ranging callback, in arrival order; the last entry is the latest report.
     */
    private final List<List<Beacon>> reports = new ArrayList<>();
    private CBManager manager;

    @Before
    public void setUp() throws Exception {
        BeaconRig.setUpDevice();
        manager = CBManager.getInstance();
        manager.setRangingListener((region, beacons) -> reports.add(beacons));
    }

    /**
     * An empty callback is enough here; settle completes the binding so the service is ready
     * before a test starts ranging.
     */
    private void connect() {
        manager.connect(() -> { });
        BeaconRig.settle();
    }

    private static List<String> keys(List<Beacon> beacons) {
        List<String> keys = new ArrayList<>();
        for (Beacon beacon : beacons) keys.add(beacon.toString());
        return keys;
    }

    @Test
    public void rangingReportsTheRegionsBeaconsNearestFirstUntilStopped() throws Exception {
        connect();
        manager.startRanging(region);
        BeaconRig.settle();
        // Two region beacons at -80 and -60 dBm, plus one of another UUID that must be left out.
        hear(REGION_UUID, 1, 1, -80);
        hear(REGION_UUID, 2, 2, -60);
        hear(OTHER_UUID, 3, 3, -50);
        passTime(1000);

        List<Beacon> last = reports.get(reports.size() - 1);
        // Nearest first: the -60 dBm beacon (2-2) comes before the -80 dBm one (1-1).
        assertEquals(List.of(REGION_UUID + "-2-2", REGION_UUID + "-1-1"), keys(last));
        assertTrue(last.get(0).getAccuracy() < last.get(1).getAccuracy());

        // Once no sighting has arrived for longer than EXPIRATION_MILLIS, the beacons drop out and
        // the report is empty.
        passTime(CBService.EXPIRATION_MILLIS + 1000);
        assertTrue(reports.get(reports.size() - 1).isEmpty());

        manager.stopRanging(region);
        BeaconRig.settle();
        int count = reports.size();
        // After stopping, three more seconds bring no new report, and the scan is off.
        passTime(3000);
        assertEquals(count, reports.size());
        assertFalse(BeaconRig.isScanning());
    }

    @Test
    public void aRangingResultReadBackFromAParcelReachesTheListener() throws Exception {
        // The result goes through a real Parcel round trip, so its read-back code runs as it would
        // across processes.
        Bundle sent = new Bundle();
        sent.putParcelable("rangingResult", new CBRangingResult(region, List.of(BeaconRig.beacon(4, 5, -70))));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds so the bundle is read from the start.
        parcel.setDataPosition(0);
        Message message = Message.obtain(null, 3);
        message.setData(Bundle.CREATOR.createFromParcel(parcel));

        ((Messenger) ReflectionHelpers.getField(manager, "incomingMessenger")).send(message);
        // The message goes straight to the manager's private incoming messenger, as one from the
        // service would; settle lets it be handled.
        BeaconRig.settle();
        assertEquals(List.of(REGION_UUID + "-4-5"), keys(reports.get(0)));
    }

    @Test
    public void disconnectingBeforeTheServiceConnectsReleasesTheBinding() {
        // Disconnecting right after connect, with no settle between them, releases a binding that
        // is still pending.
        manager.connect(() -> { });
        manager.disconnect();
        assertFalse(manager.isServiceBound());
        // No service connection is left bound to the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void monitoringEntersWithTheBeaconsThenExitsWhenNoneIsSeen() throws Exception {
        final List<String> events = new ArrayList<>();
        manager.setMonitoringListener(new CBManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(CBRegion region, List<Beacon> beacons) {
                events.add("enter " + keys(beacons));
            }

            @Override
            public void onExitedRegion(CBRegion region, long lastIntervalSeenTime) {
                events.add("exit");
            }
        });
        connect();
        manager.startMonitoring(region);
        BeaconRig.settle();
        hear(REGION_UUID, 5, 6, -60);
        // Seven seconds after the sighting, the entry event has fired once, carrying the beacon
        // that was seen.
        passTime(7000);
        assertEquals(List.of("enter [" + REGION_UUID + "-5-6]"), events);

        // After the expiry time plus seven seconds with no sightings, a single exit follows.
        passTime(CBService.EXPIRATION_MILLIS + 7000);
        assertEquals(List.of("enter [" + REGION_UUID + "-5-6]", "exit"), events);
    }

    @Test
    public void aScanThatCannotStartReachesTheErrorListener() throws Exception {
        final List<Integer> errors = new ArrayList<>();
        manager.setErrorListener(errors::add);
        connect();
        // With Bluetooth off and BLE scanning not always available, the scan cannot start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        manager.startRanging(region);
        BeaconRig.settle();
        // Exactly one error, with this code, reaches the listener.
        assertEquals(List.of(CBService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING), errors);
    }

    @Test
    public void scanPeriodsSetBeforeAndAfterConnectingDriveTheCycles() throws Exception {
        // The foreground period is set before connecting and the background period after, so both
        // paths must take effect.
        manager.setForegroundScanPeriod(300, 200);
        connect();
        manager.setBackgroundScanPeriod(400, 500);

        manager.startRanging(region);
        BeaconRig.settle();
        assertTrue(BeaconRig.isScanning());
        // Ranging uses the foreground period: it scans for 300 ms, then the scan stops and one
        // report is made, and after a 200 ms wait scanning starts again.
        passTime(300);
        assertFalse(BeaconRig.isScanning());
        assertEquals(1, reports.size());
        passTime(200);
        assertTrue(BeaconRig.isScanning());

        manager.stopRanging(region);
        // With only monitoring active, the test expects the background period: 400 ms of scanning,
        // then 500 ms off.
        manager.startMonitoring(region);
        BeaconRig.settle();
        passTime(400);
        assertFalse(BeaconRig.isScanning());
        // At 800 ms the 500 ms wait is still running, since it ends at 400 + 500 = 900 ms, so
        // there is no scan yet; 100 ms later scanning resumes.
        passTime(400);
        assertFalse(BeaconRig.isScanning());
        passTime(100);
        assertTrue(BeaconRig.isScanning());
    }

    @Test
    public void onlyIBeaconAdvertisementsGiveABeacon() {
        // A major of 258 does not fit in one byte, so both bytes of the field must be read to get
        // it back.
        byte[] advertisement = BeaconRig.advertisement(REGION_UUID, 258, 3);
        Beacon beacon = Utility.beaconFromLeScan(null, -59, advertisement);
        assertEquals(REGION_UUID + "-258-3", beacon.toString());
        // When the rssi equals the measured power of -59, the estimated distance is about 1 m.
        assertEquals(1.0, beacon.getAccuracy(), 0.05);

        byte[] otherCompany = advertisement.clone();
        // Changing one header byte must make the parse return null, and so must a packet too short
        // to hold a beacon.
        otherCompany[5] = 0x59;
        assertNull(Utility.beaconFromLeScan(null, -59, otherCompany));
        assertNull(Utility.beaconFromLeScan(null, -59, new byte[]{0x02, 0x01, 0x06}));
    }

    @Test
    public void regionFieldsLeftUnsetMatchAnyBeaconAndEqualRegionsHashAlike() {
        Beacon beacon = Utility.beaconFromLeScan(null, -59, BeaconRig.advertisement(REGION_UUID, 7, 9));
        // A region with no UUID, major or minor matches any beacon, and a lowercase UUID still
        // matches.
        assertTrue(Utility.isBeaconInRegion(beacon, new CBRegion("r", null, null, null)));
        assertTrue(Utility.isBeaconInRegion(beacon, new CBRegion("r", REGION_UUID.toLowerCase(), 7, null)));
        // A different major, minor or UUID each excludes the beacon.
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("r", REGION_UUID, 8, null)));
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("r", REGION_UUID, 7, 10)));
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("r", OTHER_UUID, null, null)));
        // Equal regions must hash alike, or a set lookup would not find them.
        assertTrue(new HashSet<>(List.of(new CBRegion("r", REGION_UUID, 7, 9))).contains(new CBRegion("r", REGION_UUID, 7, 9)));
    }
}
