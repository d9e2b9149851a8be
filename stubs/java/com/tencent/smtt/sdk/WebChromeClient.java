package com.tencent.smtt.sdk;

/**
 * Stand-in for Tencent X5's com.tencent.smtt.sdk.WebChromeClient. The stand-in WebView calls it
 * from the system web view's chrome client.
 */
public class WebChromeClient {

    /** Called as a page loads, with 0..100; a subclass shows the progress. */
    public void onProgressChanged(WebView view, int newProgress) {
    }
}
