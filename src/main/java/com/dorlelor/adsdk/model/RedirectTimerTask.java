/*
 * Runs on the java.util.Timer thread when the redirect delay passes without a store link being
 * found. It opens the store page for the ad's package, reports the click, and sets clickInProgress
 * so that later store links are ignored.
 */
package com.dorlelor.adsdk.model;

import java.util.TimerTask;

final class RedirectTimerTask extends TimerTask {
    private NativeAd ad;

    RedirectTimerTask(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    @Override
    public final void run() {
        String url = "market://details?id=" + ad.packageName;
        NativeAd.openLink(ad.context, url);

        if (ad.clickListener != null) {
            ad.clickListener.onClicked();
        }

        ad.clickInProgress = true;
    }
}
