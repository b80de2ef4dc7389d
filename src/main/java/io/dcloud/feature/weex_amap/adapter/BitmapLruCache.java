/*
 * Keeps decoded bitmaps in an in-memory LRU cache keyed by string, sized at one eighth of the VM's
 * maximum heap and measured in kilobytes, so the least recently used bitmaps are evicted once
 * their total passes that limit.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache {

    private LruCache<String, Bitmap> memoryCache;

    public BitmapLruCache() {
        initCache();
    }

    /**
     * 缓存内容初始化
     */
    private void initCache() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * 将单个 Bitmap 添加到内置存储中
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept, so a second add under the same key does not replace the
        // cached bitmap.
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * 从缓存中获取 Bitmap
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * 清除缓存
     */
    public void clear() {
        memoryCache.evictAll();
    }
}
