/*
 * The image is clipped to the largest circle centred in the view, with the clip path rebuilt on
 * every size change and applied around the normal ImageView drawing. A scale pulse starts when the
 * view is attached to a window and is cancelled on detach or by stopAnimation, so it runs only
 * while the view is on screen.
 */
package com.norvaria.headlines.ztui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round icon (the lock screen's search button) that pulses gently while it is shown, to invite
 * a tap. stopAnimation ends the pulse and leaves it at its normal size.
 */
public class CircleImageView extends ImageView {

    private Path clipPath = new Path();
    private ObjectAnimator pulse;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The radius is half the shorter side: 120x80 gives a circle of radius 40 at (60, 40).
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the clip from reaching anything drawn after this view.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops a second animator on re-attach; after stopAnimation the next attach
        // starts a new pulse.
        if (pulse == null) {
            // Scales from 1 to 1.1 and back: REVERSE with INFINITE repeat gives an 800 ms grow
            // then an 800 ms shrink, until cancelled.
            pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f));
            pulse.setDuration(800);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so the endless animator does not keep driving a detached
        // view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void stopAnimation() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Reset because cancel leaves the scale wherever the pulse happened to stop.
        setScaleX(1f);
        setScaleY(1f);
    }
}
