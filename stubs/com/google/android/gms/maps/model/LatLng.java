/*
 * Stand-in for Google Maps (drawn by the Google Play services app, which can't be had here): a
 * point on the map.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
