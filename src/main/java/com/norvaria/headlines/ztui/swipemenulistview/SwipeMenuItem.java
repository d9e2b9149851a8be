/*
 * Describes one menu button, which SwipeMenuLayout turns into a frame with this background and a
 * centred icon, sized to this width.
 */
package com.norvaria.headlines.ztui.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its background, width in px and icon.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        // Resolves the resource at once through the stored context.
        this.icon = context.getResources().getDrawable(resId);
    }

    public void setWidth(int width) {
        // A width of zero, the default, gives a button that takes no space and adds nothing to the
        // menu width.
        this.width = width;
    }

    Drawable getBackground() {
        return background;
    }

    Drawable getIcon() {
        return icon;
    }

    int getWidth() {
        return width;
    }
}
