/*
 * A cached response made of a header map and an in-memory body buffer. getBody wraps a snapshot of
 * whatever bytes the buffer holds at the moment of the call.
 */
package com.norrato.cribbage.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlCacheResponse extends CacheResponse {

	public static final String URL_CACHE_RESPONSE = "UrlCacheResponse";
	Map<String, List<String>> headers = new HashMap<String, List<String>>();
	ByteArrayOutputStream body;
	long cacheTime;

    public UrlCacheResponse(Map<String, List<String>> headers,
			OutputStream bodyArray, long cacheTime) {
		// The body must be a ByteArrayOutputStream; any other stream type throws
		// ClassCastException here.
		this.body = (ByteArrayOutputStream) bodyArray;
		this.cacheTime=cacheTime;
		List<String> cacheTimeHeader = new ArrayList<String>();
		cacheTimeHeader.add("CacheTime:"+cacheTime);
		// The given headers are copied first and the extra entry is put last, so it replaces any
		// header of the same name. This also means the map is never empty, which
		// UrlResponseCache.get depends on.
		this.headers.putAll(headers);
		this.headers.put(URL_CACHE_RESPONSE, cacheTimeHeader);
	}

	@Override
	public InputStream getBody() {
        return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
	public Map<String, List<String>> getHeaders() {
        return headers;
    }

	/**
	 * @return the cacheTime
	 */
	public long getCacheTime() {
		return cacheTime;
	}

	/**
	 * @param cacheTime the cacheTime to set
	 */
	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

}
