package com.dalvetix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

/**
 * The device for the tests: Robolectric's Bluetooth adapter, whose LE scan callbacks are fed
 * iBeacon advertisements, and CBService bound through Robolectric's service binding.
 */
public final class BeaconRig {
    public static final String REGION_UUID = "CB10023F-A318-3394-4199-A8730C7C1AEC";
    public static final int MEASURED_POWER = -59;
    public static CBService service;

    /** BLE present, Bluetooth and location on, location permitted, a fresh CBManager. */
    public static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReflectionHelpers.setStaticField(CBManager.class, "instance", null);
        CBManager.initialize(app);
        service = Robolectric.setupService(CBService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CBService.class), service.onBind(null));
    }

    public static byte[] advertisement(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(30)
                .put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) MEASURED_POWER)
                .array();
    }

    /** A beacon of the region heard now at the given signal strength. */
    public static void hear(String uuid, int major, int minor, int rssi) {
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                    rssi, advertisement(uuid, major, minor));
        }
        settle();
    }

    /** A beacon of the region as a scan reports it. */
    public static Beacon beacon(int major, int minor, int rssi) {
        return Utility.beaconFromLeScan(null, rssi, advertisement(REGION_UUID, major, minor));
    }

    public static boolean isScanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** Lets the clock run, in steps, with the service's thread and the main thread keeping up. */
    public static void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            settle();
        }
    }

    public static void settle() {
        ThreadedHandler handler = ReflectionHelpers.getField(service, "handler");
        for (int i = 0; i < 3; i++) {
            shadowOf(handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
