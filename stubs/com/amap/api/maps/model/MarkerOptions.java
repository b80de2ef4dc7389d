// Stand-in for the AMap map SDK's MarkerOptions (the SDK's map engine is native code): keeps the
// marker's position.
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
