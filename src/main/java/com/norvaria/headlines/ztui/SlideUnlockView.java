/*
 * Draws one centred line of hint text whose shader is a gradient band shifted across the view on
 * an endless two-second animation. The hint text depends on the unlock mode stored in preferences
 * when the view is constructed. The gradient is built in onSizeChanged. The animator lives from
 * attach to detach and moves shimmerOffset, which onDraw turns into a translation. setProgress and
 * reset, overridden from ProgressView, fade the text by lowering its alpha.
 */
package com.norvaria.headlines.ztui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;

/**
 * "Slide to unlock" hint of the lock screen: a line of text with a light sweeping across it. The
 * progress is how far the slide has gone; the hint fades out as it grows.
 */
public class SlideUnlockView extends ProgressView {
    private Paint textPaint;
    private String text;
    /**
     * Kept within 0–1 by setProgress. 0 draws the text fully opaque.
     */
    private float progress;
    private LinearGradient shimmer;
    private Matrix shimmerMatrix = new Matrix();
    /**
     * Animated from 0 to 1 and back to 0 on each repeat. onDraw maps it to the band's horizontal
     * position.
     */
    private float shimmerOffset;
    private ValueAnimator shimmerAnimator;

    public SlideUnlockView(Context context) {
        this(context, null);
    }

    public SlideUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        // UNLOCK_MODE 0 is the sideways pager with the password page on the left, any other mode
        // slides up.
        int unlockMode = PrefDao.getInstance(LockerApplication.getInstance()).getInt("UNLOCK_MODE");
        text = context.getString(unlockMode == 0 ? R.string.slide_unlock_right : R.string.slide_unlock_up);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The wanted size is the text plus padding, and resolveSize lets the parent's exact or
        // at-most limit override it.
        int width = (int) textPaint.measureText(text) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs before the first onDraw with a real size, so until then shimmer is null and the
        // text is drawn without the band.
        super.onSizeChanged(w, h, oldw, oldh);
        // a bright band a third of the width wide, between two dimmed ends
        shimmer = new LinearGradient(0, 0, w / 3f, 0,
                new int[]{0x99FFFFFF, Color.WHITE, 0x99FFFFFF}, null, Shader.TileMode.CLAMP);
        // The shader is in the paint's local coordinates, so onDraw moves it with a matrix instead
        // of building a new gradient each frame.
        textPaint.setShader(shimmer);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on each attach, because detach cancels the old one and drops it.
        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
        shimmerAnimator.setDuration(2000L);
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.setInterpolator(new LinearInterpolator());
        shimmerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shimmerOffset = (Float) animation.getAnimatedValue();
                // Redraws every frame while the view is attached, even when progress has hidden
                // the text.
                invalidate();
            }
        });
        shimmerAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the endless repeats and the invalidate calls once the view is off the
        // window.
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shimmer != null) {
            // the band runs from just left of the view to its right edge
            shimmerMatrix.setTranslate(-getWidth() / 3f + shimmerOffset * (getWidth() * 4f / 3f), 0);
            shimmer.setLocalMatrix(shimmerMatrix);
        }
        // Progress 0 gives alpha 255, 0.5 gives 127 and 1 gives 0, which hides the text.
        textPaint.setAlpha((int) (255 * (1f - progress)));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Places the baseline so the text's ascent–descent box is centred vertically.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }

    @Override
    public void reset() {
        // Brings the hint back fully opaque.
        progress = 0f;
        invalidate();
    }

    /**
     * Values are kept between 0 (nothing slid) and 1 (fully slid, hint gone).
     */
    @Override
    public void setProgress(float value) {
        // For example, 1.4 becomes 1 and -0.2 becomes 0.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }
}
