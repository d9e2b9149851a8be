/*
 * Forwards each touch and scroll callback of the X5 client extension, together with the view it
 * came from, to the matching handle method of the NestedX5WebView given at construction. It
 * returns that method's result unchanged. The extension keeps no state of its own, so the web view
 * decides every event.
 */
package com.talvivia.android.browserlibrary;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;

/**
 * Passes the X5 view's touch and scroll calls to the NestedX5WebView's handle methods, so the
 * page takes part in nested scrolling.
 */
public class X5WebViewClientExtension extends ProxyWebViewClientExtension {
    /**
     * Every callback calls this view without a check, so it must not be null.
     */
    private final NestedX5WebView webView;

    public X5WebViewClientExtension(NestedX5WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, View view) {
        // Touch events go to handleNestedTouch, the only handle method not named after its
        // callback.
        return webView.handleNestedTouch(event, view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event, View view) {
        return webView.handleInterceptTouchEvent(event, view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event, View view) {
        return webView.handleDispatchTouchEvent(event, view);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        return webView.handleOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent, view);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        webView.handleScrollChanged(l, t, oldl, oldt, view);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
        webView.handleOverScrolled(scrollX, scrollY, clampedX, clampedY, view);
    }

    @Override
    public void computeScroll(View view) {
        // Called for each frame of the X5 view's scrolling, as View.computeScroll is.
        webView.handleComputeScroll(view);
    }
}
