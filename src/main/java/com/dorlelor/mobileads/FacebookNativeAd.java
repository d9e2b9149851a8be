/*
 * Wraps an SDK NativeAd as a BaseNativeAd, keeping the original object reachable through
 * getNativeAd.
 */
package com.dorlelor.mobileads;

import com.facebook.ads.NativeAd;
import com.dorlelor.adsdk.model.BaseNativeAd;

public class FacebookNativeAd extends BaseNativeAd {
    private NativeAd mNativeAd;

    public FacebookNativeAd(NativeAd nativeAd) {
        this.mNativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return mNativeAd;
    }
}
