// Stand-in for the Google Maps SDK's GoogleMap, which draws only through the Google Play services
// app. It keeps what is added to it, its map type and camera, and follows the GPS provider for
// the my-location layer; it draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Markers, polylines and circles on the map, until each is removed. */
    private final List<Object> shapes = new ArrayList<Object>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener gpsListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * A marker with no position is kept here, where the SDK's addMarker throws
     * IllegalArgumentException for it.
     */
    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    private <T> T add(T shape) {
        synchronized (shapes) {
            shapes.add(shape);
        }
        return shape;
    }

    /** What is on the map now, for a test to look at. */
    public List<Object> getShapes() {
        synchronized (shapes) {
            return new ArrayList<Object>(shapes);
        }
    }

    /** Called by a shape's remove(). */
    public void removeShape(Object shape) {
        synchronized (shapes) {
            shapes.remove(shape);
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Moves at once and calls onFinish before returning, where the SDK animates over time and
        // reports the finish later; onCancel is never called here.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // the map is ready as soon as it exists
        handler.post(new Runnable() {
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /**
     * The listener is dropped, so no marker click is ever reported, unlike the SDK.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Dropped as well, so no my-location button click is ever reported.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The my-location layer follows the phone's GPS provider and reports each fix. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (gpsListener != null) {
            lm.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (enabled) {
            gpsListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(location);
                    }
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
                final Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    // the last fix comes once the layer is up, as a new one would
                    handler.post(new Runnable() {
                        public void run() {
                            if (myLocationChangeListener != null) {
                                myLocationChangeListener.onMyLocationChange(last);
                            }
                        }
                    });
                }
            } catch (SecurityException e) {
                // Without location permission the layer just stays off, where the SDK's
                // setMyLocationEnabled throws the SecurityException.
                gpsListener = null;
            }
        }
    }

    /**
     * Every setting is ignored here, unlike the SDK, where these turn gestures, the compass, the
     * my-location button and the zoom controls on or off.
     */
    public static class UiSettings {
        public void setAllGesturesEnabled(boolean enabled) {
        }
        public void setCompassEnabled(boolean enabled) {
        }
        public void setMyLocationButtonEnabled(boolean enabled) {
        }
        public void setZoomControlsEnabled(boolean enabled) {
        }
    }
}
