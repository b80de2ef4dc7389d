// Stand-in for the AMap map SDK's AMapUtils (the SDK's map engine is native code): great-circle distance
// in metres between two points (haversine on the mean earth radius).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class AMapUtils {
    private static final double EARTH_RADIUS = 6371008.8;

    public static float calculateLineDistance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)));
    }
}
