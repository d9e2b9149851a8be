package com.dorlelor.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue. When the system property headlines.server is set (e.g.
 * http://127.0.0.1:PORT), scheme, host and port of each URL are replaced by it.
 */
public class RequestQueueHolder {
    private static RequestQueueHolder instance;

    private final RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty("headlines.server");
                int hostStart = originalUrl.indexOf("://");
                if (TextUtils.isEmpty(server) || hostStart < 0) {
                    return originalUrl;
                }
                int pathStart = originalUrl.indexOf('/', hostStart + 3);
                return pathStart < 0 ? server : server + originalUrl.substring(pathStart);
            }
        }));
    }

    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addRequest(Request<T> request) {
        requestQueue.add(request);
    }
}
