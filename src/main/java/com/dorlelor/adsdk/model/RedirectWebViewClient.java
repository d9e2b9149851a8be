/*
 * Routes urls the same way as ErrorWebViewClient but has no error hook, so a url that fails to
 * load is never passed to handleUrl.
 */
package com.dorlelor.adsdk.model;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the click url while redirects are off. The store is already open, so reaching a store
 * url only reports the click and stops the WebView there.
 */
final class RedirectWebViewClient extends WebViewClient {
    private NativeAd ad;

    RedirectWebViewClient(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return ad.handleUrl(url);
    }
}
