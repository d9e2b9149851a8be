/*
 * Makes the GridView report the height of all its rows instead of its visible window, so its rows
 * never scroll inside it.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that sits inside a ScrollView: it measures to the full height of all its rows, so
 * the outer ScrollView does the scrolling.
 */
public class ScrollGridView extends GridView {

    public ScrollGridView(Context context) {
        super(context);
    }

    public ScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so the largest size it can carry fits
        // in 30 bits (MAX_VALUE >> 2). With AT_MOST, GridView measures every row and takes the
        // total height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
