package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd. No network: loadAd
 * answers on the main thread, and show reports the ad as displayed.
 */
public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean adLoaded;

    /**
     * Both arguments are ignored here; the real InterstitialAd requests ads for this placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adLoaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * A loaded ad is shown once; false if none is loaded.
     */
    public boolean show() {
        if (!adLoaded) {
            return false;
        }
        adLoaded = false;
        if (adListener != null) {
            // No onInterstitialDismissed ever follows here; the real ad reports it when the user
            // closes it.
            adListener.onInterstitialDisplayed(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adLoaded = false;
        adListener = null;
    }
}
