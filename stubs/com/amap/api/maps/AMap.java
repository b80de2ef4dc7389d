// Stand-in for the AMap map SDK's AMap (the SDK's map engine is native code and can't draw here): keeps
// the overlays added to it in memory, in drawing order, projects with a linear Projection around a fixed
// camera (zoom 16 over Beijing), hands every touch to the touch listener and a tap (no move) on a
// point's or a clickable marker's icon, topmost first, to the point or marker click listener. Nothing
// moves the camera or makes a marker draggable, so camera and drag listeners are only kept.
package com.amap.api.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
    private static final int TAP_SLOP = 8;
    private static final int DEFAULT_ICON_SIZE = 40;

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMultiPointClickListener {
        boolean onPointClick(MultiPointItem item);
    }

    private final View view;
    private final Projection projection = new Projection(this);
    private final List<BaseOverlay> overlays = new CopyOnWriteArrayList<>();
    private final CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 16);
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMultiPointClickListener multiPointClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerDragListener markerDragListener;
    private float downX, downY;
    private boolean tapping;

    AMap(View view) {
        this.view = view;
    }

    View getView() {
        return view;
    }

    LatLng getCameraTarget() {
        return camera.target;
    }

    double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    /** What the map draws, bottom to top. */
    public List<BaseOverlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Metres one pixel spans at the camera target. */
    public float getScalePerPixel() {
        return (float) (degreesPerPixel() * Math.cos(Math.toRadians(camera.target.latitude)) * 111319.49);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        overlays.add(polygon);
        return polygon;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        overlays.add(marker);
        return marker;
    }

    public MultiPointOverlay addMultiPointOverlay(MultiPointOverlayOptions options) {
        MultiPointOverlay overlay = new MultiPointOverlay(this, options);
        overlays.add(overlay);
        return overlay;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMultiPointClickListener(OnMultiPointClickListener listener) {
        multiPointClickListener = listener;
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                tapping &= Math.hypot(event.getX() - downX, event.getY() - downY) <= TAP_SLOP;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapping = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tapping) tap(new Point((int) event.getX(), (int) event.getY()));
                break;
        }
    }

    private void tap(Point point) {
        List<BaseOverlay> topFirst = new ArrayList<>(overlays);
        Collections.reverse(topFirst);
        for (BaseOverlay overlay : topFirst) {
            if (overlay instanceof MultiPointOverlay && multiPointClickListener != null) {
                MultiPointOverlayOptions options = ((MultiPointOverlay) overlay).getOptions();
                for (MultiPointItem item : ((MultiPointOverlay) overlay).getItems()) {
                    if (iconCovers(item.getLatLng(), options.getIcon(), options.getAnchorU(), options.getAnchorV(), point)
                            && multiPointClickListener.onPointClick(item)) return;
                }
            } else if (overlay instanceof Marker && markerClickListener != null) {
                Marker marker = (Marker) overlay;
                // Every marker is hit-tested with its icon anchored at the middle of its bottom
                // edge. The SDK's markers can take another anchor through their options, but this
                // stub does not read one.
                if (marker.isClickable() && iconCovers(marker.getPosition(), marker.getIcon(), 0.5f, 1f, point)
                        && markerClickListener.onMarkerClick(marker)) return;
            }
        }
    }

    private boolean iconCovers(LatLng at, BitmapDescriptor icon, float anchorU, float anchorV, Point point) {
        if (at == null) return false;
        // With no icon, the hit area is a 40-pixel square, where the SDK would draw and hit-test
        // its default marker icon.
        int width = icon == null ? DEFAULT_ICON_SIZE : icon.getWidth();
        int height = icon == null ? DEFAULT_ICON_SIZE : icon.getHeight();
        Point anchor = projection.toScreenLocation(at);
        float left = anchor.x - width * anchorU, top = anchor.y - height * anchorV;
        return point.x >= left && point.x <= left + width && point.y >= top && point.y <= top + height;
    }
}
