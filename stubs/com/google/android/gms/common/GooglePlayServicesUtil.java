/*
 * Stand-in for Google Play services' availability check (com.google.android.gms.common): Play
 * services cannot be had here, and the stand-ins in stubs/ play their part, so they are reported
 * available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
