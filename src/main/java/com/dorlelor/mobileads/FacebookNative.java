/*
 * Bridges a Facebook Audience Network native ad to NativeAdapter. loadNative saves the context and
 * placement id, and loadFacebookNative builds a NativeAd with this object as its listener and
 * loads it. On success, the SDK ad's text and image URLs are copied into a FacebookNativeAd, which
 * is handed to the NativeListener. The host then attaches its view through registerNativeView, can
 * detach it with unregisterNativeView, and can ask for a fresh ad with reLoad, which reuses the
 * saved context and placement.
 */
package com.dorlelor.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dorlelor.adsdk.adapter.NativeAdapter;

import java.util.Map;

public class FacebookNative extends NativeAdapter implements AdListener {
    private Context mContext;
    private NativeListener mNativeListener;
    private NativeAd mNativeAd;
    private String mPlacementId;
    private static final String PLACEMENT_ID_KEY = "placement_id";

    @Override
    protected void loadNative(Context context, final Map<String, String> serverExtras, final NativeListener nativeListener) {
        // Context and placement are kept because reLoad later calls loadFacebookNative again with
        // them.
        this.mNativeListener = nativeListener;
        this.mContext = context;

        if (extrasAreValid(serverExtras)) {
            mPlacementId = serverExtras.get(PLACEMENT_ID_KEY);
            loadFacebookNative();
        } else {
            this.mNativeListener.onAdError("Native Network or Custom Event adapter was configured incorrectly.");
        }
    }

    private void loadFacebookNative() {
        // Replaces mNativeAd on each call, so view registration, reLoad and destroy act on the
        // newest request.
        mNativeAd = new NativeAd(mContext, mPlacementId);
        mNativeAd.setAdListener(this);
        mNativeAd.loadAd();
    }

    @Override
    protected void registerNativeView(View view) {
        if (mNativeAd != null) {
            mNativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    protected void unregisterNativeView() {
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
        }
    }

    @Override
    protected void reLoad() {
        // Does nothing until loadNative has created an ad; otherwise the old ad is destroyed
        // before its replacement starts loading.
        if (mNativeAd != null) {
            mNativeAd.destroy();
            loadFacebookNative();
        }
    }

    @Override
    protected void destroy() {
        if (mNativeAd != null){
            mNativeAd.destroy();
            // Once the listener is null, error and click callbacks are ignored.
            mNativeListener = null;
        }
    }

    @Override
    public void onError(Ad facebookAd, AdError error) {
        if (mNativeListener != null) {
            mNativeListener.onAdError(error.getErrorMessage());
        }
    }

    @Override
    public void onAdLoaded(Ad facebookAd) {
        Log.d("PingStart", "Facebook native ad load successfully.");
        // The wrapper keeps the SDK ad so the host can reach it later; it is built even when the
        // listener has been cleared.
        FacebookNativeAd nativeAd=new FacebookNativeAd(mNativeAd);
        nativeAd.setTitle(mNativeAd.getAdTitle());
        nativeAd.setDescription(mNativeAd.getAdBody());
        nativeAd.setIconUrl(mNativeAd.getAdIcon().getUrl());
        nativeAd.setCoverImageUrl(mNativeAd.getAdCoverImage().getUrl());
        nativeAd.setCallToAction(mNativeAd.getAdCallToAction());
        // Fixed label naming the network this ad came from.
        nativeAd.setNetworkName("facebook");
        if (mNativeListener != null) {
            mNativeListener.onAdLoaded(nativeAd);
        }

    }

    @Override
    public void onAdClicked(Ad facebookAd) {
        if (mNativeListener != null) {
            mNativeListener.onAdClicked();
        }
    }

    /**
     * A null or zero-length placement id is rejected.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return !TextUtils.isEmpty(placementId);
    }

}
