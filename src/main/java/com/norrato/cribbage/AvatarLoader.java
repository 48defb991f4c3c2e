/*
 * Builds avatar image URLs from a numeric id and two flags, and downloads them as Bitmaps through
 * one shared OkHttp client backed by a 10 MB disk cache in the app's cache directory. The first
 * load call creates the client inside a lock, and every later call reuses it. If creating it
 * fails, each load logs and returns null. HTTP failures, undecodable bodies and OutOfMemoryError
 * also give null rather than throwing.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AvatarLoader {
	private static OkHttpClient httpClient = null;
	private static final String AVATAR_URL_BASE = "http://www.avatars.example/avatar.php?i=";
	private static final String LOG_TAG = AvatarLoader.class.getSimpleName();
	
	public static String getAvatarURL(long avatarID) {
		return getAvatarURL(avatarID, false, false);
	}
	/**
	 * The query gets f=2 for high resolution or f=1 otherwise, plus c=1 only when update is set;
	 * for id 42 with update false and highRes true the suffix is "42&f=2".
	 */
	public static String getAvatarURL(long avatarID, boolean update, boolean highRes) {
		return AVATAR_URL_BASE+avatarID+(highRes ? "&f=2" : "&f=1")+(update ? "&c=1" : "");
	}
	
	public static Bitmap loadAvatarBitmap(Context context, long avatarID, boolean update, boolean highRes) {
		Bitmap thumbImage = null;
		// Locking on the constant string serialises the lazy creation, so concurrent first calls
		// build only one client.
		synchronized(AVATAR_URL_BASE) {
			if (httpClient==null) {
				try {
					Cache cache = new Cache(new File(context.getCacheDir(),"avatars"), 10 * 1024 * 1024);
					httpClient = new OkHttpClient.Builder()
						.cache(cache)
						.readTimeout(30, TimeUnit.SECONDS)
						.connectTimeout(30, TimeUnit.SECONDS)
						.build();
				} catch (Exception e) {
					Log.d(LOG_TAG,  "Unable to set OkHttpClient cache", e);
				}
			}
		}
		if (httpClient!=null) {
			Response response=null;
			try {
				String url = getAvatarURL(avatarID, update, highRes);
				// An update clears every cached response, not just this avatar's, so this fetch
				// goes to the network.
				if (update) httpClient.cache().evictAll();
				Log.d(LOG_TAG,  "Image loaded request URL:"+url);
				Request request = new Request.Builder()
			      .url(url)
			      .build();
			    response = httpClient.newCall(request).execute();
			    if (response!=null && response.isSuccessful()) {
			    	Log.d(LOG_TAG,  "Image loaded for avatar:"+avatarID+" cacheControl:"+response.cacheControl());
					// decodeStream yields null when the body is not a decodable image, and that
					// null is returned unchanged.
					thumbImage = BitmapFactory.decodeStream(response.body().byteStream());
			    } else {
			    	Log.d(LOG_TAG,  "Image stream is null for avatar:"+avatarID);
			    }
			} catch (OutOfMemoryError ex2) {
				Log.d(LOG_TAG,  "Could not load avatar: "+avatarID, ex2);
				thumbImage = null; //skip it
				System.gc();
			} catch (Exception ex) {
				Log.d(LOG_TAG,  "Could not load avatar: "+avatarID, ex);
				thumbImage = null; //skip it
			} finally {
				// Closing the body releases the connection whether decoding succeeded or threw.
				if (response!=null) response.body().close();
			}		
		} else {
			Log.d(LOG_TAG,  "Could not load avatar: "+avatarID+" MISSING HTTP CLIENT!");
		}
		return thumbImage;
	}

}
