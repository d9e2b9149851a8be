/*
 * Three outcomes of a load reach the app here: success carries the ad, failure only a text reason,
 * and a click carries nothing.
 */
package com.dorlelor.adsdk;

import com.dorlelor.adsdk.model.BaseNativeAd;

/**
 * Results of a NativeAdManager: one loaded ad, the reason the last adapter failed, or a click on
 * the registered view.
 */
public interface AdListener {
    public void onAdLoaded(BaseNativeAd nativeAd);
    public void onAdError(String reason);
    public void onAdClicked();
}
