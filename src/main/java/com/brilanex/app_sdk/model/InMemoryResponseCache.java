/*
 * A process-local java.net.ResponseCache backed by a HashMap keyed by URI: put() registers an
 * entry whose body buffer the connection fills as it reads, and get() serves that entry to later
 * requests for the same URI, whatever the method or headers. CachedResponse and
 * ByteArrayCacheRequest share one ByteArrayOutputStream, and abort() removes the entry through the
 * map and URI that put() hands to the request.
 */
package com.brilanex.app_sdk.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryResponseCache extends ResponseCache {
    Map<URI, CacheResponse> cache = new HashMap<URI, CacheResponse>();

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
        return cache.get(uri);
    }


    @Override
    public CacheRequest put(URI uri, URLConnection conn) {
        final CacheRequest cacheRequest = new ByteArrayCacheRequest();
        Map<String, List<String>> headers = conn.getHeaderFields();
        try {
            // The entry is cached at once with a body the connection fills later. abort() removes
            // it again, so a partly written body is not served.
            CachedResponse response = new CachedResponse(headers, cacheRequest.getBody());
            try {
                // The key is the connection's own URL, which replaces the passed URI; if
                // conversion fails the passed URI is kept.
                uri = conn.getURL().toURI();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The map and URI are set on the request after this put; if an IOException occurs
            // first, they stay null and abort() removes nothing.
            cache.put(uri, response);
            ((ByteArrayCacheRequest) cacheRequest).cache = cache;
            ((ByteArrayCacheRequest) cacheRequest).uri = uri;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cacheRequest;
    }


    public static class CachedResponse extends CacheResponse {
        Map<String, List<String>> headers;
        ByteArrayOutputStream body;

        public CachedResponse(Map<String, List<String>> headers, OutputStream body) {
            super();
            this.headers = headers;
            // The cast requires the stream returned by ByteArrayCacheRequest.getBody().
            this.body = (ByteArrayOutputStream) body;
        }

        @Override
        public InputStream getBody() {
            // Each call copies the bytes written so far into a new stream, so repeated reads each
            // start from the beginning.
            return new ByteArrayInputStream(body.toByteArray());
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

    }


    public static class ByteArrayCacheRequest extends CacheRequest {
        final ByteArrayOutputStream body;
        Map<URI, CacheResponse> cache;
        URI uri;

        public ByteArrayCacheRequest() {
            body = new ByteArrayOutputStream();
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void abort() {
            if (cache != null) {
                cache.remove(uri);
            }
        }
    }
}
