/*
 * A switch that draws its own track and thumb from one float, thumbPosition. setChecked moves that
 * float to 0 or 1, either at once or through a short ValueAnimator, and both parts blend their
 * colours by it. The listener is kept here as well as in CompoundButton, so it can be detached and
 * reattached around a silent state change. A tap reaches setChecked through CompoundButton's
 * toggle and so takes the animated path.
 */
package com.norvaria.headlines.ztui.materialdesign;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A material on/off switch: a rounded track with a round thumb. A tap toggles it and tells the
 * OnCheckedChangeListener, as a CompoundButton does.
 */
public class SwitchButton extends CompoundButton {

    private static final int TRACK_ON = 0xFF80CBC4;
    private static final int TRACK_OFF = 0xFFBDBDBD;
    private static final int THUMB_ON = 0xFF009688;
    private static final int THUMB_OFF = 0xFFF1F1F1;
    private static final long ANIMATION_DURATION = 200;

    private Paint paint;
    private RectF track;
    private ValueAnimator animator;
    /**
     * A copy of the listener given to setOnCheckedChangeListener, used to put it back after a
     * silent setChecked.
     */
    private OnCheckedChangeListener listener;

    /** Thumb position: 0 at the off end, 1 at the on end. */
    private float thumbPosition;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        track = new RectF();
        setClickable(true);
        // Set after the fields so that the thumb starts at the end matching the state
        // CompoundButton already holds.
        thumbPosition = isChecked() ? 1 : 0;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Changes the state with the thumb sliding over, and tells the listener.
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * With animate true the thumb slides over and the listener is told, as for a tap. With animate
     * false the switch jumps to the state without telling the listener: callers use it to show a
     * state they have already stored (restoring a saved value, undoing a refused change).
     */
    public void setChecked(boolean checked, boolean animate) {
        if (animate) {
            super.setChecked(checked);
        } else {
            // With no listener registered, CompoundButton has no one to notify; the listener is
            // restored right after.
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(listener);
        }
        // The CompoundButton constructor calls setChecked before this class has set its fields.
        if (paint == null) {
            return;
        }
        if (animator != null) {
            // A running slide is stopped so that two animators never write thumbPosition at once.
            // A new slide starts from wherever the old one left the thumb.
            animator.cancel();
        }
        float target = checked ? 1 : 0;
        // There is no animation when the thumb is already at the target, for example when checking
        // a switch that is already on.
        if (animate && thumbPosition != target) {
            animator = ValueAnimator.ofFloat(thumbPosition, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumbPosition = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            thumbPosition = target;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The wanted size is 48 × 28 dp plus padding, for example 144 × 84 px at density 3.
        int width = resolveSize((int) (48 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the content height. It serves as the track's corner radius and as the base for the
        // thumb's radius.
        float radius = height / 2;

        // track: a slimmer rounded bar behind the thumb
        float trackInset = height / 5;
        track.set(left + trackInset, top + trackInset, left + width - trackInset, top + height - trackInset);
        paint.setColor(blend(TRACK_OFF, TRACK_ON, thumbPosition));
        canvas.drawRoundRect(track, radius, radius, paint);

        // The thumb's centre moves from radius at 0 to width minus radius at 1, for example from
        // 42 to 102 when the width is 144 and the height is 84.
        float cx = left + radius + (width - 2 * radius) * thumbPosition;
        paint.setColor(blend(THUMB_OFF, THUMB_ON, thumbPosition));
        canvas.drawCircle(cx, top + radius, radius * 0.9f, paint);
    }

    /**
     * Each channel is masked to 0–255, moved linearly towards the target and truncated. Example:
     * the track's red channel goes from 189 (0xBD) towards 128 (0x80), and at 0.5 gives 189 − 30.5
     * = 158.
     */
    private static int blend(int from, int to, float fraction) {
        int a = (int) (((from >>> 24) & 0xFF) + ((((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * fraction));
        int r = (int) (((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * fraction));
        int g = (int) (((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * fraction));
        int b = (int) ((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * fraction));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
