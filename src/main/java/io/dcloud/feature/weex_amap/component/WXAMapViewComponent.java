/*
 * Builds the map view and wires it up in initComponentHostView. The polygon and point-group
 * managers are created with the view and this component, then registered on the single
 * MapEventNotify. The AMap listeners forward touches, marker clicks, point clicks, camera moves
 * and marker drags to that notifier. The JS methods delegate to the managers, and
 * onActivityDestroy clears them.
 */
package io.dcloud.feature.weex_amap.component;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.weex_amap.adapter.MapEventNotify;
import io.dcloud.feature.weex_amap.adapter.Marker.MultiPointMgr;
import io.dcloud.feature.weex_amap.adapter.Polygon.PolygonMgr;
import io.dcloud.feature.weex_amap.adapter.WXMapView;

import java.util.HashMap;
import java.util.Map;

/**
 * The map component: its WXMapView's touches, camera changes, marker clicks and drags and point taps
 * go through one MapEventNotify to the polygon and point group managers, whose events reach JS through
 * fireEventMapEvent.
 */
public class WXAMapViewComponent extends UniComponent<WXMapView> {
    private final MapEventNotify mapEventNotify = new MapEventNotify();
    /**
     * Both managers stay null until the host view is created, and they are set together there.
     */
    private PolygonMgr polygonMgr;
    private MultiPointMgr multiPointMgr;
    /**
     * True from the first camera change until the camera stops.
     */
    private volatile boolean isChangeStart = false;

    public WXAMapViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WXMapView initComponentHostView(Context context) {
        WXMapView mapView = new WXMapView(context);
        // Each manager gets this component as well as the view, so it can send its events to JS
        // through fireEventMapEvent.
        polygonMgr = new PolygonMgr(getInstance(), mapView, this);
        multiPointMgr = new MultiPointMgr(getInstance(), mapView, this);
        mapEventNotify.addMapTouchEventCallback(polygonMgr);
        mapEventNotify.addMapTouchEventCallback(multiPointMgr);
        // Both managers receive touches; only the point-group manager also receives point clicks.
        mapEventNotify.addOnMultiPointClickListener(multiPointMgr);

        AMap map = mapView.getMap();
        map.setOnMapTouchListener(mapEventNotify::onTouch);
        map.setOnMarkerClickListener(mapEventNotify::onMarkerClick);
        map.setOnMultiPointClickListener(mapEventNotify::onPointClick);
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // The flag is set before forwarding, so anything the notifier reaches that reads
                // isChangeStart() already sees the camera as moving; onCameraChangeFinish clears
                // it in the same order.
                isChangeStart = true;
                mapEventNotify.onCameraChange(position);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                isChangeStart = false;
                mapEventNotify.onCameraChangeFinish(position);
            }
        });
        // Only the drag in progress is forwarded; drag start and drag end are ignored.
        map.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                mapEventNotify.onMarkerDrag(marker);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });
        return mapView;
    }

    public boolean isChangeStart() {
        return isChangeStart;
    }

    /**
     * Sends the event to JS with the data as its detail.
     */
    public void fireEventMapEvent(String type, JSONObject data) {
        Map<String, Object> params = new HashMap<>();
        // JS receives the data under the event's detail key; a null data still sends the event,
        // with a null detail.
        params.put("detail", data);
        fireEvent(type, params);
    }

    /**
     * The callback is called once the map shows the polygons.
     */
    @UniJSMethod
    public void setPolygon(JSONArray polygons, UniJSCallback callback) {
        // A null JS callback gives the manager a null completion; otherwise JS is called back
        // once, with no data.
        polygonMgr.setPolygon(polygons, callback == null ? null : () -> callback.invoke(null));
    }

    @UniJSMethod
    public void clearPolygon() {
        polygonMgr.clearPolygon();
    }

    @UniJSMethod
    public void rotatePolygon(String polygonId, float rotate, boolean relative) {
        polygonMgr.rotatePolygon(polygonId, rotate, relative);
    }

    /**
     * Marked uiThread = false, so the call is not moved onto the UI thread and its return value
     * goes straight back to the JS caller.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPolygonData(String polygonId) {
        return polygonMgr.getPolygonData(polygonId);
    }

    @UniJSMethod
    public void setPointsWithGroup(JSONArray markers) throws Exception {
        multiPointMgr.setPointsWithGroup(markers);
    }

    @Override
    public void onActivityDestroy() {
        // Checking polygonMgr alone covers both managers because they are set together; before the
        // view exists there is nothing to clear.
        if (polygonMgr != null) {
            polygonMgr.clearPolygon();
            multiPointMgr.destroy();
        }
    }
}
