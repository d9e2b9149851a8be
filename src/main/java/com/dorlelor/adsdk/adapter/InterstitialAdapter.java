/*
 * Declares what an interstitial ad network implements: load, report readiness, show and destroy,
 * with InterstitialListener carrying the load, error, show, close and click events.
 */
package com.dorlelor.adsdk.adapter;

import android.content.Context;

import java.util.Map;

public abstract class InterstitialAdapter {

    protected abstract void loadInterstitial(Context context, Map<String, String> localExtras, InterstitialListener interstitialListener);

    protected abstract boolean isAdReady();

    protected abstract void showInterstitial();

    protected abstract void destroy();

    public interface InterstitialListener{
        public void onAdLoaded();
        public void onAdError(String errorMessage);
        public void onAdShown();
        public void onAdClosed();
        public void onAdClicked();
    }
}
