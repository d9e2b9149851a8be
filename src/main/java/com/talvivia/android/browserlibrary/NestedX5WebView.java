/*
 * Makes an X5 web view act as a nested scrolling child, so that a scrolling parent can take part
 * of each vertical drag. The constructor installs an X5WebViewClientExtension bound to this view,
 * and the nested-scroll interface methods delegate to a NestedScrollingChildHelper that tracks the
 * parent. handleNestedTouch offers each move to the parent before and after the page scrolls. The
 * other handle methods pass straight to the base class's super-prefixed behavior.
 */
package com.talvivia.android.browserlibrary;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public class NestedX5WebView extends BaseX5WebView {

    /**
     * Reused output arrays for the helper; index 1 holds the vertical pixels the parent consumed,
     * or how far this view moved in its window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    /**
     * lastTouchY is the y of the previous event, corrected whenever the view moves; nestedOffsetY
     * adds up those window shifts since ACTION_DOWN and is applied to each event, so the base view
     * sees steady coordinates.
     */
    private int lastTouchY;
    private int nestedOffsetY;

    private NestedScrollingChildHelper childHelper;

    public NestedX5WebView(Context context) {
        this(context, null);
    }

    public NestedX5WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedX5WebView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }

    public NestedX5WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        this(context, attrs, defStyle, null, privateBrowsing);
    }

    public NestedX5WebView(Context context, AttributeSet attrs, int defStyle, Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) {
        super(context, attrs, defStyle, javaScriptInterfaces, privateBrowsing);
        setWebViewClientExtension(new X5WebViewClientExtension(this));

        // The helper must exist before setNestedScrollingEnabled runs, because that override
        // delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean handleNestedTouch(MotionEvent ev, View webView) {
        // Handle motion event to keep the nested x5WebView working together
        boolean returnValue;
        // A copy is adjusted, so the caller's event keeps its own coordinates.
        MotionEvent vtev = MotionEvent.obtain(ev);

        final int action = MotionEventCompat.getActionMasked(vtev);

        // A new gesture starts with no accumulated offset.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // y is read before the offset is applied, so lastTouchY stays in the event's unshifted
        // coordinates.
        final int y = (int) vtev.getY();
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = superOnTouchEvent(vtev);
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, a last y of 500 and a current y
                // of 470 give 30.
                int deltaY = lastTouchY - y;
                // Start with nested pre scrolling
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // For example, with deltaY at 30, the parent taking 20 and the view shifted 20
                    // up (offset -20), deltaY becomes 10, lastTouchY becomes y + 20, and
                    // nestedOffsetY drops by 20.
                    deltaY -= scrollConsumed[1];
                    lastTouchY = y - scrollOffset[1];
                    vtev.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Perform the scroll
                returnValue = superOnTouchEvent(vtev);
                // Dispatch the remaining scrolling delta to the nested scrolling parent
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    // Adjust the touch position on the nested delta scroll offset
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both end the nested scroll, so the parent stops tracking this
                // gesture.
                returnValue = superOnTouchEvent(vtev);
                // End the nested scrolling
                stopNestedScroll();
                break;
            default:
                // Other actions, such as a second pointer going down, are not passed to the base
                // view and report false.
                returnValue = false;
                break;
        }
        return returnValue;
    }

    // Callbacks forwarded from the web view client extension
    public boolean handleOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                      int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View webView) {
        // Uses the base view's own over-scroll behavior; here and in the handlers below, the
        // webView argument is not used.
        return superOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void handleComputeScroll(View webView) {
        superComputeScroll();
    }

    public void handleOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View webView) {
        superOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void handleScrollChanged(int l, int t, int oldl, int oldt, View webView) {
        superOnScrollChanged(l, t, oldl, oldt);
    }

    public boolean handleDispatchTouchEvent(MotionEvent ev, View webView) {
        return superDispatchTouchEvent(ev);
    }

    public boolean handleInterceptTouchEvent(MotionEvent ev, View webView) {
        return superOnInterceptTouchEvent(ev);
    }

}
