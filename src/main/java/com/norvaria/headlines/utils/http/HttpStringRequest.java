/*
 * Overrides only the response parsing of Volley's StringRequest: the body bytes become a String in
 * the response's charset, or UTF-8 when the headers name none, and are returned with the cache
 * entry Volley derives from the headers.
 */
package com.norvaria.headlines.utils.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * A StringRequest for the app's JSON servers. Their answers are UTF-8, so the body is read as
 * UTF-8 when the response names no charset (Volley would take ISO-8859-1).
 */
public class HttpStringRequest extends StringRequest {

    public HttpStringRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // parseCharset returns the charset from Content-Type, or the given default when there
            // is none.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform's default charset.
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }
}
