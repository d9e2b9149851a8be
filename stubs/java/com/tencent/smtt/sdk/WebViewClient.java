package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * Stand-in for Tencent X5's com.tencent.smtt.sdk.WebViewClient. The stand-in WebView calls these
 * from the system web view's client. As in X5, the defaults let the web view load every link
 * itself and answer every request from the network.
 */
public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    /** Called when a page starts loading; a subclass shows its progress. */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /** Called when a page has loaded; a subclass updates its controls. */
    public void onPageFinished(WebView view, String url) {
    }
}
