/*
 * A RecyclerView that is told its item count from outside and uses it for two things. A change in
 * the count brings position 0 into view, and a zero count switches off all touch handling.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Message list of the lock screen. The layout manager stacks the rows from the bottom, and the
 * newest row, at position 0, is brought into view whenever the count changes.
 */
public class MessageWorkSpaceView extends RecyclerView {
    private int itemCount;

    public MessageWorkSpaceView(Context context) {
        this(context, null);
    }

    public MessageWorkSpaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageWorkSpaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: going from 3 to 4 scrolls, 4 to 4 does not, and 1 to 0 does not scroll but stores
     * 0, which turns touches off. The field starts at 0, so the first non-zero count always
     * scrolls.
     */
    public void setItemCount(int count) {
        if (count != itemCount && count > 0) {
            scrollToPosition(0);
        }
        itemCount = count;
    }

    /**
     * An empty list takes no touches, so a drag that starts over it still moves the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return itemCount > 0 && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With no items the touch is left unconsumed, so it goes back to the parent views.
        return itemCount > 0 && super.onTouchEvent(e);
    }
}
