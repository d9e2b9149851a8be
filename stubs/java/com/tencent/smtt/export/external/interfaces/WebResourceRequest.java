package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

/**
 * Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.WebResourceRequest: the
 * request a page makes, handed to WebViewClient.shouldInterceptRequest.
 */
public interface WebResourceRequest {
    /**
     * X5's request also gives the method and headers; this stub gives only the URL.
     */
    Uri getUrl();
}
