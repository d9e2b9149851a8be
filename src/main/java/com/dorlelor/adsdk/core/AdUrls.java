/*
 * One constant endpoint plus three instance getters that each return a fixed string; the getters
 * are not static, so a caller needs an AdUrls object to read the store hosts or scheme.
 */
package com.dorlelor.adsdk.core;

/**
 * Hosts the SDK talks to or recognises. The mediation config comes from CONFIG_URL; the store
 * hosts and scheme tell NativeAd that a click has reached the store.
 */
public class AdUrls {
    /**
     * Mediation config of a placement; ConfigLoader adds app_key and placement_id.
     */
    public static final String CONFIG_URL = "https://api.adconfig.example/v1/adsdk/config";

    public String getPlayStoreHost() {
        return "play.google.com";
    }

    public String getStoreHost() {
        return "market.android.com";
    }

    public String getStoreScheme() {
        return "market";
    }
}
