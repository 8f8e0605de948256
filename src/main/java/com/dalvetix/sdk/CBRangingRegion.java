/*
 * A region being ranged for one client: the beacons of the region seen lately, each with the time
 * it was last seen.
 */
package com.dalvetix.sdk;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CBRangingRegion {
    final CBRegion region;
    final Messenger replyTo;
    private final Map<Beacon, Long> beacons = new HashMap<>();

    CBRangingRegion(CBRegion region, Messenger replyTo) {
        this.region = region;
        this.replyTo = replyTo;
    }

    /**
     * A beacon seen again replaces the earlier sighting, so its newest signal is the one reported.
     */
    void processFoundBeacons(Map<Beacon, Long> beaconsFound) {
        for (Map.Entry<Beacon, Long> entry : beaconsFound.entrySet()) {
            if (Utility.isBeaconInRegion(entry.getKey(), region)) {
                beacons.remove(entry.getKey());
                beacons.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void removeNotSeenBeacons(long currentTimeMillis) {
        Iterator<Map.Entry<Beacon, Long>> iterator = beacons.entrySet().iterator();
        while (iterator.hasNext()) {
            if (currentTimeMillis - iterator.next().getValue() > CBService.EXPIRATION_MILLIS) {
                iterator.remove();
            }
        }
    }

    /**
     * Nearest first.
     */
    List<Beacon> getSortedBeacons() {
        List<Beacon> sortedBeacons = new ArrayList<>(beacons.keySet());
        Collections.sort(sortedBeacons, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon beacon1, Beacon beacon2) {
                return Double.compare(beacon1.getAccuracy(), beacon2.getAccuracy());
            }
        });
        return sortedBeacons;
    }

    @Override
    public String toString() {
        return String.valueOf(region);
    }
}
