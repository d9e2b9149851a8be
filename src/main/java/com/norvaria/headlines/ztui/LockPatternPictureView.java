/*
 * Draws each of the nine pattern cells as its own picture and puts a border on touched cells,
 * reusing LockPatternView for touches, the path and sizing. The pictures are loaded after the base
 * constructor, keyed 1 to 9, stored at index row * 3 + column, and recycled on detach.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;

import java.io.File;

/**
 * Pattern lock drawn over the user's nine pictures (style 3): cell n (1-9, row by row) shows
 * LockerUtils.getPpinMaskPath, else getPpinPath, else picture_add. Touched cells get a border.
 */
public class LockPatternPictureView extends LockPatternView {

    private final Bitmap[] pictures = new Bitmap[9];
    private float pictureScale = 1.0f;
    private boolean dimUnselected;
    private final RectF cellRect = new RectF();

    public LockPatternPictureView(Context context) {
        this(context, null);
    }

    public LockPatternPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPictures();
    }

    /**
     * cellScale sizes the grid (1 = 90 dp cells), pictureScale the picture inside its cell; with
     * dimUnselected the touched pictures draw lighter.
     */
    public void configure(float cellScale, float pictureScale, boolean dimUnselected) {
        this.pictureScale = pictureScale;
        this.dimUnselected = dimUnselected;
        // Passes pathVisible true, so this style always shows the path line after configure.
        configure(true, cellScale);
    }

    private void loadPictures() {
        for (int i = 0; i < 9; i++) {
            // Files are keyed from 1, while pictures is indexed from 0.
            String key = String.valueOf(i + 1);
            try {
                String path = LockerUtils.getPpinMaskPath(context, key);
                if (!new File(path).exists()) {
                    path = LockerUtils.getPpinPath(context, key);
                }
                if (new File(path).exists()) {
                    pictures[i] = BitmapFactory.decodeFile(path);
                } else {
                    pictures[i] = BitmapFactory.decodeResource(getResources(), R.drawable.picture_add);
                }
            } catch (OutOfMemoryError | Exception e) {
                // A failed load is logged and leaves that cell's picture null; drawCell then draws
                // only the border when the cell is selected.
                Logger.error("LockPatternPictureView", e.getMessage());
            }
        }
    }

    @Override
    protected void drawCell(Canvas canvas, int row, int column, float cx, float cy, boolean cellSelected, int color) {
        Bitmap bitmap = pictures[row * 3 + column];
        // Example: cellSize 180 px and pictureScale 1 give half 81 px, so the picture is 162 px
        // square.
        float half = cellSize * 0.45f * pictureScale;
        cellRect.set(cx - half, cy - half, cx + half, cy + half);
        if (bitmap != null && !bitmap.isRecycled()) {
            paint.setStyle(Paint.Style.FILL);
            // Alpha is set for every picture because the border step below changes the shared
            // paint.
            paint.setAlpha(dimUnselected && cellSelected ? 150 : 255);
            canvas.drawBitmap(bitmap, null, cellRect, paint);
        }
        if (cellSelected) {
            paint.setStyle(Paint.Style.STROKE);
            // setColor also replaces the alpha, which the next cell's picture step resets.
            paint.setColor(color);
            // The border is 0.04 of a cell wide and follows the picture's bounds, so it scales
            // with pictureScale.
            paint.setStrokeWidth(cellSize * 0.04f);
            canvas.drawRect(cellRect, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (int i = 0; i < 9; i++) {
            if (pictures[i] != null && !pictures[i].isRecycled()) {
                pictures[i].recycle();
            }
            pictures[i] = null;
        }
    }
}
