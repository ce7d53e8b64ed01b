/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): the image a
 * marker is drawn with. The stand-in map draws nothing, so it keeps no image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
