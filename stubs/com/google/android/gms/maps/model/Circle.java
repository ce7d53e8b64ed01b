/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model): a circle on a GoogleMap
 * stand-in; it keeps its centre, radius (metres), fill colour and visibility.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private final int fillColor;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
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

    public int getFillColor() {
        return fillColor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
