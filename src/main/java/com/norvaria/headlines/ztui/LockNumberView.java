/*
 * Draws a 3 x 4 keypad of circles and reports key labels to the host. configure sets the colour
 * and key size; onMeasure, left and top centre the grid; hitTest maps a touch to an index into
 * LABELS. inputCount follows the presses against the length from setPasswordDigit and decides
 * whether the bottom-right key shows the back or the clear icon. Both icons are decoded once in
 * the constructor and recycled on detach.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.Logger;

/**
 * Number keypad: 1-9 in three rows, then 0 and the "Cancel" key. A key reports onInput when it
 * is pressed and onInputFinished when the finger lifts, with its label ("0"-"9" or "Cancel").
 */
public class LockNumberView extends View {

    /**
     * 数字键交互接口
     */
    public interface OnDigitListener {
        void onInput(String digit);

        void onInputFinished(String digit);
    }

    // 键位: row by row, null is an empty place
    private static final String[] LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", "Cancel"};

    private OnDigitListener digitListener;
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Starts as white; configure replaces it for the rings, the labels and the icon tint.
     */
    private int color = 0xFFFFFFFF;
    private float density;
    private float keySize;
    private int pressedIndex = -1;
    private int digitCount;
    /**
     * Digits entered in the current attempt, from 0 to digitCount; only drawing reads it.
     */
    private int inputCount;
    private boolean vibrate;
    private Bitmap clearBitmap;
    private Bitmap backBitmap;
    private final RectF iconRect = new RectF();

    public LockNumberView(Context context) {
        this(context, null);
    }

    public LockNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        vibrate = new AppPrefs(context.getApplicationContext()).getBoolean("VIBRATE_FEEDBACK", false);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        try {
            clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear);
            backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back);
        } catch (OutOfMemoryError | Exception e) {
            // A failed decode is logged and leaves the icon null, which onDraw skips.
            Logger.error("LockNumberView", e.getMessage());
        }
        setClickable(true);
        configure(color, 1.0f);
    }

    /** Key and label color, and an absolute scale (1 = 80 dp keys). */
    public void configure(int color, float scale) {
        this.color = color;
        // Example: density 3 and scale 1 give 240 px keys and a 720 x 960 px view.
        keySize = 80 * density * scale;
        requestLayout();
        invalidate();
    }

    /** How many digits make a passcode; the Cancel key shows Back while nothing is entered. */
    public void setPasswordDigit(int digit) {
        digitCount = digit;
    }

    public void setOnDigitListener(OnDigitListener listener) {
        digitListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (keySize * 3), widthMeasureSpec),
                resolveSize((int) (keySize * 4), heightMeasureSpec));
    }

    private float left() {
        return (getWidth() - keySize * 3) / 2;
    }

    private float top() {
        return (getHeight() - keySize * 4) / 2;
    }

    /** The key under the point (inside its circle), or -1. */
    private int hitTest(float x, float y) {
        // Example: keySize 200 gives a radius of 84 px, so a touch 90 px from a key centre lands
        // between keys and returns -1.
        float radius = keySize * 0.42f;
        for (int i = 0; i < LABELS.length; i++) {
            // Index 9 is the empty bottom-left place and can never be hit.
            if (LABELS[i] == null) {
                continue;
            }
            float dx = x - (left() + keySize * (i % 3) + keySize / 2);
            float dy = y - (top() + keySize * (i / 3) + keySize / 2);
            // Comparing squared distances avoids a square root.
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = hitTest(event.getX(), event.getY());
                if (pressedIndex != -1) {
                    String label = LABELS[pressedIndex];
                    // Cancel removes one entered digit and never goes below 0; any other key adds
                    // one, capped at digitCount.
                    if ("Cancel".equals(label)) {
                        inputCount = inputCount > 0 ? inputCount - 1 : 0;
                    } else {
                        // While digitCount is still 0, digits leave inputCount at 0.
                        inputCount = inputCount < digitCount ? inputCount + 1 : digitCount;
                    }
                    if (vibrate) {
                        performHapticFeedback(1, 3);
                    }
                    if (digitListener != null) {
                        // Cancel is reported as the label "Cancel", even when nothing has been
                        // entered.
                        digitListener.onInput(label);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before pressedIndex is cleared; a press that hit no key gives null, so no
                // callback follows.
                String label = pressedIndex != -1 ? LABELS[pressedIndex] : null;
                pressedIndex = -1;
                // A full entry is checked on this release, so the next key starts a new one.
                if (digitCount > 0) {
                    // Example: with 6 digits, the sixth press makes inputCount 6 and this release
                    // makes it 0, so the Cancel key returns to the back icon.
                    inputCount %= digitCount;
                }
                if (digitListener != null && label != null) {
                    digitListener.onInputFinished(label);
                }
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        textPaint.setColor(color);
        textPaint.setTextSize(keySize * 0.4f);
        paint.setColor(color);
        paint.setStrokeWidth(1.5f * density);
        for (int i = 0; i < LABELS.length; i++) {
            String label = LABELS[i];
            if (label == null) {
                continue;
            }
            float cx = left() + keySize * (i % 3) + keySize / 2;
            float cy = top() + keySize * (i / 3) + keySize / 2;
            if ("Cancel".equals(label)) {
                Bitmap icon = inputCount == 0 ? backBitmap : clearBitmap;
                if (icon != null) {
                    float half = keySize * 0.2f;
                    iconRect.set(cx - half, cy - half, cx + half, cy + half);
                    paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                    paint.setAlpha(i == pressedIndex ? 150 : 255);
                    canvas.drawBitmap(icon, null, iconRect, paint);
                    // The filter is cleared before the remaining keys draw their rings with the
                    // same paint.
                    paint.setColorFilter(null);
                }
                continue;
            }
            // The pressed key is filled at low alpha, the others are rings.
            paint.setStyle(i == pressedIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setAlpha(i == pressedIndex ? 90 : 255);
            // The ring radius matches hitTest's 0.42 of a key, so the drawn circle is exactly the
            // touch area.
            canvas.drawCircle(cx, cy, keySize * 0.42f, paint);
            // Offsetting by half of descent plus ascent centres the label vertically on cy.
            canvas.drawText(label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this the icons are null, so a later draw leaves the Cancel place empty.
        if (clearBitmap != null && !clearBitmap.isRecycled()) {
            clearBitmap.recycle();
        }
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
        }
        clearBitmap = null;
        backBitmap = null;
    }
}
