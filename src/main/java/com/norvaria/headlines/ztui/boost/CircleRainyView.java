/*
 * Draws short bursts of falling rain lines clipped to a circle. While running, an infinitely
 * repeating 300 ms animator moves three drops down by an offset from 0 to twice the view height,
 * and it regenerates their positions on each repeat. On every size change, a mask bitmap with a
 * transparent circular hole is rebuilt and drawn over the drops, so only the drops inside the
 * circle show. startRain and stopRain toggle the running flag that onDraw checks, and nothing is
 * drawn while it is off.
 */
package com.norvaria.headlines.ztui.boost;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CircleRainyView extends View {

	/**
	 * 雨滴的个数
	 */
	private final int dropCount = 3;

	/**
	 * 雨滴的最小长度
	 */
	private final int minLength = 50;

	/**
	 * 雨滴长度的随机浮动范围
	 */
	private final int lengthRange = 50;

	/**
	 * Set and cleared only inside the synchronized start and stop methods; onDraw draws only while
	 * it is set.
	 */
	private boolean running = false;

	private final Random random = new Random();

	private List<Drop> drops = new ArrayList<Drop>();

	private ValueAnimator animator;

	/**
	 * Current downward shift in pixels applied to every drop, updated on each animator frame.
	 */
	private int offsetY;

    private Paint paint;

    /**
     * Size captured in onSizeChanged so that drops can be regenerated on each repeat.
     */
    private int viewWidth;

    private int viewHeight;

    private Bitmap maskBitmap;

	public CircleRainyView(Context context) {
		this(context, null);
	}

	public CircleRainyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleRainyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.common_eightyseven_percent_white));
        paint.setAntiAlias(true);
    }

	public synchronized void startRain() {
		if (!running) {
			running = true;
			// The end value comes from the height at start time; twice the height lets a drop
			// starting just under one height above the top still end below the bottom.
			animator = ValueAnimator.ofInt(0, getHeight() * 2);
			animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // Each repeat scatters new drops, so every 300 ms cycle shows a fresh set.
                    generateDrops(viewWidth, viewHeight);
                }
            });
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        // The value is parsed from its string form; if that fails, the error is
                        // logged and the previous offset stays.
                        offsetY = Integer.parseInt(valueAnimator.getAnimatedValue().toString());
                    }catch (Exception ex) {
                        Logger.error("View", ex.getMessage());
                    }
					postInvalidate();
				}
			});
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.start();
		}
	}

	public synchronized void stopRain() {
		if (running) {
			running = false;
			if (animator != null) {
				// Removing the update listeners first keeps the cancelled animator from changing
				// the offset or posting further redraws.
				animator.removeAllUpdateListeners();
				animator.cancel();
			}
		}
	}

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        /**
         * 获取一个圆形的bitmap，后序用来遮盖雨滴动画
         */
        maskBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        // The mask starts filled with the dialog background colour and then has its circle cut
        // out.
        maskBitmap.eraseColor(getResources().getColor(R.color.dialog_clear_mobile_bg));
        // The width is used as the side of the square mask.
        maskBitmap = applyCircleMask(maskBitmap, this.getWidth(), PorterDuff.Mode.SRC_OUT);

        // Drops are regenerated here because their ranges depend on the new size, and the size is
        // stored for later repeats.
        generateDrops(w, h);

        viewWidth = w;
        viewHeight = h;
    }

    /**
	 * 控制雨滴开始时候的位置
	 * @param w view宽度
	 * @param h view高度
     */
	private void generateDrops(int w, int h) {
		drops.clear();
		for (int i = 0; i < dropCount; i ++) {
			// x falls in [0, w), y in (-h, 0] so that drops start at or above the top, and length
			// in 50 to 99; a 200 px tall view gives y between -199 and 0.
			Drop drop = new Drop(random.nextInt(w), -random.nextInt(h), random.nextInt(lengthRange) + minLength);
			drops.add(drop);
		}
	}

	public boolean isRaining() {
		return running;
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycling frees the mask's pixel memory once the view leaves the window.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (running) {
			for (int i = 0; i < drops.size(); i ++) {
				Drop drop = drops.get(i);
                // The stroke width is re-rolled between 5 and 7 on each frame, which makes the
                // lines flicker.
                paint.setStrokeWidth(random.nextInt(3) + 5);
                // Lines are drawn at three times the stored length, so 150 to 297 pixels long,
                // starting from the drop's y shifted by offsetY.
                canvas.drawLine(drop.position.x, drop.position.y + offsetY, drop.position.x, drop.position.y + drop.length*3 + offsetY, paint);
			}

            // Drawn last so that the opaque area outside the circle covers any part of a drop
            // there.
            canvas.drawBitmap(maskBitmap, 0, 0, null);
		}
	}

    /**
     * Draws a filled circle into a new size-by-size bitmap, then draws the mask over it in the
     * given mode; with SRC_OUT, the mask's pixels survive only where the circle is not, which
     * leaves a transparent round hole.
     */
    private Bitmap applyCircleMask(Bitmap mask, int size, PorterDuff.Mode mode) {
        Paint modePaint = new Paint();
        modePaint.setAntiAlias(true);

        // mask bitmap
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawCircle(size / 2, size / 2, size / 2, modePaint);

        modePaint.setXfermode(new PorterDuffXfermode(mode));
        canvas.drawBitmap(mask, 0, 0, modePaint);
        return output;
    }

	/**
	 * Holds the start point and base length of one rain line; onDraw shifts the point by offsetY
	 * and draws the line at three times the length.
	 */
	class Drop {

		public Drop(float x, float y, float length) {
			this.position = new PointF(x, y);
			this.length = length;
		}

		public PointF position;

		public float length;
	}
}
