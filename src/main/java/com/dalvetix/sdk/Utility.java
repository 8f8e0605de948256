/*
 * Beacon helpers: parsing an iBeacon advertisement, estimating its distance and matching it to a
 * region.
 */
package com.dalvetix.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class Utility {

    /**
     * Apple's company id (0x004C, little endian) followed by the iBeacon type 0x02 and length 0x15.
     */
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};

    /**
     * Walks the advertisement's length-type-data structures for manufacturer data (0xFF) that is
     * an iBeacon; returns null for any other record.
     */
    static Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int data = index + 2;
            if (type == 0xFF && length >= 26 && startsWithIBeaconPrefix(scanRecord, data)) {
                int uuid = data + IBEACON_PREFIX.length;
                StringBuilder proximityUUID = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    if (i == 4 || i == 6 || i == 8 || i == 10) {
                        proximityUUID.append('-');
                    }
                    proximityUUID.append(String.format("%02X", scanRecord[uuid + i] & 0xFF));
                }
                int major = ((scanRecord[uuid + 16] & 0xFF) << 8) | (scanRecord[uuid + 17] & 0xFF);
                int minor = ((scanRecord[uuid + 18] & 0xFF) << 8) | (scanRecord[uuid + 19] & 0xFF);
                int measuredPower = scanRecord[uuid + 20];
                return new Beacon(proximityUUID.toString(), device == null ? null : device.getAddress(),
                        major, minor, measuredPower, rssi);
            }
            index += length + 1;
        }
        return null;
    }

    private static boolean startsWithIBeaconPrefix(byte[] scanRecord, int offset) {
        for (int i = 0; i < IBEACON_PREFIX.length; i++) {
            if (scanRecord[offset + i] != IBEACON_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Distance in metres from the signal strength and the power measured at one metre; -1 when it
     * can't be told (no beacon, or no signal).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon == null || beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return -1.0;
        }
        double ratio = beacon.getRssi() * 1.0 / beacon.getMeasuredPower();
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * A region's unset UUID, major or minor matches any value.
     */
    static boolean isBeaconInRegion(Beacon beacon, CBRegion region) {
        return (region.getProximityUUID() == null
                || region.getProximityUUID().toUpperCase(Locale.US).equals(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }
}
