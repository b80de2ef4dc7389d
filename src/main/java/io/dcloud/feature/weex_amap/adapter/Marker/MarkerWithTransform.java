/*
 * Pairs an AMap marker with the JSON that described it, so the owner can read the data back later
 * and take the marker off the map.
 */
package io.dcloud.feature.weex_amap.adapter.Marker;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Marker;

import io.dcloud.feature.weex_amap.adapter.WXMapView;

/**
 * A marker that belongs to a polygon, with the JSON it was made from.
 */
public class MarkerWithTransform {
    private final Marker marker;
    private final JSONObject jsonObject;
    private final WXMapView mMap;

    public MarkerWithTransform(Marker marker, JSONObject jsonObject, WXMapView mMap) {
        this.marker = marker;
        this.jsonObject = jsonObject;
        this.mMap = mMap;
    }

    public Marker getMarker() {
        return marker;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Only the marker leaves the map; the JSON stays readable, and a null marker is skipped.
     */
    public void remove() {
        if (marker != null) {
            marker.remove();
        }
    }
}
