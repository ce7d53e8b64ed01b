/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model): makes
 * marker images from a bitmap, a drawable resource or a hue (see BitmapDescriptor).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_ORANGE = 30.0f;

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
