/*
 * A ViewPager with only the two standard constructors and no behaviour of its own; the
 * AttributeSet constructor lets it be used in XML layouts.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the wallpaper categories, driven by a TabLayout.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
