/*
 * Each indicator draws one white circle, outline only while empty and filled once setmHasPut(true)
 * is called, and redraws only when that state changes. Its size is fixed at 14 dp in the
 * constructor, both as LinearLayout params and as the measured size, and animateInput adds a short
 * scale pop.
 */
package com.norvaria.headlines.ztui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One indicator of the passcode row: an empty ring, filled once its digit is entered.
 */
public class DigitView extends View {

    private final Paint paint = new Paint();
    private boolean mHasPut;
    /**
     * Side of the ring in pixels, computed once from the density.
     */
    private final int size;

    public DigitView(Context context) {
        this(context, null);
    }

    public DigitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (14 * density);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        // The 1.5 dp stroke width is also subtracted from the radius in onDraw.
        paint.setStrokeWidth(1.5f * density);
        // 14 dp rings, 8 dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = params.rightMargin = (int) (4 * density);
        // LinearLayout params set here are replaced if a parent adds the view with params of its
        // own.
        setLayoutParams(params);
    }

    /** Filled when true, an empty ring when false. */
    public void setmHasPut(boolean hasPut) {
        if (mHasPut != hasPut) {
            mHasPut = hasPut;
            invalidate();
        }
    }

    /** A short pop of the indicator that was just filled. */
    public void animateInput() {
        // Grows to 1.4 and back to 1 in 200 ms; each call makes a new animator, so quick input can
        // start overlapping pops on the same view.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.4f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.4f, 1f));
        animator.setDuration(200);
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 14 dp unless the parent's spec is exact or smaller; an AT_MOST of 10
        // px gives 10.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the circle's edge, so subtracting its full width keeps the ring
        // inside the view: at density 3, 42 px with a 4.5 px stroke gives radius 16.5.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        // FILL_AND_STROKE reaches the same outer edge as the empty ring, so both states have the
        // same size.
        paint.setStyle(mHasPut ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
