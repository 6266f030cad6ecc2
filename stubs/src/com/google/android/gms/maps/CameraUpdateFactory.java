package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the camera moves that the app makes. Fitting bounds centres them and takes the
 * largest zoom at which they fit the given size in the 256-pixel Mercator world.
 */
public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6) / 360;
        double latSpan = Math.max(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude), 1e-6);
        double zoom = Math.min(log2((width - 2 * padding) / 256.0 / lngSpan),
                log2((height - 2 * padding) / 256.0 / latSpan));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.min(zoom, 21), 0, 0));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
