package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdListener: load result and click
 * callbacks of an Ad.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
