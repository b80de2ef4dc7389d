// Stand-in for the AMap map SDK's Polyline (the SDK's map engine is native code): a line through points.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends BaseOverlay {
    private final List<LatLng> points;

    Polyline(AMap map, List<LatLng> points) {
        super(map);
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
