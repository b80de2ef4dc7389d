/*
 * Draws groups of map markers as AMap multi-point overlays and reports taps on them.
 * setPointsWithGroup hands each marker array to a single background thread. That thread removes
 * the previous overlays, builds one overlay per distinct iconPath styled from that group's first
 * marker, and fills it with the group's points. A tap fires a multipointtap event with the marker
 * id and, when the marker has a selectStyle, draws a separate one-point overlay that the next tap
 * or any map touch removes. Icons are scaled to the requested size and cached in memory by
 * resolved path, and destroy() stops the worker, empties the cache and removes all overlays.
 */
package io.dcloud.feature.weex_amap.adapter.Marker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.weex_amap.adapter.BitmapLruCache;
import io.dcloud.feature.weex_amap.adapter.DCMapUtility;
import io.dcloud.feature.weex_amap.adapter.MapAbsMgr;
import io.dcloud.feature.weex_amap.adapter.MapEventNotify;
import io.dcloud.feature.weex_amap.adapter.WXMapView;
import io.dcloud.feature.weex_amap.component.WXAMapViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiPointMgr extends MapAbsMgr implements MapEventNotify.OnMultiPointClickListenerWrapper, MapEventNotify.OnMapTouchListenerWrapper {

    public static final String TAG = "MultiPointMgr";
    /**
     * Overlays of the current pass keyed by iconPath, with the empty string for markers that have
     * none; the selection overlay is kept apart in selectedOverlay.
     */
    private final ConcurrentHashMap<String, MultiPointOverlay> multiPointOverlays;
    private final WXAMapViewComponent mapViewComponent;
    private ExecutorService executorService;
    /**
     * Scaled icon bitmaps keyed only by the web URL or the rewritten local path, so a path used
     * again at another width or height reuses the bitmap scaled for its first use.
     */
    private final BitmapLruCache bitmapLruCache;
    /**
     * The one-point overlay drawn for a tapped marker's selectStyle; clearSelectState removes it
     * from the map but keeps the reference.
     */
    private MultiPointOverlay selectedOverlay;
    /**
     * Bound to the main looper so loadIcon can start ImageLoader requests from the worker thread.
     */
    private final Handler mainHandler;
    /**
     * Copy of one marker's id, coordinates and JSON, kept so onPointClick can still find the
     * marker when a tapped item carries neither its object nor a parsable title.
     */
    private static class InfoWrapper{
        double lng;
        double lat;
        String id;
        JSONObject jsonObject;
        public InfoWrapper(JSONObject jb){
            jsonObject=jb;
            // Same id rule as createPointItem, so for an unchanged JSON object this id equals the
            // item's customer id; a marker without "id" gets the decimal hashCode string in both.
            String default_id = String.valueOf(jb.hashCode());
            id = jb.containsKey("id") ? jb.getString("id") : default_id;
            lat = jb.getDouble("latitude");
            lng = jb.getDouble("longitude");
        }
    }
    /**
     * Filled by setPointsWithGroup and emptied by clear(), both holding a lock on the list itself.
     */
    private final List<InfoWrapper> infoWrapperList;
    /**
     * Uses exact double comparison, so a wrapper matches only if its stored latitude and longitude
     * equal the arguments; the first match in insertion order is returned, else null.
     */
    private InfoWrapper findIdByLatLng(double lat,double lng){
        for (InfoWrapper iw:infoWrapperList){
            if(iw.lat == lat && iw.lng == lng){
                return iw;
            }
        }
        return null;
    }
    /**
     * Returns the first wrapper in insertion order whose point lies inside the bounds, so when
     * several markers fall within the tap area the earliest one in the array wins; null when none
     * does.
     */
    private InfoWrapper findIdByLatLngBounds(LatLngBounds latLngBounds){
        for (InfoWrapper iw:infoWrapperList){
            LatLng latLng = new LatLng(iw.lat,iw.lng);
            if(latLngBounds.contains(latLng)){
                return iw;
            }
        }
        return null;
    }

    /**
     * Rebuilt when missing or shut down, so a call after destroy() gets a fresh pool. Its one
     * thread runs the tasks in call order, one at a time, so each setPointsWithGroup pass rebuilds
     * the overlays alone and the last call's markers stay drawn; the queue is unbounded. Daemon
     * threads do not keep the process alive.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setDaemon(true);
                            return thread;
                        }
                    }
                    , new ThreadPoolExecutor.AbortPolicy());
        }
        return executorService;
    }


    public MultiPointMgr(WXSDKInstance instance, WXMapView mWXMapView, WXAMapViewComponent mapViewComponent) {
        super(instance, mWXMapView);
        this.mapViewComponent = mapViewComponent;
        multiPointOverlays = new ConcurrentHashMap<>();
        bitmapLruCache = new BitmapLruCache();
        infoWrapperList = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the submission is synchronized; the work runs later on the worker, so this returns
     * before any overlay exists, and a null or empty array just clears the map.
     */
    public synchronized void setPointsWithGroup(JSONArray markers) throws Exception {
        Log.d(TAG, "setPointsWithGroup[start]");
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps overlays of an earlier pass from mixing with this one, and
                // leaves every key of multiPointOverlays tied to a marker of this array.
                clear();
                if (markers == null || markers.size() <= 0) {
                    return;
                }

                // one overlay per icon path, items grouped by the same key
                Map<String, List<MultiPointItem>> itemsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < markers.size(); i++) {
                    JSONObject jb = markers.getJSONObject(i);
                    synchronized (infoWrapperList){
                        infoWrapperList.add(new InfoWrapper(jb));
                    }
                    String iconPath = "";
                    if (jb.containsKey("iconPath")) {
                        iconPath = jb.getString("iconPath");
                    }
                    // Only a group's first marker sets its overlay's size, anchor and icon. For
                    // example, A and C with iconPath a.png and B without one give two overlays:
                    // a.png, styled from A and holding A and C, and "", holding B with the default
                    // icon.
                    if (!multiPointOverlays.containsKey(iconPath)) {
                        MultiPointOverlayOptions multiPointOverlayOptions = createOptions(jb);
                        loadIcon(jb, multiPointOverlayOptions);
                        MultiPointOverlay multiPointOverlay = mMap.getMap().addMultiPointOverlay(multiPointOverlayOptions);
                        multiPointOverlays.put(iconPath, multiPointOverlay);
                    }
                    MultiPointItem pointItem = createPointItem(jb);
                    List<MultiPointItem> itemList = itemsMap.get(iconPath);
                    if (itemList == null) {
                        itemList = new ArrayList<>(10);
                        itemsMap.put(iconPath, itemList);
                    }
                    itemList.add(pointItem);
                }
                Log.d(TAG, "multiPointOverlays add points:" + multiPointOverlays.keySet().toString());
                // Every key here came from this pass, so itemsMap always has a list for it and
                // each overlay receives all points of its group in one call.
                for (String iconPath : multiPointOverlays.keySet()) {
                    MultiPointOverlay multiPointOverlay = multiPointOverlays.get(iconPath);
                    multiPointOverlay.setItems(itemsMap.get(iconPath));
                }
                Log.d(TAG, "setPointsWithGroup[end]");
            }
        });
    }


    /**
     * Runs on the caller's thread from destroy() and on the worker at the start of each pass; each
     * overlay is removed from the map and destroyed before the map of overlays is emptied.
     */
    public void clear() {
        clearSelectState();
        if (multiPointOverlays != null) {
            for (MultiPointOverlay overlay : multiPointOverlays.values()) {
                overlay.remove();
                overlay.destroy();
            }
            multiPointOverlays.clear();
        }
        synchronized (infoWrapperList){
            infoWrapperList.clear();
        }
    }

    public void destroy() {
        if (executorService != null) {
            // shutdown() refuses new tasks but lets passes that are already queued run.
            executorService.shutdown();
        }
        if (bitmapLruCache != null) {
            bitmapLruCache.clear();
        }
        clear();
    }

    @Override
    public boolean onPointClick(MultiPointItem multiPointItem) {
        if (multiPointItem != null) {
            JSONObject fireEventBack = new JSONObject();
            JSONObject jb = null;
            String id = multiPointItem.getCustomerId();
            if (multiPointItem.getObject() != null) {
                jb = (JSONObject) multiPointItem.getObject();
            } else {
                jb = JSON.parseObject(multiPointItem.getTitle());
            }
            if(jb == null){
                LatLngBounds tapBounds = DCMapUtility.boundsWithPadding(mMap.getMap(),multiPointItem.getLatLng(), 80, 80);
                InfoWrapper iw = findIdByLatLngBounds(tapBounds);
                if(iw != null){
                    jb = iw.jsonObject;
                    id = iw.id;
                }
            }
            if (jb != null) {
                fireEventBack.put("markerId", id);
                mapViewComponent.fireEventMapEvent("multipointtap", fireEventBack);
                // The old selection is removed before the new one is drawn, so this path shows at
                // most one selection overlay.
                clearSelectState();
                selectMultiPointItem(multiPointItem, jb);
                return true;
            }

        }

        return false;
    }

    private void clearSelectState() {
        if (selectedOverlay != null) {
            selectedOverlay.remove();
        }
    }

    private void selectMultiPointItem(MultiPointItem multiPointItem, JSONObject jb) {
        // Without selectStyle no overlay is drawn and selectedOverlay keeps its earlier, already
        // removed value.
        if (jb != null && jb.containsKey("selectStyle")) {
            JSONObject selectStyle = jb.getJSONObject("selectStyle");
            // Icon, size and anchor come from selectStyle, while the point is built from the
            // marker's own JSON, so it sits at the marker's latitude and longitude.
            MultiPointOverlayOptions multiPointOverlayOptions = createOptions(selectStyle);
            loadIcon(selectStyle, multiPointOverlayOptions);
            selectedOverlay = mMap.getMap().addMultiPointOverlay(multiPointOverlayOptions);
            List<MultiPointItem> list = new ArrayList<>();
            MultiPointItem pointItem = createPointItem(jb);
            list.add(pointItem);
            selectedOverlay.setItems(list);
        }
    }

    @Override
    public boolean onMapTouchCallback(MotionEvent motionEvent) {
        clearSelectState();
        return false;
    }

    private MultiPointItem createPointItem(JSONObject jb) {
        // The JSON is stored both as the item's object and as its title string, which onPointClick
        // reads back in that order.
        String default_id = String.valueOf(jb.hashCode());
        String id = jb.containsKey("id") ? jb.getString("id") : default_id;
        double latitude = jb.getDouble("latitude");
        double longitude = jb.getDouble("longitude");
        LatLng latLng = new LatLng(latitude, longitude);
        MultiPointItem pointItem = new MultiPointItem(latLng);
        pointItem.setCustomerId(id);
        pointItem.setObject(jb);
        pointItem.setTitle(jb.toJSONString());
        return pointItem;
    }

    private void loadIcon(JSONObject jb, MultiPointOverlayOptions multiPointOverlayOptions) {

        String imgPath = jb.getString("iconPath");
        // Width and height from the JSON are converted using the instance's viewport width; when
        // absent the icon is 44 by 44 pixels with no conversion.
        int imgWidth = jb.containsKey("width") ? (int) WXViewUtils.getRealSubPxByWidth(jb.getIntValue("width"), mInstance.getInstanceViewPortWidth()) : 44;
        int imgHeight = jb.containsKey("height") ? (int) WXViewUtils.getRealSubPxByWidth(jb.getIntValue("height"), mInstance.getInstanceViewPortWidth()) : 44;

        // Applied before the iconPath check, so a marker without iconPath still gets its anchor on
        // the options.
        if (jb.containsKey("anchor")) {
            JSONObject anchor = jb.getJSONObject("anchor");
            if (anchor != null) {
                float anchorX = anchor.getFloat("x");
                float anchorY = anchor.getFloat("y");
                multiPointOverlayOptions.anchor(anchorX, anchorY);
            }
        }
        // Without an iconPath no icon is set, and the map draws its default one.
        if (imgPath == null) {
            return;
        }
        boolean isWebImage = false;
        // Only http and https URLs go through ImageLoader; any other path is rewritten by the Weex
        // instance as an image URI and its path part is read from disk.
        if (imgPath.startsWith("http://") || imgPath.startsWith("https://")) {
            isWebImage = true;
        }
        String realPath = imgPath;
        if (!isWebImage) {
            realPath = mInstance.rewriteUri(Uri.parse(imgPath), "image").getPath();
        }
        // A cache hit skips loading and scaling and reuses the stored bitmap at its stored size.
        Bitmap bitmap = bitmapLruCache.getBitmapFromMemCache(realPath);
        if (bitmap == null) {
            if (isWebImage) {
                String finalImageRealPath = realPath;
                int finalImgWidth = imgWidth;
                int finalImgHeight = imgHeight;
                CountDownLatch loaded = new CountDownLatch(1);
                mainHandler.post(()->{
                    ImageLoader.getInstance().loadImage(finalImageRealPath, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            loaded.countDown();
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Scale factors are target over source per axis; a 132 by 66 download
                            // with a 44 by 44 target scales by one third and two thirds. A failed
                            // or cancelled load leaves the options without an icon.
                            Bitmap bmp = null;
                            if (bitmap!=null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                float scaleWidht = ((float) finalImgWidth / width);
                                float scaleHeight = ((float) finalImgHeight / height);
                                matrix.postScale(scaleWidht, scaleHeight);
                                bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                            }
                            if(bmp != null){
                                bitmapLruCache.addBitmapToMemoryCache(finalImageRealPath, bmp);
                                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
                                multiPointOverlayOptions.icon(bitmapDescriptor);
                            }
                            // Each of the three end callbacks counts down once, so the waiting
                            // worker is released whether the load succeeds, fails or is cancelled.
                            loaded.countDown();
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            loaded.countDown();
                        }
                    });
                });
                // The overlay is drawn with the icon its options hold when this returns, so a
                // setPointsWithGroup pass waits here for the download to end. The main thread (a
                // select style) cannot wait for its own looper; there the icon is cached for the
                // next selection.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        loaded.await();
                    } catch (InterruptedException e) {
                        // If interrupted, the wait ends early and the overlay is built with
                        // whatever icon the options hold at that moment.
                        e.printStackTrace();
                    }
                }

            } else {
                // A file that cannot be read leaves the options without an icon and nothing
                // cached, so the map draws its default.
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(realPath);
                if (bitmapDescriptor!=null && bitmapDescriptor.getBitmap()!=null) {
                    int width = bitmapDescriptor.getBitmap().getWidth();
                    int height = bitmapDescriptor.getBitmap().getHeight();
                    Matrix matrix = new Matrix();
                    float scaleWidht = ((float) imgWidth / width);
                    float scaleHeight = ((float) imgHeight / height);
                    matrix.postScale(scaleWidht, scaleHeight);
                    bitmap = Bitmap.createBitmap(bitmapDescriptor.getBitmap(), 0, 0, width, height, matrix, true);
                    bitmapLruCache.addBitmapToMemoryCache(realPath, bitmap);
                    multiPointOverlayOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }

            }
        } else {
            multiPointOverlayOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    /**
     * Returns blank options whatever the JSON holds; all styling is added afterwards by loadIcon.
     */
    private MultiPointOverlayOptions createOptions(JSONObject jb) {
        return new MultiPointOverlayOptions();
    }
}
