// Stand-in for the Google Maps SDK's Polygon: the app declares fields of this type only.
package com.google.android.gms.maps.model;

public final class Polygon {
}
