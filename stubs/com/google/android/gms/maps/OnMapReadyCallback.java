/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): told when a map view
 * has its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
