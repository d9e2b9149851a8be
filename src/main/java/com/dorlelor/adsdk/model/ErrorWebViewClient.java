/*
 * Both callbacks pass the url to NativeAd.handleUrl. Only shouldOverrideUrlLoading uses the
 * boolean result, where true stops the WebView from loading the url itself.
 */
package com.dorlelor.adsdk.model;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the click url while redirects are on. A store url ends the redirect chain, whether it
 * arrives as a redirect or as a page the WebView fails to load (a market: url).
 */
final class ErrorWebViewClient extends WebViewClient {
    private NativeAd ad;

    ErrorWebViewClient(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return ad.handleUrl(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The url checked here is the failing url, not the current page; the result of handleUrl
        // is ignored.
        ad.handleUrl(failingUrl);
    }
}
