/*
 * A ViewPager whose touch handling can be turned off through a single flag. With the flag on it
 * behaves exactly like a ViewPager, and with it off both touch hooks return false at once.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the lock-screen workspace whose swiping can be switched off, so that while the password
 * page shows only the vertical slide moves the view.
 */
public class LockerViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public LockerViewPager(Context context) {
        this(context, null);
    }

    public LockerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event; a page scroll already underway is not stopped here.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * With paging off the touches are neither taken nor consumed, so they go on to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here as well keeps a touch that reached the pager from scrolling it.
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
