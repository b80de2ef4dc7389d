/*
 * Converts between latitude/longitude and spherical Mercator metres on a sphere of RADIUS metres,
 * and back again.
 */
package io.dcloud.feature.weex_amap.adapter;

import com.amap.api.maps.model.LatLng;

/**
 * A point in spherical (web) Mercator metres: x east of the prime meridian, y north of the equator.
 */
public class SphericalMercatorPosition {
    private static final double RADIUS = 6378137.0;
    private final double x;
    private final double y;

    public SphericalMercatorPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static SphericalMercatorPosition convert(LatLng latLng) {
        double x = RADIUS * Math.toRadians(latLng.longitude);
        // Latitude 0 gives y = 0, and y grows without bound toward the poles; longitude 180 gives
        // x = π × RADIUS, about 20037508 m.
        double y = RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latLng.latitude) / 2));
        return new SphericalMercatorPosition(x, y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public LatLng getPosition() {
        // Inverts convert: latitude is 2·atan(e^(y/R)) − π/2 and longitude is x / R, both turned
        // back into degrees.
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
        return new LatLng(latitude, Math.toDegrees(x / RADIUS));
    }
}
