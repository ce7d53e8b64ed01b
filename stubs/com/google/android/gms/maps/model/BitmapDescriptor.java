/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): the image a
 * marker is drawn with, kept as a bitmap, a drawable resource or a default marker's hue.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
