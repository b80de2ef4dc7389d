/*
 * Turns the map component's JSON values into Android colour ints and AMap LatLng points.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads colors and coordinates from the map component's JSON.
 */
public class MapResourceUtils {
    /**
     * "#RRGGBB" or, as uni-app writes colors with alpha, "#RRGGBBAA".
     */
    public static int getColor(String color) {
        // A nine-character value is read as #RRGGBBAA, and its alpha is moved to the front for
        // Color.parseColor, which reads #AARRGGBB: "#FF000080" becomes "#80FF0000",
        // half-transparent red.
        if (color.length() == 9) {
            color = "#" + color.substring(7) + color.substring(1, 7);
        }
        return Color.parseColor(color);
    }

    /**
     * The "points" array of {latitude, longitude}.
     */
    public static List<LatLng> getPoints(JSONObject info) {
        List<LatLng> points = new ArrayList<>();
        JSONArray array = info.getJSONArray("points");
        for (int i = 0; i < array.size(); i++) {
            points.add(crateLatLng(array.getJSONObject(i)));
        }
        return points;
    }

    /**
     * A missing latitude or longitude reads as 0, because getDoubleValue gives 0 for an absent
     * key.
     */
    public static LatLng crateLatLng(JSONObject point) {
        return new LatLng(point.getDoubleValue("latitude"), point.getDoubleValue("longitude"));
    }
}
