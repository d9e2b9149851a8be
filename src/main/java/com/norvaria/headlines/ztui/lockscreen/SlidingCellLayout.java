/*
 * Finds the slide-unlock view once after inflation and, in layouts that have the online-style
 * image, loads the saved online-style picture into it. After that, updateLayout fades the slide
 * view out while messages are listed and back in when the list is empty.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;

/**
 * Main page of the lock screen (the root of the child_slide_* layouts), the page that
 * BaseLockLayout keeps as slidingCellLayout.
 */
public class SlidingCellLayout extends LockScreenLayout {
    /**
     * Found only in onFinishInflate, so updateLayout must not run before inflation has finished.
     */
    private View slideUnlockView;

    public SlidingCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        slideUnlockView = findViewById(R.id.slide_unlock_view);
        // the online-style layouts show the style as its editor saved it
        ImageView onlineStyle = (ImageView) findViewById(R.id.iv_online_style);
        if (onlineStyle != null) {
            // BitmapFactory.decodeFile returns null when the file is missing or unreadable, and
            // the image view is then left with no bitmap.
            onlineStyle.setImageBitmap(BitmapFactory.decodeFile(LockerUtils.getOnlineStylePath(getContext())));
        }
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
