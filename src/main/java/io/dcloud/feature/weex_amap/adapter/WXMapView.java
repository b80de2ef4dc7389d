/*
 * A TextureMapView with no additions; components and managers reach the AMap through its getMap().
 */
package io.dcloud.feature.weex_amap.adapter;

import android.content.Context;

import com.amap.api.maps.TextureMapView;

/**
 * The map component's view; getMap() gives the map it shows.
 */
public class WXMapView extends TextureMapView {
    public WXMapView(Context context) {
        super(context);
    }
}
