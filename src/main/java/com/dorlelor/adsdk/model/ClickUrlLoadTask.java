/*
 * Runnable that holds the ad; run reads clickWebView and mClickUrl straight from NativeAd's
 * package-private fields, so it must run on the thread that owns that WebView.
 */
package com.dorlelor.adsdk.model;

/**
 * Posted to the click WebView by performClick: starts following the click url there, also when
 * the store has already been opened by package name, so its redirects are counted.
 */
final class ClickUrlLoadTask implements Runnable {
    private NativeAd ad;

    ClickUrlLoadTask(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    @Override
    public final void run() {
        ad.clickWebView.loadUrl(ad.mClickUrl);
    }
}
