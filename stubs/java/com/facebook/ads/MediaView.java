package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.MediaView: the view that shows a
 * NativeAd's cover. No network: it only holds the ad and the autoplay setting.
 */
public class MediaView extends RelativeLayout {
    private NativeAd nativeAd;
    private boolean autoplay;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }
}
