// Stand-in for the AMap map SDK's Circle (the SDK's map engine is native code): a circle of a radius in
// metres around a centre.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;

public final class Circle extends BaseOverlay {
    private final LatLng center;
    private final double radius;

    Circle(AMap map, LatLng center, double radius) {
        super(map);
        this.center = center;
        this.radius = radius;
    }

    public boolean contains(LatLng point) {
        return AMapUtils.calculateLineDistance(center, point) <= radius;
    }
}
