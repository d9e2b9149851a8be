/*
 * A WebView subclass whose only change is starting GONE; like any WebView it must be created on
 * the UI thread.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * Hidden WebView in which NativeAd follows a click url through its redirects. It is never added
 * to a window.
 */
public class ClickWebView extends WebView {

    public ClickWebView(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
