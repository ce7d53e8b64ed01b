/*
 * Stand-in for Fabric (io.fabric.sdk.android), which starts crash-reporting kits. The real SDK
 * and its service cannot be had here, so the start is logged.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
