/*
 * Wraps at most one AMap marker. Each addOrUpdateInMap call removes the previous marker and adds a
 * new one, and setPosition and setText then change that marker in place. Icons are loaded through
 * the Weex instance's image URI rewriting and shared through the BitmapLruCache. Text icons are
 * drawn onto a bitmap sized to the text. Before the first add and after destroy, the change
 * methods do nothing.
 */
package io.dcloud.feature.weex_amap.adapter.Marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.weex_amap.adapter.BitmapLruCache;
import io.dcloud.feature.weex_amap.adapter.MapResourceUtils;
import io.dcloud.feature.weex_amap.adapter.WXMapView;

/**
 * One marker of the map component: adds it to the map from its JSON or options and can show a text
 * label as its icon.
 */
public class WXMarker {
    private final WXSDKInstance instance;
    private final BitmapLruCache bitmapLruCache;
    private final WXMapView mMap;
    private final String markerId;
    private Marker marker;

    public WXMarker(WXSDKInstance instance, BitmapLruCache bitmapLruCache, WXMapView mMap, String markerId) {
        this.instance = instance;
        this.bitmapLruCache = bitmapLruCache;
        this.mMap = mMap;
        this.markerId = markerId;
    }

    /**
     * Reads latitude/longitude (when both are given), title and iconPath (a local or uni path).
     */
    public Marker addOrUpdateInMap(JSONObject data) {
        // getString gives null for a missing title, and the marker then has none.
        MarkerOptions options = new MarkerOptions().title(data.getString("title"));
        // With only one of the two keys present, no position is set, rather than one half-filled
        // with 0.
        if (data.containsKey("latitude") && data.containsKey("longitude")) {
            options.position(MapResourceUtils.crateLatLng(data));
        }
        if (data.containsKey("iconPath")) {
            options.icon(loadIcon(data.getString("iconPath")));
        }
        return addOrUpdateInMap(options);
    }

    /**
     * Replaces the marker on the map with one made from the options.
     */
    public Marker addOrUpdateInMap(MarkerOptions options) {
        // Removing first keeps an update from leaving the old marker on the map; each call returns
        // a new Marker, so references to an earlier one go stale.
        if (marker != null) {
            marker.remove();
        }
        marker = mMap.getMap().addMarker(options);
        return marker;
    }

    private BitmapDescriptor loadIcon(String iconPath) {
        // The Weex instance rewrites the path as an image URI, and the rewritten file path is the
        // cache key, so two spellings that rewrite to one file share a bitmap.
        String path = instance.rewriteUri(Uri.parse(iconPath), "image").getPath();
        Bitmap bitmap = bitmapLruCache.getBitmapFromMemCache(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            // A file that cannot be decoded is not cached, so a later call tries it again.
            if (bitmap != null) {
                bitmapLruCache.addBitmapToMemoryCache(path, bitmap);
            }
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public WXMarker setPosition(LatLng position) {
        if (marker != null) {
            marker.setPosition(position);
        }
        return this;
    }

    /**
     * Shows the text as the marker's title and as its icon. A null color draws black, a font size
     * of 0 uses 24 (in the page's units).
     */
    public WXMarker setText(String text, String color, int fontSize) {
        if (marker == null) {
            return this;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color == null ? Color.BLACK : MapResourceUtils.getColor(color));
        // The size is in the page's units and is scaled by screen width over the viewport width:
        // with a viewport of 750 on a 1080-pixel screen, 24 becomes 34.56 pixels.
        paint.setTextSize(WXViewUtils.getRealSubPxByWidth(fontSize > 0 ? fontSize : 24, instance.getInstanceViewPortWidth()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width comes from the measured text and height from descent minus ascent, each at least 1
        // pixel, because createBitmap rejects a zero size, which an empty text would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent)), Bitmap.Config.ARGB_8888);
        // Ascent is negative, so drawing at y = -ascent puts the tallest glyphs at the bitmap's
        // top edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        marker.setTitle(text);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return this;
    }

    public Marker getMarker() {
        return marker;
    }

    public void destroy() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }
}
