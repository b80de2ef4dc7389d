// Stand-in for the AMap map SDK's PolygonOptions (the SDK's map engine is native code): the points and
// style of a polygon to add, with the SDK's defaults.
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private final List<BaseHoleOptions> holeOptions = new ArrayList<>();
    private float strokeWidth = 10;
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.BLACK;
    private float zIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<BaseHoleOptions> getHoleOptions() {
        return holeOptions;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    /**
     * Always true, as there is no visible(boolean) setter here, which the SDK's PolygonOptions
     * has.
     */
    public boolean isVisible() {
        return true;
    }
}
