/*
 * A region being monitored for one client: tells when it is entered, and when it is left because
 * none of its beacons was seen for CBService.EXPIRATION_MILLIS.
 */
package com.dalvetix.sdk;

import android.os.Messenger;

class CBMonitoringRegion extends CBRangingRegion {
    private boolean isInside;
    private long enteredTime;
    private long lastSeenTime;

    CBMonitoringRegion(CBRegion region, Messenger replyTo) {
        super(region, replyTo);
    }

    /**
     * True when this sighting enters the region.
     */
    boolean markAsSeen(long currentTimeMillis) {
        lastSeenTime = currentTimeMillis;
        if (isInside) {
            return false;
        }
        isInside = true;
        enteredTime = currentTimeMillis;
        return true;
    }

    /**
     * True once, when the region was inside and nothing has been seen for EXPIRATION_MILLIS.
     */
    boolean didJustExit(long currentTimeMillis) {
        if (isInside && currentTimeMillis - lastSeenTime > CBService.EXPIRATION_MILLIS) {
            isInside = false;
            return true;
        }
        return false;
    }

    /**
     * How long the region was seen, from its entry to its last sighting.
     */
    long getIntervalSeenTime() {
        return lastSeenTime - enteredTime;
    }
}
