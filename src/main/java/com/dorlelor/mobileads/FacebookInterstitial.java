/*
 * Wraps a Facebook Audience Network interstitial behind InterstitialAdapter. loadInterstitial
 * checks the placement id and starts an InterstitialAd load with this object as its listener. The
 * SDK's load, error, display, dismissal and click callbacks are relayed to the stored
 * InterstitialListener. The host should check isAdReady or wait for onAdLoaded before calling
 * showInterstitial, because showing an ad that has not loaded is reported as an error instead.
 * destroy releases the SDK ad and clears the listener, which silences every later callback.
 */
package com.dorlelor.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorlelor.adsdk.adapter.InterstitialAdapter;

import java.util.Map;

public class FacebookInterstitial extends InterstitialAdapter implements InterstitialAdListener {
    private InterstitialListener mCustomListener;
    private InterstitialAd mInterstitialAd;
    private static final String PLACEMENT_ID_KEY = "placement_id";

    @Override
    protected void loadInterstitial(final Context context, final Map<String, String> serverExtras,
                                    final InterstitialListener customEventInterstitialListener) {
        // Kept first so the invalid-configuration branch below can call onAdError.
        mCustomListener = customEventInterstitialListener;

        if (extrasAreValid(serverExtras)) {
            Log.d("PingStart", "serverExtras is available");
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            mInterstitialAd = new InterstitialAd(context, placementId);
            mCustomListener=customEventInterstitialListener;
            mInterstitialAd.setAdListener(this);
            mInterstitialAd.loadAd();
        } else {
            Log.d("PingStart", "serverExtras is unavailable");
            // This path creates no InterstitialAd, so on a first load isAdReady keeps returning
            // false.
            mCustomListener.onAdError("Native Network or Custom Event adapter was configured incorrectly.");
        }
    }

    @Override
    protected void showInterstitial() {
        // Both checks are needed: the ad is null before any valid load and not yet loaded while
        // the request is in flight.
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.show();
        } else {
            if (mCustomListener != null) {
                Log.d("PingStart", "Tried to show a Facebook interstitial ad before it finished loading. Please try again.");
                // Reuses the SDK error callback, so the host sees the same onAdError path as a
                // failed load, carrying INTERNAL_ERROR's message.
                onError(mInterstitialAd, AdError.INTERNAL_ERROR);
            } else {
                Log.d("PingStart", "Interstitial listener not instantiated. Please load interstitial again.");
            }
        }
    }

    @Override
    protected boolean isAdReady() {
        // Returns false before the first valid load; after that it reflects the SDK's own loaded
        // flag.
        if (mInterstitialAd != null) {
            Log.d("PingStart", "FacebookInterstitial  isAdReady ");
            return  mInterstitialAd.isAdLoaded();
        }

        return false;
    }

    @Override
    protected void destroy() {
        if (mInterstitialAd != null) {
            Log.d("PingStart", "  FacebookInterstitial has destroyed");
            mInterstitialAd.destroy();
            // The listener is cleared only when an ad exists, so callbacks arriving after destroy
            // are ignored.
            mCustomListener = null;
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad facebookAd) {
        if (mCustomListener != null) {
            Log.d("PingStart", "Showing Facebook interstitial ad.");
            mCustomListener.onAdShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad facebookAd) {
        if (mCustomListener != null) {
            Log.d("PingStart", "Facebook interstitial ad dismissed.");
            mCustomListener.onAdClosed();
        }
    }

    @Override
    public void onError(Ad facebookAd, AdError adError) {
        if (mCustomListener != null) {
            Log.d("PingStart", "Facebook interstitial ad failed to load.");
            mCustomListener.onAdError(adError.getErrorMessage());
        }
    }

    @Override
    public void onAdLoaded(Ad facebookAd) {
        if (mCustomListener != null) {
            Log.d("PingStart", "Facebook interstitial ad loaded successfully.");
            mCustomListener.onAdLoaded();
        }
    }

    @Override
    public void onAdClicked(Ad facebookAd) {
        if (mCustomListener != null) {
            Log.d("PingStart", "Facebook interstitial ad clicked.");
            mCustomListener.onAdClicked();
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
