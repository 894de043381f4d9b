// Stand-in for the Google Maps SDK's Marker: on its map until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * setDraggable only stores the flag here, so no dragging follows, unlike the Maps SDK.
 */
public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private boolean visible = true;
    private boolean draggable;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        visible = false;
        map.removeShape(this);
    }
}
