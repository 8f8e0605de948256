/*
 * How long one scan cycle scans and then waits, in milliseconds; sent to CBService in a bundle.
 */
package com.dalvetix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

class CBScanPeriodData implements Parcelable {
    /**
     * How long one scan runs, in milliseconds; waitTimeMillis is the pause before the next scan
     * starts.
     */
    final long scanPeriodMillis;
    final long waitTimeMillis;

    CBScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    @Override
    public String toString() {
        // Only used for logging and debugging output; both values are printed in milliseconds.
        return "CBScanPeriodData{scanPeriodMillis=" + scanPeriodMillis + ", waitTimeMillis=" + waitTimeMillis + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as two longs in field order. The private Parcel constructor reads them back in
        // the same order, so changing one side alone swaps the two periods.
        dest.writeLong(this.scanPeriodMillis);
        dest.writeLong(this.waitTimeMillis);
    }

    private CBScanPeriodData(Parcel in) {
        this.scanPeriodMillis = in.readLong();
        this.waitTimeMillis = in.readLong();
    }

    /**
     * Parcelable unmarshalling looks up a public static field named CREATOR, even though the class
     * itself is package-private.
     */
    public static final Creator<CBScanPeriodData> CREATOR =
            new Creator<CBScanPeriodData>() {
                @Override
                public CBScanPeriodData createFromParcel(Parcel source) {
                    return new CBScanPeriodData(source);
                }

                @Override
                public CBScanPeriodData[] newArray(int size) {
                    return new CBScanPeriodData[size];
                }
            };
}
