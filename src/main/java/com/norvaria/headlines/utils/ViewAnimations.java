/*
 * Builds new 300 ms alpha fades for showing and hiding a view; each call returns a fresh object.
 * The animation does not change the view's visibility, so the caller sets it.
 */
package com.norvaria.headlines.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Short fades for tips that come and go, e.g. the news list's "n recommended" line.
 */
public class ViewAnimations {

    /** Fades a view in over 300 ms. */
    public static Animation showAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        return animation;
    }

    /** Fades a view out over 300 ms. */
    public static Animation hideAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        return animation;
    }
}
