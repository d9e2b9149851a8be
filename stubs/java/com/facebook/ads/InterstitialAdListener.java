package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAdListener: adds the
 * shown and dismissed callbacks of an InterstitialAd.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
