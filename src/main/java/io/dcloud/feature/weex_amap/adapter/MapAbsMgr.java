/*
 * Holds the Weex instance and map view that each overlay manager subclass is built with and works
 * on.
 */
package io.dcloud.feature.weex_amap.adapter;

import com.taobao.weex.WXSDKInstance;

/**
 * Base of the managers that keep one kind of overlay on a map component's map.
 */
public abstract class MapAbsMgr {
    protected WXSDKInstance mInstance;
    protected WXMapView mMap;

    public MapAbsMgr(WXSDKInstance mInstance, WXMapView mMap) {
        this.mInstance = mInstance;
        this.mMap = mMap;
    }
}
