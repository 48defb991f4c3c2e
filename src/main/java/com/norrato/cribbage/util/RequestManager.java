package com.norrato.cribbage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Access to the request manager.
 */
public class RequestManager {
    /**
     * Process-wide singleton. Only the context given on the first call is used; later ones are
     * ignored.
     */
    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;
    private final LruCache<String, Bitmap> bitmapCache;
    private ImageCache imageCache;

    /**
     * Constructor.
     *
     * @param context The application context for the manager.
     */
    private RequestManager(Context context) {
        RequestManager.appContext = context;
        // getRequestQueue reads appContext, so appContext must be set before this call.
        this.requestQueue = this.getRequestQueue();
        // With the default sizeOf, the cache counts entries, so it holds at most 52 bitmaps
        // whatever their size.
        bitmapCache = new LruCache<>(52);
        imageCache = new ImageCache(this.requestQueue, bitmapCache);
    }

    /**
     * Gets and instance of this class.
     *
     * @param context The application context to be used for the manager.
     * @return An instance of this class.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    /**
     * Clears all cache.
     */
    public void clearCache() {
        this.imageCache.clearAllCache();
    }

    /**
     * Clears the disk cache.
     */
    public void clearDiskCache() {
        this.imageCache.clearDiskCache();
    }

    /**
     * Gets the request queue.
     *
     * @return The request queue for this instance.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return this.requestQueue;
    }

    /**
     * Gets the image loader.
     *
     * @return This instance's image loader.
     */
    public ImageLoader getImageLoader() {
        return this.imageCache;
    }
}
