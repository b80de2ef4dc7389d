// Stand-in for the AMap map SDK's Projection (the SDK's map engine is native code): a linear projection
// around the camera target, which sits at the middle of the map view; x grows east, y grows south.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Positions come only from the camera target and scale, with no bearing or tilt, which the SDK's
 * projection takes into account.
 */
public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng target = map.getCameraTarget();
        double lngPerPixel = map.degreesPerPixel();
        double latPerPixel = lngPerPixel * Math.cos(Math.toRadians(target.latitude));
        return new LatLng(target.latitude - (point.y - map.getView().getHeight() / 2.0) * latPerPixel,
                target.longitude + (point.x - map.getView().getWidth() / 2.0) * lngPerPixel);
    }

    public Point toScreenLocation(LatLng latLng) {
        LatLng target = map.getCameraTarget();
        double lngPerPixel = map.degreesPerPixel();
        double latPerPixel = lngPerPixel * Math.cos(Math.toRadians(target.latitude));
        return new Point((int) Math.round(map.getView().getWidth() / 2.0 + (latLng.longitude - target.longitude) / lngPerPixel),
                (int) Math.round(map.getView().getHeight() / 2.0 - (latLng.latitude - target.latitude) / latPerPixel));
    }
}
