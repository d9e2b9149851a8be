package com.dorlelor.adsdk.model;

/**
 * Posted to the click WebView by performClick: starts following the click url there.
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
