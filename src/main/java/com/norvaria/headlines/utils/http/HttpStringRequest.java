package com.norvaria.headlines.utils.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * A string request whose body is read as UTF-8 when the answer names no charset (Volley's
 * StringRequest falls back to ISO-8859-1, which breaks non-Latin titles). The answer is cached by
 * its HTTP headers, so hasCacheEntry can tell whether a URL was loaded before.
 */
public class HttpStringRequest extends StringRequest {

    public HttpStringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
