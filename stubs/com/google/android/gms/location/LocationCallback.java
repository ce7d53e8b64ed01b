/*
 * Stand-in for Play services' LocationCallback (com.google.android.gms.location): receives the
 * fixes that FusedLocationProviderClient.requestLocationUpdates delivers.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
