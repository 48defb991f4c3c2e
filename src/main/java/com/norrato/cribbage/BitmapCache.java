/*
 * Keeps one lazily created shared instance whose constructor allocates a static map from long keys
 * to soft-referenced bitmaps, so the garbage collector may reclaim cached bitmaps under memory
 * pressure.
 */
package com.norrato.cribbage;

import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;

import java.lang.ref.SoftReference;

public class BitmapCache {
	
	private static BitmapCache instance;
	
	private static LongSparseArray<SoftReference<Bitmap>> bitmaps;

    public static synchronized BitmapCache getInstance() {
    	if (BitmapCache.instance == null) {
    		BitmapCache.instance = new BitmapCache();
    	}
    	
        return BitmapCache.instance;
    }
    
    private BitmapCache() {
    	bitmaps = new LongSparseArray<SoftReference<Bitmap>>();
	}
    
    /**
     * Empties the map and drops the instance, so the next getInstance call builds a fresh map.
     */
    public static void cleanup() {
    	if (bitmaps != null) {
	    	try { 
	    		bitmaps.clear();
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    	}
    	instance = null;
    }
}
