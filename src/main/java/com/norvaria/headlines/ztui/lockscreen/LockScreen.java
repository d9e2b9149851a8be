/*
 * Abstract FrameLayout that fixes the calls every lock-screen layout must answer. These cover
 * content updates (messages, battery, music, search), screen on and off, wallpaper and blur
 * changes, and moving between the pages and the unlock step. It keeps no state of its own; each
 * concrete layout decides how to show these. Child views added by other code become ordinary
 * FrameLayout children stacked above the layout's own.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.receiver.BatteryHelper;

/**
 * The root view of the lock screen window. LockScreenManager inflates it from
 * AppConstants.lockLayouts, adds it to the window manager and drives it through these calls;
 * the shuffle wallpaper and search views are added on top of it as children.
 */
public abstract class LockScreen extends FrameLayout {

    /**
     * The three constructors mirror FrameLayout's, so a subclass can be created in code or
     * inflated from XML, which uses the two-argument one.
     */
    public LockScreen(Context context) {
        super(context);
    }

    public LockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** adds a message (notification, missed call, news, ad, ...) to the message list. */
    public abstract void addHeadline(HeadlineItem item);

    /** removes the messages with the given id. */
    public abstract void removeNotice(String id, boolean remove);

    public abstract void updateBattery(BatteryHelper.BatteryStatus status);

    public abstract void onScreenOn();

    public abstract void onScreenOff();

    /** shows the wallpaper again after it was changed while locked. */
    public abstract void resetWallpaper();

    /** asks for the password, then opens the given package. */
    public abstract void tryUnlock(String pkgName);

    /** goes back to the message page. */
    public abstract void resumeView();

    /** resets the pages and goes back to the message page (the news page's back, a cancelled password). */
    public abstract void resetView();

    /** leaves the pages for the unlock step, which opens the message package. */
    public abstract void stopView();

    /** the package that the next unlock opens. */
    public abstract void setMsgPkgname(String pkgName);

    /** shows a short message inside the lock screen window. */
    public abstract void showMessage(int resId);

    public abstract void setBackgroundBlurView(boolean blur);

    public abstract void hideSearchView();

    public abstract void onSearchUpdate();

    public abstract String getSearchTitle();

    public abstract void updateMusic(String track, String artist, boolean playing);

    public abstract void updatePlayState(boolean playing);

    /** the number of unread messages, shown as a badge. */
    public abstract void setWallpaperIndex(int count);

    public abstract void stopAnimation();
}
