/*
 * Downloads an image from one fixed server by appending the given path to the base address, and
 * decodes the response body into a Bitmap. The first call lazily builds one static OkHttpClient
 * with a 2 MB disk cache in the app cache directory and 30-second timeouts, and every later call
 * reuses it. Any failure returns null: cache setup, a non-success response, a decode error or
 * running out of memory.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Shared by all calls; it stays null if building it throws, so the next call tries again.
     */
    private static OkHttpClient httpClient;

    public static Bitmap loadBitmapFromURL(Context context, String imageFile) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        Response response = null;

        // The lock keeps two threads from building separate clients on their first concurrent
        // calls.
        synchronized ("http://www.cardgame.example") {
            if (httpClient == null) {
                // OkHttp setup
                try {
                    // The cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes.
                    Cache cache = new Cache(new File(context.getCacheDir(), "promos"), 2 * 1024 * 1024);
                    httpClient = new OkHttpClient.Builder()
                            .cache(cache)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .build();
                } catch (Exception ex) {
                    Log.d(TAG, "Unable to set OkHttpClient cache", ex);
                }
            }
        }

        if (httpClient != null) {
            if (httpClient != null) {
                try {
                    Request request = new Request.Builder()
                            .url("http://www.cardgame.example" + imageFile)
                            .build();

                    response = httpClient.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        inputStream = response.body().byteStream();
                        // BitmapFactory yields null when the bytes cannot be decoded, so the
                        // caller gets null in that case too.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } else {
                        Log.e(TAG, "Image stream is null for Image:" + imageFile);
                        // Returns null early; the finally block below still runs and closes the
                        // body.
                        return bitmap;
                    }
                } catch (OutOfMemoryError e1) {
                    Log.e(TAG, "Could not load Image: " + imageFile, e1);
                    // The bitmap stays null after an out-of-memory error; a garbage collection is
                    // requested before returning.
                    System.gc();
                } catch (Exception e) {
                    Log.e(TAG, "Could not load Image: " + imageFile, e);
                } finally {
                    // Closing the body releases the underlying connection.
                    if (response != null) response.body().close();
                }
            }
        }
        return bitmap;
    }
}
