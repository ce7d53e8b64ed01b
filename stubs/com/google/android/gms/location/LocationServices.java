/*
 * Stand-in for Play services' LocationServices (com.google.android.gms.location): hands out the
 * fused location client, here one working on Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
