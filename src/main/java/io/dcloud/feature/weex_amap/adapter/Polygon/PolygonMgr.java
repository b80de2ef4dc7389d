/*
 * Keeps a cache of polygon wrappers in step with a JSON polygon list, and turns map touches into
 * selecting, dragging, scaling and rotating those polygons. setPolygon runs on one background
 * thread: it matches each entry against the cache, updates or appends it, removes wrappers that
 * are no longer listed, and rebuilds the selection. onMapTouchCallback routes touch events: down
 * hit-tests child markers and polygons by z-index, move drags or scales the selected polygon, and
 * up reports the new geometry. Selection is stored as list positions in the cache, and a single
 * ReentrantLock guards the cache and the selection against the worker thread. Component events and
 * the setPolygon callback are posted to the main thread.
 */
package io.dcloud.feature.weex_amap.adapter.Polygon;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.weex_amap.adapter.BitmapLruCache;
import io.dcloud.feature.weex_amap.adapter.DCMapUtility;
import io.dcloud.feature.weex_amap.adapter.MapAbsMgr;
import io.dcloud.feature.weex_amap.adapter.MapEventNotify;
import io.dcloud.feature.weex_amap.adapter.WXMapView;
import io.dcloud.feature.weex_amap.component.WXAMapViewComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PolygonMgr extends MapAbsMgr implements MapEventNotify.OnMapTouchListenerWrapper {
    private static final String TAG = "PolygonMgr";
    public static final int ACTION_MODE_DRAG = 0;
    public static final int ACTION_MODE_ZOOM = 1;

    /**
     * Stays -1 until the first ACTION_DOWN, which sets drag. A second pointer, or touching a child
     * marker whose action is "scale", switches to zoom; ACTION_MOVE dispatches on this value.
     */
    public int actionMode = -1;

    /**
     * Selection indices are positions in this list, so any removal or append invalidates
     * selectedObject; this is why setPolygon clears the selection before rebuilding.
     */
    private final ArrayList<PolygonWrapper> mPolygonCaches;
    /**
     * Handed to every PolygonWrapper built here and emptied by clearPolygon.
     */
    private final BitmapLruCache bitmapLruCache;
    private final Handler mainHandler;
    private final io.dcloud.feature.weex_amap.component.WXAMapViewComponent mapViewComponent;
    /**
     * Current selection as cache positions; a markerIndex of -1 means a polygon was picked rather
     * than one of its child markers.
     */
    private Selected selectedObject;
    /**
     * Hit result of the latest ACTION_DOWN. It is kept until ACTION_UP so that every event in a
     * gesture returns the same answer.
     */
    private Selected selectedTouchDown;

    private ExecutorService executorService;
    /**
     * Guarded by lock. Together with busyCondition it lets only one setPolygon pass rebuild the
     * cache at a time. The lock also guards mPolygonCaches and the selection, so touches,
     * clearPolygon, rotatePolygon and getPolygonData wait for a running pass.
     */
    private boolean inBusy = false;
    private final Lock lock = new ReentrantLock();
    private final Condition busyCondition = lock.newCondition();

    public PolygonMgr(WXSDKInstance mInstance, WXMapView mMap, WXAMapViewComponent mapViewComponent) {
        super(mInstance, mMap);
        this.mapViewComponent = mapViewComponent;
        mPolygonCaches = new ArrayList<>();
        bitmapLruCache = new BitmapLruCache();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Created lazily with one thread and an unbounded queue, so setPolygon passes run one at a
     * time in call order and the newest polygon list is applied last. A pool shut down by
     * clearPolygon is replaced by a new one. Daemon threads do not keep the process alive.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = new ThreadPoolExecutor(1, 1, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setDaemon(true);
                            return thread;
                        }
                    }, new ThreadPoolExecutor.AbortPolicy());
        }
        return executorService;
    }

    /**
     * Queues one reconcile pass. polygons must be non-null because its size is logged first.
     * runnable, if given, runs on the main thread after the pass, including when the pass was
     * interrupted.
     */
    public void setPolygon(final JSONArray polygons, final Runnable runnable) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "################### setPolygon: Start##################### size:" + polygons.size());
                // This check only logs; the pass goes ahead either way.
                if (mapViewComponent.isChangeStart()) {
                    Log.d(TAG, "################### setPolygon: isChangeStart##################### size:" + polygons.size());
                }
                try {
                    lock.lock();
                    if (inBusy) {
                        // await releases the lock while it waits and takes it back before
                        // returning.
                        busyCondition.await();
                    }
                    inBusy = true;
                    Log.d(TAG, "################### setPolygon: Start Real##################### size:" + polygons.size());
                    // Fires polygonunselected for the old selection and drops it while its indices
                    // still point at the right wrapper.
                    clearOldSelectState();
                    ArrayList<PolygonWrapper> addingOrUpdateList = new ArrayList<>();
                    if (polygons != null && polygons.size() > 0) {
                        // stops at the first entry that is not a JSONObject
                        for (int i = 0; i < polygons.size() && polygons.get(i) instanceof JSONObject; i++) {
                            JSONObject jsonObject = polygons.getJSONObject(i);
                            // This wrapper first serves as a lookup key. indexOf uses
                            // PolygonWrapper.equals, so whatever that compares decides between
                            // updating a cached wrapper and adding a new one.
                            PolygonWrapper polygonWrapper = new PolygonWrapper(mMap, mInstance, bitmapLruCache, jsonObject);

                            int cachedIndex = mPolygonCaches.indexOf(polygonWrapper);
                            if (cachedIndex != -1) {
                                // The cached wrapper is reused and updated in place; the freshly
                                // built one is not kept.
                                polygonWrapper = mPolygonCaches.get(cachedIndex);
                                polygonWrapper.update(jsonObject);
                                if (mPolygonCaches.size() > cachedIndex) {
                                    mPolygonCaches.set(cachedIndex, polygonWrapper);
                                }
                            } else {
                                polygonWrapper.update(jsonObject);
                                mPolygonCaches.add(polygonWrapper);
                            }
                            // A later entry equal to an earlier one updates the same cached
                            // wrapper again, so the last such entry's data wins.
                            addingOrUpdateList.add(polygonWrapper);
                        }
                    }


                    // i counts only survivors, so it matches each wrapper's position after
                    // removals. For example, with cache [A,B,C] and input [A,C], B is removed and
                    // C gets index 1.
                    int i = 0;
                    Selected selected = new Selected();
                    Iterator<PolygonWrapper> iterator = mPolygonCaches.iterator();
                    while (iterator.hasNext()) {
                        PolygonWrapper polygonWrapper = iterator.next();
                        polygonWrapper.inDirtyFlag = !addingOrUpdateList.contains(polygonWrapper);
                        if (polygonWrapper.inDirtyFlag) {
                            // Removal goes through the iterator, since removing from the list
                            // directly during iteration would throw
                            // ConcurrentModificationException.
                            iterator.remove();
                            polygonWrapper.clear();
                            continue;
                        }
                        polygonWrapper.addOrUpdateInMap();
                        // If several wrappers are flagged selected, the last one in the cache
                        // wins.
                        if (polygonWrapper.selected) {
                            selected.polygonIndex = i;
                            selected.markerIndex = -1;
                        }
                        i++;
                    }


                    // Stores the new selection; a wrapper with selected set gets its selected
                    // state re-applied and fires polygonselected. With no selected wrapper the
                    // index stays -1 and nothing fires.
                    selectedValueSet(selected, polygonSelectedInCache(selected));
                    Log.d(TAG, "多边形数量:" + mPolygonCaches.size() + "size:" + polygons.size());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // signalAll must be called while the lock is held, so it comes before unlock.
                    busyCondition.signalAll();
                    inBusy = false;
                    lock.unlock();
                    Log.d(TAG, "################### setPolygon: end Real##################### size:" + polygons.size());
                }
                // The callback runs after the lock is released, on the main thread, so it may call
                // back into this manager.
                mainHandler.post(() -> {
                    if (null != runnable)
                        runnable.run();
                });
            }
        });

    }

    /**
     * Removes every polygon from the map, empties both caches and shuts the worker down.
     * ExecutorService.shutdown still runs passes that are already queued, and those can refill the
     * cache; the next setPolygon creates a new worker.
     */
    public void clearPolygon() {
        lock.lock();
        try {
            if (this.selectedObject != null) {
                clearOldSelectState();
                selectedObject = null;
            }
            if (null != mPolygonCaches) {
                for (PolygonWrapper polygonWrapper : mPolygonCaches) {
                    polygonWrapper.clear();
                }
                mPolygonCaches.clear();
            }
            bitmapLruCache.clear();
            if (null != executorService) {
                executorService.shutdown();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * The result comes from eventInObject on the hit found at ACTION_DOWN. MOVE and UP reuse
     * selectedTouchDown, so one gesture gives one answer.
     */
    @Override
    public boolean onMapTouchCallback(MotionEvent ev) {
        lock.lock();
        try {
            Selected selected = selectedTouchDown;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionMode = ACTION_MODE_DRAG;
                    // The hit test runs here and again inside onTouchDown; only this result is
                    // remembered for the gesture.
                    selected = markMaxZIndexByTouch(mMap.getMap(), ev);
                    selectedTouchDown = selected;
                    onTouchDown(mMap.getMap(), ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (actionMode == ACTION_MODE_ZOOM) {
                        onScaleEvent(ev);
                    } else if (actionMode == ACTION_MODE_DRAG) {
                        onTouchMove(mMap.getMap(), ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUP(mMap.getMap(), ev);
                    // The local selected still holds the down result, so UP returns the same value
                    // as DOWN.
                    selectedTouchDown = null;
                    break;
                // getAction() includes the pointer index, so this matches only when the pointer
                // with index 1 goes down. Other actions, such as cancel, leave actionMode
                // unchanged.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    actionMode = ACTION_MODE_ZOOM;
                    break;
            }
            return eventInObject(selected);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true when either index is negative and false for null. For example, {2,-1} (polygon
     * only) and {-1,-1} (no hit) give true, while {2,0} (marker hit) gives false.
     */
    private boolean eventInObject(Selected selected) {
        if (selected == null) {
            return false;
        }
        if (selected.polygonIndex < 0 || selected.markerIndex < 0) {
            return true;
        }
        return false;
    }


    private void onTouchDown(AMap map, MotionEvent ev) {
        Selected selected = markMaxZIndexByTouch(map, ev);
        PolygonWrapper polygon = null;
        // A marker hit keeps the polygon's selection flag as it is; it only records the hit and
        // may switch to zoom mode.
        if (selected.markerIndex >= 0) {
            if (selected.polygonIndex < 0) {
                return;
            }
            polygon = mPolygonCaches.get(selected.polygonIndex);
            // The marker index is one of this polygon's markers, and is still bounds-checked.
            if (selected.markerIndex < polygon.childMarkers.size()) {
                Log.d(TAG, "选中的标记点:" + polygon.info.toString());
                JSONObject markerJson = polygon.childMarkers.get(selected.markerIndex).getJsonObject();
                if (markerJson.containsKey("action") && markerJson.getString("action").equals("scale")) {
                    actionMode = ACTION_MODE_ZOOM;
                }
            }
        } else {
            // The polygon branch replaces the hit with a pure containment test, so a tap outside
            // every polygon yields index -1.
            selected = polygonMaxZIndexByTouch(map, ev);
            // A previously selected polygon is deselected when the tap lands on another polygon or
            // on none. Tapping the same polygon leaves it selected.
            if (selectedObject != null && selected.polygonIndex != selectedObject.polygonIndex) {
                updateSelectState(false, polygonSelectedInCache(selectedObject));
            }
            polygon = polygonSelectedInCache(selected);
            if (polygon != null) {
                // A second tap never deselects; cancelSelectedAble only affects the log message.
                if (polygon.selected) {
                    if (!polygon.cancelSelectedAble) {
                        Log.d(TAG, "选中的标记点已处于选中状态,模式为:不能取消选中状态:" + polygon.info.toString());
                    }
                } else {
                    polygon.selected = true;
                }
            }
        }
        // In the polygon branch polygon.selected is true here, so every tap on a polygon,
        // including one already selected, re-applies its state and fires polygonselected.
        selectedValueSet(selected, polygon);
    }

    /**
     * After a marker hit, selectedObject points at that marker's polygon, so a drag there moves
     * the whole polygon when it is draggable.
     */
    private void onTouchMove(AMap map, MotionEvent ev) {
        PolygonWrapper polygon = polygonSelectedInCache(selectedObject);
        if (polygon != null && polygon.dragAble) {
            polygon.polygonMove(map, ev);
        }
    }

    /**
     * Resets touchLatLngOld on the selected selectable polygon. For a draggable one it also posts
     * polygonchanged with its current geometry, even if the touch never moved.
     */
    private void onTouchUP(AMap map, MotionEvent ev) {
        PolygonWrapper polygon = polygonSelectedInCache(selectedObject);
        if (polygon != null && polygon.selectedAble) {
            polygon.touchLatLngOld = null;
            if (polygon.dragAble) {
                sendResult(polygon);
            }
        }
    }

    /**
     * Resolves a selection to a wrapper, or null when the index is out of range; for example,
     * index 3 with 3 cached wrappers gives null.
     */
    private PolygonWrapper polygonSelectedInCache(Selected selected) {
        if (selected == null) {
            return null;
        }
        if (selected.polygonIndex < 0 || selected.polygonIndex > mPolygonCaches.size() - 1) {
            return null;
        }
        return mPolygonCaches.get(selected.polygonIndex);
    }

    /**
     * Stores selected as the current selection. If a wrapper is given, its own selected flag, not
     * the argument, decides whether selected or unselected state is applied and which event fires.
     */
    private void selectedValueSet(Selected selected, PolygonWrapper polygonWrapper) {
        if (selected != null) {
            selected.equals(this.selectedObject);
        }
        this.selectedObject = selected;
        if (polygonWrapper != null) {
            updateSelectState(polygonWrapper.selected, polygonWrapper);
        }
    }

    /**
     * Applies the map-side state and fires the matching component event; a null wrapper is
     * ignored.
     */
    private void updateSelectState(boolean selected, PolygonWrapper polygonWrapper) {
        if (polygonWrapper != null) {
            if (selected) {
                Log.d(TAG, "选中的标记点:" + polygonWrapper.info.getString("polygonId"));
                polygonWrapper.inSelectedState();
                sendSelectedEvent(polygonWrapper);
            } else {
                Log.d(TAG, "取消选中的标记点:" + polygonWrapper.info.getString("polygonId"));
                polygonWrapper.clearSelectState();
                sendUnSelectedEvent(polygonWrapper);
            }
        }
    }


    /**
     * The payload carries polygonId only when the info has one, otherwise it is empty. It is
     * posted so the event fires on the main thread even when called from the worker.
     */
    private void sendSelectedEvent(PolygonWrapper polygon) {
        JSONObject jsonObject = new JSONObject();
        if (polygon.info.containsKey("polygonId")) {
            jsonObject.put("polygonId", polygon.info.getString("polygonId"));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mapViewComponent.fireEventMapEvent("polygonselected", jsonObject);
            }
        });
    }

    private void sendUnSelectedEvent(PolygonWrapper polygon) {
        JSONObject jsonObject = new JSONObject();
        if (polygon.info.containsKey("polygonId")) {
            jsonObject.put("polygonId", polygon.info.getString("polygonId"));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mapViewComponent.fireEventMapEvent("polygonunselected", jsonObject);
            }
        });
    }


    /**
     * Fires polygonunselected for the current selection if it resolves to a cached wrapper, then
     * clears selectedObject.
     */
    private void clearOldSelectState() {
        PolygonWrapper polygon = polygonSelectedInCache(selectedObject);
        updateSelectState(false, polygon);
        selectedValueSet(null, null);
    }

    /**
     * The JSON is built when the post runs, outside the lock, so it reflects the geometry at that
     * moment.
     */
    private void sendResult(PolygonWrapper polygon) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mapViewComponent.fireEventMapEvent("polygonchanged", polygonWrapper2Json(polygon));
            }
        });
    }

    /**
     * Builds { polygonId?, center: {latitude, longitude}, points: [{latitude, longitude}, …] },
     * with the center and points both taken from getPolygonMain.
     */
    private JSONObject polygonWrapper2Json(PolygonWrapper polygon) {
        JSONObject data = new JSONObject();
        if (polygon.info.containsKey("polygonId")) {
            data.put("polygonId", polygon.info.getString("polygonId"));
        }
        JSONObject latlngInfo = new JSONObject();
        latlngInfo.put("latitude", polygon.getPolygonMain().getCenterLatLng().latitude);
        latlngInfo.put("longitude", polygon.getPolygonMain().getCenterLatLng().longitude);
        data.put("center", latlngInfo);
        JSONArray points = new JSONArray();
        for (LatLng point : polygon.getPolygonMain().polygon.getPoints()) {
            JSONObject r = new JSONObject();
            r.put("latitude", point.latitude);
            r.put("longitude", point.longitude);
            points.add(r);
        }
        data.put("points", points);
        return data;
    }

    /**
     * Returns the first polygon whose polygonId equals the argument, or an empty object when none
     * matches; a null id never matches.
     */
    public JSONObject getPolygonData(String polygonId) {
        lock.lock();
        try {
            for (int i = 0; i < mPolygonCaches.size(); i++) {
                PolygonWrapper polygonWrapper = mPolygonCaches.get(i);
                if (polygonWrapper.info.containsKey("polygonId") && polygonWrapper.info.getString("polygonId").equals(polygonId)) {
                    return polygonWrapper2Json(polygonWrapper);
                }
            }
            return new JSONObject();
        } finally {
            lock.unlock();
        }
    }

    /**
     * First match by polygonId, or null. Unlike getPolygonData, this method does not take the
     * lock.
     */
    public Polygon getPolygon(String polygonId) {
        for (int i = 0; i < mPolygonCaches.size(); i++) {
            PolygonWrapper polygonWrapper = mPolygonCaches.get(i);
            if (polygonWrapper.info.containsKey("polygonId") && polygonWrapper.info.getString("polygonId").equals(polygonId)) {
                return polygonWrapper.getPolygonContainer().polygon;
            }
        }
        return null;
    }

    /**
     * Same lookup as getPolygon, but returns the whole container; it does not take the lock
     * either.
     */
    public PolygonWithTransform getPolygonContainer(String polygonId) {
        for (int i = 0; i < mPolygonCaches.size(); i++) {
            PolygonWrapper polygonWrapper = mPolygonCaches.get(i);
            if (polygonWrapper.info.containsKey("polygonId") && polygonWrapper.info.getString("polygonId").equals(polygonId)) {
                return polygonWrapper.getPolygonContainer();
            }
        }
        return null;
    }

    private Point getPoint(MotionEvent ev) {
        // Screen coordinates are truncated to whole pixels.
        return new Point((int) ev.getX(), (int) ev.getY());
    }

    /**
     * Among selectable polygons whose container contains the touch, the highest z-index wins, and
     * ties keep the earlier index. Because maxZIndex starts at -1 and the test is strict, a
     * polygon with z-index -1 or lower is never picked.
     */
    private Selected polygonMaxZIndexByTouch(AMap map, MotionEvent event) {
        Selected selected = new Selected();
        LatLng latLng = map.getProjection().fromScreenLocation(getPoint(event));
        //zindex方式判定切换
        float maxZIndex = -1;
        int selectedIndex = -1;
        for (int i = 0; i < mPolygonCaches.size(); i++) {
            PolygonWrapper polygon = mPolygonCaches.get(i);
            if (polygon.selectedAble && polygon.getPolygonContainer().polygon.contains(latLng)) {
                float polygonZIndex = polygon.getPolygonContainer().polygon.getZIndex();
                if (maxZIndex < polygonZIndex) {
                    maxZIndex = polygonZIndex;
                    selectedIndex = i;
                }
            }
        }
        selected.polygonIndex = selectedIndex;
        return selected;
    }

    /**
     * markerIndex is the first child marker, in any selectable polygon, whose padded bounds (40,
     * 40) contain the touch; a later polygon's hit overwrites an earlier one. polygonIndex is that
     * marker's polygon, or without a hit the highest-z selectable polygon regardless of where the
     * touch is.
     */
    private Selected markMaxZIndexByTouch(AMap map, MotionEvent event) {
        Selected selected = new Selected();
        LatLng latLng = map.getProjection().fromScreenLocation(getPoint(event));
        //zindex方式判定切换
        float maxZIndex = -1;

        int selectedIndex = -1;
        int markerPolygonIndex = -1;
        for (int i = 0; i < mPolygonCaches.size(); i++) {
            PolygonWrapper polygon = mPolygonCaches.get(i);
            if (polygon.selectedAble) {
                // The z-index here comes from getPolygonMain, while polygonMaxZIndexByTouch reads
                // it from getPolygonContainer.
                float polygonZIndex = polygon.getPolygonMain().polygon.getZIndex();
                if (maxZIndex < polygonZIndex) {
                    maxZIndex = polygonZIndex;
                    selectedIndex = i;
                }
                for (int j = 0; j < polygon.childMarkers.size(); j++) {
                    if (DCMapUtility.boundsWithPadding(map, polygon.childMarkers.get(j).getMarker().getPosition(), 40, 40).contains(latLng)) {
                        selected.markerIndex = j;
                        markerPolygonIndex = i;
                        break;
                    }
                }

            }
        }
        // Example: polygon 0 has z 2 and polygon 1 has z 5. A touch on marker 3 of polygon 0 gives
        // {0,3}; with no marker hit it gives {1,-1}.
        selected.polygonIndex = selected.markerIndex >= 0 ? markerPolygonIndex : selectedIndex;
        return selected;
    }

    /**
     * A pair of cache positions, equal when both indices match; it only means something against
     * the cache as it was when computed.
     */
    private static class Selected {
        int polygonIndex = -1;
        int markerIndex = -1;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Selected selected = (Selected) o;
            if (polygonIndex != selected.polygonIndex) return false;
            return markerIndex == selected.markerIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(polygonIndex, markerIndex);
        }
    }

    /**
     * Rotates only the first polygon with the given id to the angle, or by it when relative; does
     * nothing if none matches.
     */
    public void rotatePolygon(String polygonId, float rotate, boolean relative) {
        lock.lock();
        try {
            for (int i = 0; i < mPolygonCaches.size(); i++) {
                PolygonWrapper polygonWrapper = mPolygonCaches.get(i);
                if (polygonWrapper.info.containsKey("polygonId") && polygonWrapper.info.getString("polygonId").equals(polygonId)) {
                    // Relative mode adds to the main polygon's angleOld. For example, angleOld 30
                    // with rotate 15 gives 45 when relative and 15 otherwise.
                    polygonWrapper.polygonRotate(relative ? polygonWrapper.getPolygonMain().angleOld + rotate : rotate);
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Scales only when the gesture started on a child marker (both indices set) of a draggable
     * polygon. The touch point is turned into a LatLng and passed to scaleWithRectangle.
     */
    private void onScaleEvent(MotionEvent event) {
        if (selectedObject != null) {
            if (selectedObject.polygonIndex >= 0 && selectedObject.markerIndex >= 0) {
                PolygonWrapper polygonWrapper = mPolygonCaches.get(selectedObject.polygonIndex);
                if (!polygonWrapper.dragAble) {
                    return;
                }
                LatLng latLng = mMap.getMap().getProjection().fromScreenLocation(getPoint(event));
                polygonWrapper.scaleWithRectangle(latLng);
            }
        }
    }
}
