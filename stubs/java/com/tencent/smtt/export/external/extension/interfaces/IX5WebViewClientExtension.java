package com.tencent.smtt.export.external.extension.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Tencent X5's IX5WebViewClientExtension: receives the touch and scroll calls of the
 * view that draws the page (the view is passed as the last argument). The stand-in WebView calls
 * these from its system web view; the super_* methods of WebView run the view's own handling.
 */
public interface IX5WebViewClientExtension {
    boolean onTouchEvent(MotionEvent event, View view);

    boolean onInterceptTouchEvent(MotionEvent event, View view);

    boolean dispatchTouchEvent(MotionEvent event, View view);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view);

    void onScrollChanged(int l, int t, int oldl, int oldt, View view);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view);

    void computeScroll(View view);
}
