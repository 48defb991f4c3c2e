/*
 * A CacheRequest whose body is the stream the caller writes into. The default constructor uses an
 * in-memory buffer, which UrlCacheResponse later reads back.
 */
package com.norrato.cribbage.model;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

public class UrlCacheRequest extends CacheRequest {

    final OutputStream body;

    public UrlCacheRequest() {
        super();
        this.body=new ByteArrayOutputStream();
    }
    public UrlCacheRequest(OutputStream out) {
        super();
        this.body=out;
    }

    @Override
	public OutputStream getBody() {
        return body;
    }

    @Override
	public void abort() {
        // Aborting is not supported; the body is kept as written.
    }

}
