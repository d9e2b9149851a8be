/*
 * Adds a plain view, the height of the system status bar, to the top of an activity's decor view.
 * The view shows behind a translucent status bar, so a drawable can colour the bar's area. Whether
 * the bar is translucent is read once, when the manager is made. setStatusBarTintEnabled acts only
 * when it was, and setTintDrawable sets what the view shows.
 */
package com.norvaria.headlines.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Draws a tint behind a translucent status bar (KitKat): a view of the status bar's height at
 * the top of the window's decor view. The window must already have FLAG_TRANSLUCENT_STATUS;
 * without it the tint stays hidden, since the system draws the bar itself.
 */
public class TintManager {

    /**
     * Added to the decor view in the constructor, never removed, and GONE until it is enabled.
     */
    private final View statusBarTintView;
    private final boolean statusBarAvailable;

    public TintManager(Activity activity) {
        Window window = activity.getWindow();
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        // Read only here, so the window must have the flag before the manager is created.
        statusBarAvailable = (window.getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;

        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier answers 0 when the dimension is not found, which gives a tint of height 0.
        int statusBarHeight = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        // The decor view is a FrameLayout, so top gravity pins the tint under the bar.
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setVisibility(View.GONE);
        decorView.addView(statusBarTintView);
    }

    /**
     * Shows or hides the tint. It shows only while the status bar is translucent.
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        if (statusBarAvailable) {
            statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setTintDrawable(Drawable drawable) {
        ViewUtils.setBackgroundCompat(statusBarTintView, drawable);
    }
}
