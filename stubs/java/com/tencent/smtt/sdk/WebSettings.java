package com.tencent.smtt.sdk;

/**
 * Stand-in for Tencent X5's com.tencent.smtt.sdk.WebSettings; hands on to the system web view's
 * android.webkit.WebSettings.
 */
public class WebSettings {
    /**
     * Only JavaScript can be set through this stub; X5's WebSettings offers the full set of web
     * view settings.
     */
    private final android.webkit.WebSettings settings;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }
}
