/*
 * Wraps the X5 WebView: JavaScript is enabled at construction, plain-named page actions forward to
 * the web view's navigation calls, and public super* methods call the X5 super_ entry points.
 * Those entry points run the view's own touch and scroll handling, so code that has taken over
 * these events, such as a client extension, can fall back to the default behaviour through them.
 */
package com.talvivia.android.browserlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/**
 * X5 web view with the browser's page actions (open, history, reload, stop, release) and the
 * super* calls that run the web view's own touch and scroll handling for a client extension.
 */
public class BaseX5WebView extends WebView {

    public BaseX5WebView(Context context, AttributeSet attrs, int defStyle,
            Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) {
        // The javaScriptInterfaces map and the privateBrowsing flag go straight to the X5
        // constructor.
        super(context, attrs, defStyle, javaScriptInterfaces, privateBrowsing);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * An empty url leaves the current page.
     */
    public void openUrl(String url) {
        // Null is treated like empty, so both skip loadUrl.
        if (url != null && url.length() > 0) {
            loadUrl(url);
        }
    }

    public boolean hasBackHistory() {
        return canGoBack();
    }

    public void goBackHistory() {
        goBack();
    }

    public boolean hasForwardHistory() {
        return canGoForward();
    }

    public void goForwardHistory() {
        goForward();
    }

    public void reloadPage() {
        reload();
    }

    public void stopPageLoading() {
        stopLoading();
    }

    /**
     * Stops the page and frees the web view; it cannot be used afterwards.
     */
    public void releaseWebView() {
        // Loading is stopped before destroy, and no other method of this view may be called after
        // it.
        stopLoading();
        destroy();
    }

    /**
     * Each super* method passes its arguments in the same order to the X5 super_ counterpart of
     * the same name and returns its result.
     */
    public boolean superOnTouchEvent(MotionEvent event) {
        return super_onTouchEvent(event);
    }

    public boolean superOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void superComputeScroll() {
        super_computeScroll();
    }

    public void superOnOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void superOnScrollChanged(int l, int t, int oldl, int oldt) {
        super_onScrollChanged(l, t, oldl, oldt);
    }

    public boolean superDispatchTouchEvent(MotionEvent event) {
        return super_dispatchTouchEvent(event);
    }

    public boolean superOnInterceptTouchEvent(MotionEvent event) {
        return super_onInterceptTouchEvent(event);
    }
}
