/*
 * Draws a fixed-length arc and turns it by elapsed time. Each onDraw advances the angle using the
 * uptime clock and, while the view is shown, asks for the next frame. Becoming visible resets the
 * clock, so time spent hidden does not make the arc jump.
 */
package com.norvaria.headlines.ztui.materialdesign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate material spinner: an arc that turns round while the view is shown.
 */
public class ProgressWheel extends View {

    private static final int BAR_COLOR = 0xFF009688;
    /** Degrees the arc turns per second. */
    private static final float SPIN_SPEED = 230f;
    /**
     * The sweep of the arc in degrees; the open quarter makes the turning visible.
     */
    private static final float BAR_LENGTH = 270f;

    private Paint barPaint;
    private RectF circleBounds = new RectF();
    private float angle;
    /**
     * The uptime of the previous frame. It is 0 before the first draw, so that frame adds no turn.
     */
    private long lastTime;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(BAR_COLOR);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 40 dp circle plus padding, for example 120 px at density 3. resolveSize keeps
        // the result within the parent's limits.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float stroke = barPaint.getStrokeWidth();
        // The circle is the largest square inside the padding, centred on the longer side. It is
        // pulled in by the stroke width on every side so the stroke stays inside the view.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        circleBounds.set(left + stroke, top + stroke, left + size - stroke, top + size - stroke);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            lastTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (lastTime != 0) {
            // Example: 16 ms at 230 degrees per second adds 3.68 degrees, and the modulo keeps the
            // angle below 360.
            angle = (angle + SPIN_SPEED * (now - lastTime) / 1000f) % 360f;
        }
        lastTime = now;
        // Subtracting 90 makes an angle of 0 start the arc at the top of the circle.
        canvas.drawArc(circleBounds, angle - 90, BAR_LENGTH, false, barPaint);
        // keeps turning only while it can be seen
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
