/*
 * Draws a 3 x 4 keypad of picture pieces and turns touches into key codes for the host. The
 * constructor loads all pieces once, and configure sets their size. onMeasure, left and top centre
 * the grid in the view. hitTest maps a touch to a cell index, and CODES maps that index to the
 * reported code. inputCount tracks the digits entered against the limit from setPasswordDigit and
 * decides whether the delete mark is drawn. The bitmaps are recycled on detach and never reloaded,
 * so after that onDraw shows only the labels.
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
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;

import java.io.File;

/**
 * Picture grid keypad (style 8): one picture cut into 12 pieces (LockerUtils.getGpinPath 0-11,
 * 3 columns by 4 rows). Pieces 0-8 are the digits 1-9, piece 9 is back (code 10), piece 10 is 0
 * and piece 11 deletes (code 12). A key reports onInput when pressed and onInputFinished when
 * the finger lifts.
 */
public class LockGridPictureView extends View {

    /**
     * 图片交互接口
     */
    public interface OnPictureListener {
        void onInput(int digit);

        void onInputFinished(int digit);
    }

    /**
     * The index is the cell, row by row, and the value is the code reported. For example, a touch
     * on cell 10 (bottom middle) reports 0, and cell 9 reports 10.
     */
    private static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 12};

    private OnPictureListener pictureListener;
    private final Bitmap[] pieces = new Bitmap[12];
    private Bitmap backBitmap;
    private Bitmap clearBitmap;
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint();
    private final RectF rect = new RectF();
    /**
     * Screen density from DisplayMetrics, used to turn the 80 dp key size into pixels.
     */
    private float density;
    private float keySize;
    private float pictureScale = 1.0f;
    private int fontColor = 0xFFFFFFFF;
    private boolean dimUnselected;
    private int pressedIndex = -1;
    /**
     * Passcode length from setPasswordDigit. It is 0 until set, which keeps inputCount at 0 when
     * digit keys are pressed.
     */
    private int digitCount;
    // 已输入值的个数
    private int inputCount;
    /**
     * Read once at construction, so a later change to the preference takes effect only in a new
     * view.
     */
    private boolean vibrate;

    public LockGridPictureView(Context context) {
        this(context, null);
    }

    public LockGridPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        vibrate = new AppPrefs(context.getApplicationContext()).getBoolean("VIBRATE_FEEDBACK", false);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        loadPictures(context.getApplicationContext());
        setClickable(true);
        configure(1.0f, 1.0f, fontColor, false);
    }

    /**
     * cellScale sizes the keys (1 = 80 dp), pictureScale the piece inside its key; fontColor
     * colors the key labels; with dimUnselected the pressed key draws lighter.
     */
    public void configure(float cellScale, float pictureScale, int fontColor, boolean dimUnselected) {
        // Example: density 2 and cellScale 1 give keySize 160 px, so onMeasure asks for 480 x 640
        // px.
        keySize = 80 * density * cellScale;
        this.pictureScale = pictureScale;
        this.fontColor = fontColor;
        this.dimUnselected = dimUnselected;
        // requestLayout is needed because the wanted size changed; invalidate redraws the keys at
        // the new size.
        requestLayout();
        invalidate();
    }

    public void setPasswordDigit(int digit) {
        digitCount = digit;
    }

    public void setOnPictureListener(OnPictureListener listener) {
        pictureListener = listener;
    }

    /** Each piece from its mask file, else the cut piece, else picture_add. */
    private void loadPictures(Context context) {
        for (int i = 0; i < 12; i++) {
            try {
                String path = LockerUtils.getGpinMaskPath(context, String.valueOf(i));
                if (!new File(path).exists()) {
                    path = LockerUtils.getGpinPath(context, String.valueOf(i));
                }
                if (new File(path).exists()) {
                    pieces[i] = BitmapFactory.decodeFile(path);
                } else {
                    pieces[i] = BitmapFactory.decodeResource(getResources(), R.drawable.picture_add);
                }
            } catch (OutOfMemoryError | Exception e) {
                // A failed piece is logged and left null; onDraw skips null pieces, so one bad
                // file does not stop the others from loading.
                Logger.error("LockGridPictureView", e.getMessage());
            }
        }
        try {
            backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back);
            clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear);
        } catch (OutOfMemoryError | Exception e) {
            Logger.error("LockGridPictureView", e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If the parent imposes a different size, left and top still centre the grid within
        // whatever size results.
        setMeasuredDimension(resolveSize((int) (keySize * 3), widthMeasureSpec),
                resolveSize((int) (keySize * 4), heightMeasureSpec));
    }

    private float left() {
        return (getWidth() - keySize * 3) / 2;
    }

    private float top() {
        return (getHeight() - keySize * 4) / 2;
    }

    /**
     * Example: with keySize 160 and left 0, x 350 and y 500 give column 2 and row 3, so index 11
     * (delete). Math.floor keeps touches just left of or above the grid negative, so they fail the
     * range check instead of rounding to 0.
     */
    private int hitTest(float x, float y) {
        int column = (int) Math.floor((x - left()) / keySize);
        int row = (int) Math.floor((y - top()) / keySize);
        if (column < 0 || column > 2 || row < 0 || row > 3) {
            return -1;
        }
        return row * 3 + column;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Only down, up and cancel are handled, so a finger that slides onto another key keeps the
        // key it first pressed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = hitTest(event.getX(), event.getY());
                if (pressedIndex != -1) {
                    int pressed = CODES[pressedIndex];
                    // Back clears the whole entry, delete removes one digit but never goes below
                    // 0, and a digit adds one up to digitCount.
                    if (pressed == 10) {
                        inputCount = 0;
                    } else if (pressed == 12) {
                        inputCount = inputCount > 0 ? inputCount - 1 : 0;
                    } else {
                        inputCount = inputCount < digitCount ? inputCount + 1 : digitCount;
                    }
                    if (vibrate) {
                        performHapticFeedback(1, 3);
                    }
                    if (pictureListener != null) {
                        pictureListener.onInput(CODES[pressedIndex]);
                    }
                }
                // Redraws and consumes the event even when the touch missed every key.
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int index = pressedIndex;
                pressedIndex = -1;
                // A full entry is checked on this release, so the next key starts a new one.
                if (digitCount > 0) {
                    // Example: with digitCount 4, the fourth digit brings inputCount to 4 and this
                    // release turns it to 0; a count below 4 is kept.
                    inputCount %= digitCount;
                }
                // A press that missed every key reports nothing on release.
                if (index != -1 && pictureListener != null) {
                    pictureListener.onInputFinished(CODES[index]);
                }
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        textPaint.setColor(fontColor);
        textPaint.setTextSize(keySize * 0.3f);
        for (int i = 0; i < 12; i++) {
            float cx = left() + keySize * (i % 3) + keySize / 2;
            float cy = top() + keySize * (i / 3) + keySize / 2;
            // At pictureScale 1, half is 0.48 of a key, which leaves a thin gap between
            // neighbouring pieces.
            float half = keySize * 0.48f * pictureScale;
            rect.set(cx - half, cy - half, cx + half, cy + half);
            // Only the pressed key is dimmed, and only when dimUnselected is set.
            paint.setAlpha(dimUnselected && i == pressedIndex ? 150 : 255);
            if (pieces[i] != null && !pieces[i].isRecycled()) {
                canvas.drawBitmap(pieces[i], null, rect, paint);
            }
            int code = CODES[i];
            if (code == 10 || code == 12) {
                Bitmap icon = code == 10 ? backBitmap : clearBitmap;
                // The delete mark shows only while there is something to delete.
                if (code == 12 && inputCount == 0) {
                    continue;
                }
                if (icon != null && !icon.isRecycled()) {
                    float iconHalf = keySize * 0.18f;
                    rect.set(cx - iconHalf, cy - iconHalf, cx + iconHalf, cy + iconHalf);
                    // Tints the icon to the label colour; the filter is removed right after
                    // because the same paint draws every piece.
                    paint.setColorFilter(new PorterDuffColorFilter(fontColor, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(icon, null, rect, paint);
                    paint.setColorFilter(null);
                }
            } else {
                // Subtracting half of descent plus ascent centres the glyphs vertically on cy
                // instead of placing the baseline there.
                canvas.drawText(String.valueOf(code), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // onDraw checks for null and recycled bitmaps, so drawing after this shows only the
        // labels.
        for (int i = 0; i < 12; i++) {
            if (pieces[i] != null && !pieces[i].isRecycled()) {
                pieces[i].recycle();
            }
            pieces[i] = null;
        }
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
        }
        if (clearBitmap != null && !clearBitmap.isRecycled()) {
            clearBitmap.recycle();
        }
        backBitmap = null;
        clearBitmap = null;
    }
}
