/*
 * One iBeacon advertisement as heard in a scan: its identity (UUID, major, minor), the device's
 * address, the measured power it advertises and the signal strength it was heard at.
 */
package com.dalvetix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Beacon implements Parcelable {
    private final String proximityUUID;
    /**
     * Carried through the parcel but left out of equals and hashCode, so it is not part of a
     * beacon's identity.
     */
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /**
     * Package-private: outside com.dalvetix.sdk a Beacon comes only from the SDK or from a parcel.
     */
    Beacon(String proximityUUID, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Estimated distance to the beacon in metres.
     */
    public double getAccuracy() {
        // Computed on each call from rssi and measuredPower, and -1 when either is 0. rssi -59
        // with measured power -59 gives ratio 1.0, so 0.89976 + 0.111 = 1.01076 m. rssi -50 gives
        // ratio about 0.847, and 0.847^10 is about 0.19 m.
        return Utility.computeAccuracy(this);
    }

    /**
     * "UUID-major-minor", the key under which the app finds the pilgrim who carries the beacon.
     */
    @Override
    public String toString() {
        return String.format("%s-%d-%d", proximityUUID, major, minor);
    }

    @Override
    public boolean equals(Object o) {
        // Only UUID, major and minor count, so two sightings of the same beacon at different
        // signal strengths are equal. hashCode uses the same three fields, which lets a newer
        // sighting take an older one's place as a map key.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Beacon beacon = (Beacon) o;
        return major == beacon.major && minor == beacon.minor
                && Objects.equals(proximityUUID, beacon.proximityUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(proximityUUID, major, minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads two strings and then four ints in this order.
        // Reordering either side silently swaps values.
        dest.writeString(this.proximityUUID);
        dest.writeString(this.macAddress);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.measuredPower);
        dest.writeInt(this.rssi);
    }

    private Beacon(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow the write order field by
        // field.
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public static final Creator<Beacon> CREATOR =
            new Creator<Beacon>() {
                @Override
                public Beacon createFromParcel(Parcel source) {
                    return new Beacon(source);
                }

                @Override
                public Beacon[] newArray(int size) {
                    return new Beacon[size];
                }
            };
}
