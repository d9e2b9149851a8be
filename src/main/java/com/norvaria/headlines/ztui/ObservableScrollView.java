/*
 * Forwards the ScrollView's scroll-position changes and raw touch events to a single optional
 * listener. Scrolling behaviour is unchanged: each callback runs after or before the normal
 * handling, and the listener may be null.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener of each scroll and each touch, so a screen can move its
 * header and buttons along (AboutActivity).
 */
public class ObservableScrollView extends ScrollView {

    /**
     * onScrollChanged gives the new and previous offsets, and onScrollTouchEvent gives each touch
     * event.
     */
    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

        void onScrollTouchEvent(MotionEvent event);
    }

    /**
     * Only one listener is held. Setting another replaces it, and null turns the callbacks off.
     */
    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The offsets reported are those the super call has just applied.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every touch, including ones that end up not scrolling, before the
        // ScrollView handles it. The ScrollView's return value is passed back unchanged.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
