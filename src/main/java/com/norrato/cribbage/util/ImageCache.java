/*
 * Extends Volley's ImageLoader so decoded bitmaps live in a caller-supplied LruCache keyed by
 * request URL, and keeps both that cache and the request queue's disk cache so either or both can
 * be cleared.
 */
package com.norrato.cribbage.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class ImageCache extends ImageLoader {

    final private LruCache<String, Bitmap> memoryCache;
    final private Cache diskCache;

    public ImageCache(final RequestQueue requestQueue, final LruCache<String, Bitmap> lruCache) {
        // Adapter the loader consults before fetching; it writes to and reads from the same
        // LruCache stored below, so evictAll empties exactly what the loader sees.
        super(requestQueue, new ImageLoader.ImageCache() {

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                lruCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return lruCache.get(url);
            }
        });

        this.memoryCache = lruCache;
        this.diskCache = requestQueue.getCache();
    }

    public void clearMemoryCache() {
        this.memoryCache.evictAll();
    }

    public void clearDiskCache() {
        this.diskCache.clear();
    }

    public void clearAllCache() {
        this.clearDiskCache();
        this.clearMemoryCache();
    }
}
