package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd. No network: loadAd answers
 * on the main thread with an ad whose fields are made from the placement id, and a click on the
 * registered view reports onAdClicked.
 */
public class NativeAd implements Ad {
    private static final String IMAGE_HOST = "https://api.adconfig.example/fan/";

    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Like the real SDK, the result arrives later on the main thread, never inside this call.
     */
    @Override
    public void loadAd() {
        // This always ends in onAdLoaded; the real NativeAd calls onError when it gets no ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterView();
        loaded = false;
        adListener = null;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        // Only clicks are wired here; the real SDK also tracks impressions of the registered view
        // and reports them.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public String getAdTitle() {
        return loaded ? "Sponsored " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install Now" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(IMAGE_HOST + placementId + "/icon.png") : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image(IMAGE_HOST + placementId + "/cover.png") : null;
    }

    /**
     * An image of the ad, known by its URL.
     */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
