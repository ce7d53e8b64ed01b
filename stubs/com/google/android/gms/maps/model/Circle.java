/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model): a circle on a GoogleMap
 * stand-in. The map draws nothing, so the circle keeps only its centre and radius (metres), which
 * the app reads back.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
    }
}
