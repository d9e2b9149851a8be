/*
 * A lazily created singleton owns the queue. initRequestQueue builds it once from the application
 * instance and a HurlStack whose rewriter passes every URL through rewrite. getRequestQueue and
 * the cache helpers call initRequestQueue first, so callers need no setup step.
 */
package com.norvaria.headlines.utils;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.norvaria.headlines.LockerApplication;

import java.net.URI;

/**
 * The one Volley queue that all of the app's requests go through. When the system property
 * headlines.server is set (e.g. http://127.0.0.1:8080), scheme, host and port of every URL are
 * replaced by it, so the hosts named in the code reach that server instead.
 */
public class RequestQueueHolder {
    private static RequestQueueHolder instance;

    private RequestQueue requestQueue;

    public static synchronized RequestQueueHolder getInstance() {
        if (instance == null) {
            instance = new RequestQueueHolder();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads calling at the same time create only one queue.
     */
    public synchronized void initRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(LockerApplication.getInstance(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return rewrite(originalUrl);
                }
            }));
        }
    }

    public RequestQueue getRequestQueue() {
        initRequestQueue();
        return requestQueue;
    }

    public boolean hasCacheEntry(String url) {
        Cache.Entry entry = getRequestQueue().getCache().get(url);
        // An expired entry counts as absent, even though it is still in the cache.
        return entry != null && !entry.isExpired();
    }

    public void removeCacheEntry(String url) {
        getRequestQueue().getCache().remove(url);
    }

    static String rewrite(String url) {
        // Read on every request, so a change to the property takes effect without rebuilding the
        // queue.
        String server = System.getProperty("headlines.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // URI.create throws IllegalArgumentException for a malformed URL.
        URI uri = URI.create(url);
        String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        // Trailing slashes are stripped from the server because the raw path already starts with
        // one.
        return server.replaceAll("/+$", "") + rest;
    }
}
