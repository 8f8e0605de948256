/*
 * Holds one monitoring outcome for a region (its INSIDE/OUTSIDE state, the beacons seen and a
 * last-seen time) and carries it across a Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order: region, state ordinal, beacon list, then time.
 */
package com.dalvetix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

class CBMonitoringResult implements Parcelable {
    final CBRegion region;
    final CBRegion.State state;
    final List<Beacon> beacons;
    /**
     * Left at 0 when the three-argument constructor is used.
     */
    long lastIntervalSeenTime;

    CBMonitoringResult(final CBRegion region, final CBRegion.State state,
                       final List<Beacon> beacons) {
        this.region = region;
        this.state = state;
        // The list is copied, so later changes to the caller's list do not reach this result. A
        // null list throws NullPointerException.
        this.beacons = new ArrayList<>(beacons);
    }

    CBMonitoringResult(final CBRegion region, final CBRegion.State state,
                       final List<Beacon> beacons, final long lastIntervalSeenTime) {
        this(region, state, beacons);
        this.lastIntervalSeenTime = lastIntervalSeenTime;
    }

    /**
     * Expects the region's major and minor to be non-null, since intValue() is called on both. For
     * example, UUID u, major 1 and minor 2 give "u-1-2".
     */
    String getDescription() {
        return String.format("%s-%d-%d", region.getProximityUUID(), region.getMajor().intValue(),
                region.getMinor().intValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.region, 0);
        // -1 marks a missing state
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
        dest.writeTypedList(this.beacons);
        dest.writeLong(this.lastIntervalSeenTime);
    }

    protected CBMonitoringResult(Parcel in) {
        this.region = in.readParcelable(CBRegion.class.getClassLoader());
        int tmpState = in.readInt();
        // The ordinal indexes into values(), so reordering the State constants changes how
        // previously written values are read back.
        this.state = tmpState == -1 ? null : CBRegion.State.values()[tmpState];
        this.beacons = in.createTypedArrayList(Beacon.CREATOR);
        this.lastIntervalSeenTime = in.readLong();
    }

    public static final Creator<CBMonitoringResult> CREATOR =
            new Creator<CBMonitoringResult>() {
                @Override
                public CBMonitoringResult createFromParcel(Parcel source) {
                    return new CBMonitoringResult(source);
                }

                @Override
                public CBMonitoringResult[] newArray(int size) {
                    return new CBMonitoringResult[size];
                }
            };
}
