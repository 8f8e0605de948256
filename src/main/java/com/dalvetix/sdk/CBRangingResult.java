/*
 * Pairs a region with the beacons ranged in it and carries both across a Parcel. The region is
 * written first and then the beacon list, and the Parcel constructor reads them back in that same
 * order.
 */
package com.dalvetix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

class CBRangingResult implements Parcelable {
    final CBRegion region;
    final List<Beacon> beacons;

    CBRangingResult(final CBRegion region, final List<Beacon> beacons) {
        this.region = region;
        // The list is copied, so the caller may reuse its own list afterwards. A null list throws
        // NullPointerException.
        this.beacons = new ArrayList<>(beacons);
    }

    /**
     * Uses the same format as the monitoring result and also needs non-null major and minor. For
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
        dest.writeTypedList(this.beacons);
    }

    /**
     * Reached only through CREATOR when a Parcel is unflattened.
     */
    private CBRangingResult(Parcel in) {
        this.region = in.readParcelable(CBRegion.class.getClassLoader());
        this.beacons = in.createTypedArrayList(Beacon.CREATOR);
    }

    public static final Creator<CBRangingResult> CREATOR =
            new Creator<CBRangingResult>() {
                @Override
                public CBRangingResult createFromParcel(Parcel source) {
                    return new CBRangingResult(source);
                }

                @Override
                public CBRangingResult[] newArray(int size) {
                    return new CBRangingResult[size];
                }
            };
}
