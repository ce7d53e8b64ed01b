/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on a GoogleMap
 * stand-in; it keeps its position and title and leaves the map on remove(). The map draws
 * nothing, so icon, info window and visibility are not kept.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker, which passes the list of markers the map shows. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void showInfoWindow() {
    }

    public void setVisible(boolean visible) {
    }
}
