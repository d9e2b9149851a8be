/*
 * Declares what each native ad network implements. NativeAdLoader calls loadNative with the params
 * configured for the class name and itself as listener, forwards registerNativeView from
 * registerView, and calls destroy before moving on. The network reports back through
 * NativeListener.
 */
package com.dorlelor.adsdk.adapter;

import android.content.Context;
import android.view.View;

import com.dorlelor.adsdk.model.BaseNativeAd;

import java.util.Map;

public abstract class NativeAdapter {
    protected abstract void loadNative(Context context, Map<String, String> localExtras, NativeListener nativeListener);

    protected abstract void registerNativeView(View view);

    protected abstract void unregisterNativeView();

    protected abstract void reLoad();

    protected abstract void destroy();

    public interface NativeListener{
        public void onAdClicked();
        public void onAdLoaded(BaseNativeAd baseNativeAd);
        public void onAdError(String error);
    }
}
