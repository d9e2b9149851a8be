package com.dorlelor.adsdk.model;

/**
 * Posted to the click WebView by performClick when the store has already been opened by package
 * name: the click url is still followed, so its redirects are counted and the click reported.
 */
final class ClickUrlRetryTask implements Runnable {
    private NativeAd ad;

    ClickUrlRetryTask(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    @Override
    public final void run() {
        ad.clickWebView.loadUrl(ad.mClickUrl);
    }
}
