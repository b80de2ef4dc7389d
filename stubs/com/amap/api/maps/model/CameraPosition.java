// Stand-in for the AMap map SDK's CameraPosition (the SDK's map engine is native code): where the map
// looks, as handed to camera change listeners.
package com.amap.api.maps.model;

/**
 * Holds no tilt or bearing, both of which the SDK's CameraPosition also carries.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
