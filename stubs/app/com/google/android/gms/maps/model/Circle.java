// Stand-in for the Google Maps API (a map renderer, not rebuilt here): a circle on the map, radius in metres.
package com.google.android.gms.maps.model;

public final class Circle {
    private final double radius;

    public Circle(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
