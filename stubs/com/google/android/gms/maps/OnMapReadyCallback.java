/*
 * Stand-in for Google Maps (drawn by the Google Play services app, which can't be had here): called
 * with the map once it is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
