/*
 * Stand-in for Play services' LocationRequest (com.google.android.gms.location): how often
 * FusedLocationProviderClient should deliver fixes. The client asks every enabled provider
 * whatever the priority, so the priority is not kept.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
