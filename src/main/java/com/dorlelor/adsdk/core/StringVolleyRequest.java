/*
 * Subclass of Volley's StringRequest that changes only the caching flag; response decoding and
 * delivery are inherited unchanged.
 */
package com.dorlelor.adsdk.core;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * String request of the SDK. Config and tracking answers change on every call, so they are never
 * taken from the cache.
 */
public class StringVolleyRequest extends StringRequest {

    public StringVolleyRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // Set in the constructor, so every instance already skips the cache before it is ever
        // queued.
        setShouldCache(false);
    }
}
