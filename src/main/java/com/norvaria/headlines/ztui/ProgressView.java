/*
 * Abstract base for views that show progress: each constructor chains to the three-argument one,
 * with null attributes and a default style of 0, and subclasses define reset and setProgress.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 进度
 */
public abstract class ProgressView extends View {
    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void reset();
    public abstract void setProgress(float value);
}
