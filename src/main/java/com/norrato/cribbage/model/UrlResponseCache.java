/*
 * A response cache kept in memory and keyed by URI. put stores a UrlCacheResponse that shares the
 * buffer of the UrlCacheRequest it returns, so whatever the connection writes into that request
 * becomes the cached body. get returns an entry only if it exists, has non-empty headers and is no
 * older than cacheInterval seconds. Otherwise it removes the entry and returns null.
 */
package com.norrato.cribbage.model;

import android.util.Log;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlResponseCache extends ResponseCache {
    Map<URI, CacheResponse> mCache = new HashMap<URI, CacheResponse>();
    /**
     * Counted in seconds; zero or a negative value turns off expiry, so entries then stay until
     * clearCache.
     */
    int cacheInterval = 0;

    public UrlResponseCache(int cacheInterval) {
        super();
        Log.d("ResponseCache", "Setup Response Cache");
        this.cacheInterval = cacheInterval;
    }

    @Override
    public CacheResponse get(URI uri, String rqstMethod, Map<String, List<String>> rqstHeaders) {
        Log.d("ResponseCache", "Checking Response Cache for:"+uri.toString());
        final CacheResponse cacheResponse = mCache.get(uri);
        // The try is needed because CacheResponse.getHeaders is declared to throw IOException; on
        // that error the entry is dropped.
        try {
            if (cacheResponse != null) {
                if (cacheResponse.getHeaders() != null) {
                    final Map<String, List<String>> headers = cacheResponse.getHeaders();
                    if (!headers.isEmpty()) {
                        Log.d("ResponseCache", "Headers:"+headers);
                    } else {
                        // remove stale element
                        mCache.remove(uri);
                        return null;
                    }
                } else {
                    // remove stale element
                    mCache.remove(uri);
                    return null;
                }
            } else {
                // remove stale element
                mCache.remove(uri);
                return null;
            }
        } catch(IOException e) {
            e.printStackTrace();
            // remove stale element
            mCache.remove(uri);
            return null;
        }
        // Only UrlCacheResponse carries a cache time, so other response types skip the age check.
        if (cacheResponse instanceof UrlCacheResponse) {
            Log.d("ResponseCache", "Checking timeout...");
            final long cacheTime = ((UrlCacheResponse) cacheResponse).getCacheTime();
            // Integer division truncates: 5,999 ms gives 5 seconds, which is kept when the
            // interval is 5 since the test is strictly greater; 6,000 ms gives 6 and is evicted.
            final long elapsedSeconds = (System.currentTimeMillis() - cacheTime)/1000;
            Log.d("ResponseCache", "elapsedSeconds:"+elapsedSeconds);
            if ((cacheInterval > 0) &&
                    (elapsedSeconds > cacheInterval)) {
                Log.d("ResponseCache", "removing from cache interval is:"+cacheInterval);
                mCache.remove(uri);
                return null;
            }
        }
        return cacheResponse;
    }

    @Override
    public CacheRequest put(URI uri, URLConnection conn) {
        final UrlCacheRequest cacheRequest = new UrlCacheRequest();

        try {
            // The key comes from the connection's own URL; if that cannot become a URI, the uri
            // argument is used instead.
            uri = conn.getURL().toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // The entry is stored before any body bytes are written, and it shares the request's
        // buffer. A get that runs before the connection finishes writing sees a partial body.
        CacheResponse cacheResponse = new UrlCacheResponse(conn.getHeaderFields(),
                cacheRequest.getBody(), System.currentTimeMillis());
        Log.d("ResponseCache", "Put Response Cache for:"+uri.toString());
        mCache.put(uri, cacheResponse);
        return cacheRequest;
    }

    /**
     * @return the cacheInterval
     */
    public int getCacheInterval() {
        return cacheInterval;
    }

    /**
     * @param cacheInterval the cacheInterval to set
     */
    public void setCacheInterval(int cacheInterval) {
        this.cacheInterval = cacheInterval;
    }

    /**
     * Drops every entry at once, whatever its age.
     */
    public void clearCache() {
        mCache.clear();
    }
}
