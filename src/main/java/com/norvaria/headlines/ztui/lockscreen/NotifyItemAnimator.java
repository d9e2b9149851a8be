/*
 * Sets DefaultItemAnimator durations in milliseconds: 200 for add and remove and 300 for move, and
 * turns off change animations.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the notification centre list: rows come in and go out quickly, the rows below
 * close the gap a little slower, and a changed row is redrawn in place.
 */
public class NotifyItemAnimator extends DefaultItemAnimator {

    public NotifyItemAnimator() {
        setAddDuration(200);
        setRemoveDuration(200);
        setMoveDuration(300);
        setSupportsChangeAnimations(false);
    }
}
