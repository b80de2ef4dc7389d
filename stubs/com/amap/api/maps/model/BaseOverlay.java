// Stand-in for the AMap map SDK's BaseOverlay (the SDK's map engine is native code): something drawn on
// the map, kept in the map's overlay list until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public abstract class BaseOverlay {
    protected final AMap map;

    protected BaseOverlay(AMap map) {
        this.map = map;
    }

    public void remove() {
        map.getOverlays().remove(this);
    }
}
