/*
 * Replaces the base cell drawing with two pattern pictures read from files, while LockPatternView
 * keeps touch handling, the path and the sizing. loadPictures runs after the base constructor,
 * which has already set the application context used to build the paths. drawCell picks a picture
 * for each cell and falls back to the base drawing whenever no picture is available.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;

import java.io.File;

/**
 * Pattern lock whose cells are the chosen pattern pictures: the picture at rest
 * (LockerUtils.getPatternNormalPath) and the one shown when touched (getPatternMaskPath). Without
 * those files the cells are drawn as plain dots.
 */
public class LockMixPatternView extends LockPatternView {

    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    private final RectF cellRect = new RectF();

    public LockMixPatternView(Context context) {
        this(context, null);
    }

    public LockMixPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPictures();
    }

    /** Absolute scale of the cells, 1 = 90 dp; the path stays visible. */
    public void setPatternScale(float scale) {
        configure(true, scale);
    }

    private void loadPictures() {
        try {
            String normalPath = LockerUtils.getPatternNormalPath(context);
            if (new File(normalPath).exists()) {
                normalBitmap = BitmapFactory.decodeFile(normalPath);
            }
            String pressedPath = LockerUtils.getPatternMaskPath(context);
            if (new File(pressedPath).exists()) {
                pressedBitmap = BitmapFactory.decodeFile(pressedPath);
            }
        } catch (OutOfMemoryError | Exception e) {
            // A missing or failed file leaves its bitmap null; the error is logged and the cells
            // fall back to the base drawing.
            Logger.error("LockMixPatternView", e.getMessage());
        }
    }

    @Override
    protected void drawCell(Canvas canvas, int row, int column, float cx, float cy, boolean cellSelected, int color) {
        // Selected cells use the pressed picture when there is one, and otherwise the normal
        // picture, like resting cells.
        Bitmap bitmap = cellSelected && pressedBitmap != null ? pressedBitmap : normalBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            // With no usable picture, the base draws the cell: an applied skin if there is one,
            // else the dot.
            super.drawCell(canvas, row, column, cx, cy, cellSelected, color);
            return;
        }
        // The picture fills 0.7 of the cell, centred on it.
        float half = cellSize * 0.35f;
        // Example: cellSize 180 px gives half 63 px, so the picture is 126 px square.
        cellRect.set(cx - half, cy - half, cx + half, cy + half);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, cellRect, paint);
        // With no pressed picture, the selection is shown by the base drawing laid over the normal
        // picture.
        if (cellSelected && pressedBitmap == null) {
            super.drawCell(canvas, row, column, cx, cy, true, color);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (normalBitmap != null && !normalBitmap.isRecycled()) {
            normalBitmap.recycle();
        }
        if (pressedBitmap != null && !pressedBitmap.isRecycled()) {
            pressedBitmap.recycle();
        }
        normalBitmap = null;
        pressedBitmap = null;
    }
}
