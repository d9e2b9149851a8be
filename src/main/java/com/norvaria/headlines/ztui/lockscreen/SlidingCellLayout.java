package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norvaria.headlines.R;

/**
 * Main page of the lock screen (the root of the child_slide_* layouts), the page that
 * BaseLockLayout keeps as slidingCellLayout.
 */
public class SlidingCellLayout extends LockScreenLayout {
    private View slideUnlockView;

    public SlidingCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        slideUnlockView = findViewById(R.id.slide_unlock_view);
    }

    /**
     * While messages are listed the slide hint is dimmed so the rows stand out; once the list is
     * empty it comes back to full opacity.
     */
    @Override
    void updateLayout(boolean hasMessage) {
        if (hasMessage) {
            fadeOut(slideUnlockView);
        } else {
            fadeIn(slideUnlockView);
        }
    }
}
