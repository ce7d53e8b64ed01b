/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): which map controls show.
 * The stand-in draws no controls, so the settings change nothing and are not kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
