// Stand-in for the Google Maps SDK's Circle: on its map until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void remove() {
        map.removeShape(this);
    }
}
