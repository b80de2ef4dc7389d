// Stand-in for the AMap map SDK's Marker (the SDK's map engine is native code): a marker kept on the map,
// its icon anchored at the middle of its bottom edge; clickable ones take taps on their icon.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker extends BaseOverlay {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean clickable = true;

    public Marker(AMap map, MarkerOptions options) {
        super(map);
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
