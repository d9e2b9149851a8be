package com.norvaria.headlines.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box drawn over a CropImageView. The box is kept in bitmap coordinates (cropRect) and
 * mapped to view coordinates through matrix, the view's image matrix. It keeps the aspect ratio it
 * was set up with and stays inside the bitmap.
 */
public class CropOverlay {

    /** RECT: a plain box. RECT_CLIP: the box also shows the 3 x 4 lines where the pieces are cut. */
    public enum CropMode {
        RECT, RECT_CLIP
    }

    public enum DragMode {
        None, Move, Grow
    }

    // Hit codes of getHit: edges are or-ed onto GROW_NONE, MOVE is inside the box.
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;

    /** How near to an edge (in view pixels) a touch still grabs it. */
    private static final float HYSTERESIS = 20f;
    /** The smallest box side, in view pixels. */
    private static final float MIN_SIZE = 25f;

    final Matrix matrix = new Matrix();
    private final View view;
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect imageRect;
    private RectF cropRect;
    private Rect drawRect;
    private float aspectRatio;
    private CropMode cropMode = CropMode.RECT;
    private DragMode mode = DragMode.None;
    private boolean focused;

    public CropOverlay(View view) {
        this.view = view;
        dimPaint.setColor(Color.argb(136, 0, 0, 0));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
    }

    /**
     * m: the image matrix; imageRect: the whole bitmap; cropRect: the first box, whose aspect ratio
     * is kept; both in bitmap coordinates.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, CropMode cropMode) {
        matrix.set(m);
        this.imageRect = new Rect(imageRect);
        this.cropRect = new RectF(cropRect);
        this.cropMode = cropMode;
        aspectRatio = cropRect.width() / cropRect.height();
        drawRect = computeLayout();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setMode(DragMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            view.invalidate();
        }
    }

    /** Maps the box to view coordinates again, after the matrix changed. */
    public void refresh() {
        drawRect = computeLayout();
        view.invalidate();
    }

    /** The box in bitmap coordinates. */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top,
                (int) cropRect.right, (int) cropRect.bottom);
    }

    /** Which part of the box (x, y) in view coordinates touches: a GROW_* mask, MOVE or GROW_NONE. */
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
        boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
        int retval = GROW_NONE;
        if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /** Moves or grows the box by (dx, dy) view pixels, as the hit code of the touch says. */
    public void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == GROW_NONE) {
            return;
        }
        // View pixels to bitmap pixels.
        float xScale = cropRect.width() / r.width();
        float yScale = cropRect.height() / r.height();
        if (edge == MOVE) {
            moveBy(dx * xScale, dy * yScale);
        } else {
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }
            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }
            growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * dx * xScale,
                    (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * dy * yScale);
        }
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Kept inside the bitmap.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left),
                Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right),
                Math.min(0, imageRect.bottom - cropRect.bottom));
        drawRect = computeLayout();
        view.invalidate();
    }

    /** Grows each side by dx (left and right) and dy (top and bottom), keeping the aspect ratio. */
    private void growBy(float dx, float dy) {
        if (dx != 0) {
            dy = dx / aspectRatio;
        } else if (dy != 0) {
            dx = dy * aspectRatio;
        }
        // Not wider or taller than the bitmap.
        RectF r = new RectF(cropRect);
        if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2F;
            dy = dx / aspectRatio;
        }
        if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2F;
            dx = dy * aspectRatio;
        }
        r.inset(-dx, -dy);
        // Not smaller than MIN_SIZE view pixels.
        float widthCap = MIN_SIZE * cropRect.width() / Math.max(1, drawRect.width());
        if (r.width() < widthCap) {
            r.inset(-(widthCap - r.width()) / 2F, -(widthCap - r.width()) / 2F / aspectRatio);
        }
        // Pushed back inside the bitmap.
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0F);
        } else if (r.right > imageRect.right) {
            r.offset(-(r.right - imageRect.right), 0);
        }
        if (r.top < imageRect.top) {
            r.offset(0F, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0F, -(r.bottom - imageRect.bottom));
        }
        cropRect.set(r);
        drawRect = computeLayout();
        view.invalidate();
    }

    /** The box in view coordinates. */
    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** Dims the picture outside the box and draws its frame (and the cut lines in RECT_CLIP). */
    public void draw(Canvas canvas) {
        Rect r = drawRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (focused) {
            canvas.drawRect(0, 0, width, r.top, dimPaint);
            canvas.drawRect(0, r.bottom, width, height, dimPaint);
            canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
            canvas.drawRect(r.right, r.top, width, r.bottom, dimPaint);
        }
        canvas.drawRect(r, linePaint);
        if (cropMode == CropMode.RECT_CLIP) {
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3f;
                canvas.drawLine(x, r.top, x, r.bottom, linePaint);
            }
            for (int i = 1; i < 4; i++) {
                float y = r.top + r.height() * i / 4f;
                canvas.drawLine(r.left, y, r.right, y, linePaint);
            }
        }
    }
}
