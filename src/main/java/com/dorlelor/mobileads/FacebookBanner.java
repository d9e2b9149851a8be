/*
 * Adapts a Facebook Audience Network banner to the BannerAdapter contract. loadBanner reads the
 * placement id from the server extras, builds a 320x50 AdView and starts loading it. The SDK's
 * AdListener callbacks come back to this object and are passed on to the stored BannerListener.
 * That listener field is the only link between the two sides, so once destroy clears it, later
 * callbacks do nothing.
 */
package com.dorlelor.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.dorlelor.adsdk.adapter.BannerAdapter;

import java.util.Map;

public class FacebookBanner extends BannerAdapter implements AdListener {
    private BannerListener mBannerListener;
    private AdView mAdView;
    private static final String PLACEMENT_ID_KEY = "placement_id";

    /**
     * Clears the listener only when a view was created; once the listener is null, any late SDK
     * callback is dropped by the null checks below.
     */
    @Override
    protected void destroy() {
        if (mAdView != null) {
            Log.d("PingStart", "Facebook Banner destroy ");
            mAdView.destroy();
            mBannerListener = null;
        }
    }

    @Override
    protected void loadBanner(final Context context, final Map<String, String> serverExtras, final BannerListener customEventBannerListener) {
        // Stored before validation so the misconfiguration branch can report through it.
        mBannerListener = customEventBannerListener;

        if (extrasAreValid(serverExtras)) {
            Log.d("PingStart", "serverExtras is available");
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            mAdView = new AdView(context, placementId, AdSize.BANNER_320_50);
            // Registered before loadAd so the load result reaches onError or onAdLoaded on this
            // object.
            mAdView.setAdListener(this);
            mAdView.loadAd();
        } else {
            Log.d("PingStart", "serverExtras is unavailable");
            mBannerListener.onAdError("Native Network or Custom Event adapter was configured incorrectly.");
        }
    }

    @Override
    public void onError(Ad facebookAd, AdError adError) {
        if (mBannerListener != null) {
            Log.d("PingStart", "Facebook banner ad failed to load." + adError.getErrorMessage());
            mBannerListener.onAdError(adError.getErrorMessage());
        }
    }

    @Override
    public void onAdLoaded(Ad facebookAd) {
        if (mBannerListener != null) {
            Log.d("PingStart", "Facebook banner ad loaded successfully.");
            // The host receives the AdView built in loadBanner, not the SDK's Ad argument.
            mBannerListener.onAdLoaded(mAdView);
        }
    }

    @Override
    public void onAdClicked(Ad facebookAd) {
        if (mBannerListener != null) {
            Log.d("PingStart", "Facebook banner ad clicked.");
            mBannerListener.onAdClicked();
        }
    }

    /**
     * A null or zero-length placement id fails the check.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return !TextUtils.isEmpty(placementId);
    }
}
