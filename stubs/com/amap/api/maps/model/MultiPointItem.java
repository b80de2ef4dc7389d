// Stand-in for the AMap map SDK's MultiPointItem (the SDK's map engine is native code): one point of a
// point overlay, with an id, a title and an attached object.
package com.amap.api.maps.model;

public class MultiPointItem {
    private final LatLng latLng;
    private String customerId;
    private String title;
    private Object object;

    public MultiPointItem(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
