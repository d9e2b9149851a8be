package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.Ad: the common type of the ads handed
 * to listeners. No network; see NativeAd.
 */
public interface Ad {
    void loadAd();

    void destroy();
}
