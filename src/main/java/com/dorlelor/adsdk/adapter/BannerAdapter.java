/*
 * Declares what a banner ad network implements: load with a context and string extras, report the
 * loaded view, an error or a click through BannerListener, and destroy.
 */
package com.dorlelor.adsdk.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class BannerAdapter {

    protected abstract void loadBanner(Context context, Map<String, String> localExtras,
                                       BannerListener bannerListener);

    protected abstract void destroy();

    public interface BannerListener{
        public void onAdLoaded(View endCardView);
        public void onAdError(String errorMessage);
        public void onAdClicked();
    }
}
