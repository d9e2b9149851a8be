/*
 * Keeps the picture's placement as a zoom (scale, scaleMatrix, imageWidth, imageHeight) plus an
 * offset (imageCenterX, imageCenterY), both in view pixels. onSizeChanged builds the frame and
 * setImageBitmap supplies the picture. Both call placeImage, which returns early until both exist,
 * so they may arrive in either order. Every zoom change goes through setScale, so the derived
 * sizes stay in step, and every drag or pinch ends in keepInFrame before the redraw. onDraw shifts
 * the canvas by the offset, draws through scaleMatrix, then darkens everything outside the frame.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap under a crop frame of the screen's shape, centred in the view. One finger moves
 * the picture, two fingers zoom it about their midpoint: from just fitting in the frame up to four
 * times covering it. Along a side where the picture is at least as long as the frame it always
 * covers the frame; along a shorter side it stays centred in it. CropBackgroundActivity reads the
 * public fields to cut out what lies in the frame.
 */
public class ZoomImageView extends View {
    /** Share of the view's width or height the frame may take. */
    private static final float FRAME_RATIO = 0.8f;
    /**
     * Multiplies the cover zoom rather than the fit zoom, so the largest zoom is four times the
     * one that just fills the frame.
     */
    private static final float MAX_ZOOM = 4f;

    /** The frame in view pixels. */
    public final RectF frameRect = new RectF();
    /** The same frame, in whole pixels. */
    public final Rect cropRect = new Rect();
    /** The zoom alone, bitmap pixels to view pixels; the position is kept apart. */
    public final Matrix scaleMatrix = new Matrix();
    /**
     * Bitmap pixels to view pixels. It starts at the cover zoom and a pinch keeps it between
     * minScale and maxScale.
     */
    public float scale;
    /** The size of the shown picture in view pixels. */
    public float imageWidth;
    public float imageHeight;
    /** Where the shown picture is placed: its top-left corner, in view pixels. */
    public float imageCenterX;
    public float imageCenterY;
    /**
     * Copies of the view size, kept for the mask bands drawn in onDraw.
     */
    public float viewWidth;
    public float viewHeight;

    private Bitmap bitmap;
    /**
     * Both are set in placeImage and stay 0 until a bitmap and a non-empty frame both exist.
     */
    private float minScale;
    private float maxScale;
    /**
     * The pointer position of the last handled event, so that each move shifts the picture by the
     * change since then.
     */
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Semi-transparent black, so the picture still shows dimly outside the frame.
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // A stroke of 2 dp, turned into pixels by the screen density.
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a new picture, zoomed to just cover the frame and centred on it.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placeImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The frame takes the proportions of the physical screen, not of this view.
        float aspect = (float) metrics.widthPixels / metrics.heightPixels;
        // The frame is sized height-first and then narrowed if it is too wide. Example: a
        // 1000x1500 view on a 1080x1920 screen gives an aspect of 0.5625, so frameHeight is 1200
        // and frameWidth is 675. 675 is within 800, so it stays, with left 162 and top 150.
        int frameHeight = (int) (h * FRAME_RATIO);
        int frameWidth = (int) (frameHeight * aspect);
        if (frameWidth > w * FRAME_RATIO) {
            frameWidth = (int) (w * FRAME_RATIO);
            frameHeight = (int) (frameWidth / aspect);
        }
        int left = (w - frameWidth) / 2;
        int top = (h - frameHeight) / 2;
        // The integer frame is set first and copied into frameRect, so the two rectangles always
        // agree.
        cropRect.set(left, top, left + frameWidth, top + frameHeight);
        frameRect.set(cropRect);
        // After every size change the zoom and position are reset to the starting placement; an
        // earlier pan or zoom is lost.
        placeImage();
    }

    private void placeImage() {
        // Without this guard the divisions below would use a missing bitmap or a zero-sized frame.
        if (bitmap == null || frameRect.isEmpty()) {
            return;
        }
        // Example: a 400x800 frame and a 1000x1000 bitmap give fit = min(0.4, 0.8) = 0.4 and cover
        // = 0.8, so maxScale is 3.2 and the picture starts 800x800.
        float fit = Math.min(frameRect.width() / bitmap.getWidth(), frameRect.height() / bitmap.getHeight());
        float cover = Math.max(frameRect.width() / bitmap.getWidth(), frameRect.height() / bitmap.getHeight());
        minScale = fit;
        maxScale = cover * MAX_ZOOM;
        setScale(cover);
        // Centres the picture on the frame. keepInFrame then pulls it back in along any side where
        // centring would leave a gap.
        imageCenterX = frameRect.centerX() - imageWidth / 2;
        imageCenterY = frameRect.centerY() - imageHeight / 2;
        keepInFrame();
    }

    private void setScale(float newScale) {
        scale = newScale;
        // The matrix holds only the zoom; the offset is applied by translating the canvas in
        // onDraw.
        scaleMatrix.setScale(scale, scale);
        imageWidth = bitmap.getWidth() * scale;
        imageHeight = bitmap.getHeight() * scale;
    }

    private void keepInFrame() {
        if (imageWidth >= frameRect.width()) {
            // Clamps the left edge to the range [frameRect.right - imageWidth, frameRect.left].
            // Example: with a frame from 100 to 500 and a picture 600 wide, the left edge may lie
            // from -100 to 100, so the frame always stays covered.
            imageCenterX = Math.min(frameRect.left, Math.max(frameRect.right - imageWidth, imageCenterX));
        } else {
            // A picture narrower than the frame, possible only near minScale, is pinned to the
            // frame's centre, and dragging along this axis has no effect.
            imageCenterX = frameRect.centerX() - imageWidth / 2;
        }
        if (imageHeight >= frameRect.height()) {
            imageCenterY = Math.min(frameRect.top, Math.max(frameRect.bottom - imageHeight, imageCenterY));
        } else {
            imageCenterY = frameRect.centerY() - imageHeight / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for ACTION_DOWN means no further events of that gesture arrive.
        if (bitmap == null) {
            return false;
        }
        // The detector sees every event first, so isInProgress below already reflects this one.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The drag goes on with a finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A drag happens only with exactly one finger and no pinch running, so a pinch
                // never also pans by the raw finger movement.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    imageCenterX += event.getX() - lastX;
                    imageCenterY += event.getY() - lastY;
                    keepInFrame();
                    invalidate();
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        // Consumes the whole gesture so the moves and the second finger keep arriving.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The activity may recycle the picture just before the view is gone.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // save and restore limit the translation to the bitmap, so the mask and frame are drawn in
        // plain view coordinates.
        canvas.save();
        canvas.translate(imageCenterX, imageCenterY);
        canvas.drawBitmap(bitmap, scaleMatrix, bitmapPaint);
        canvas.restore();
        // Full-width bands above and below the frame, then the left and right strips beside it.
        // The four rectangles do not overlap, so the darkening is even.
        canvas.drawRect(0, 0, viewWidth, frameRect.top, maskPaint);
        canvas.drawRect(0, frameRect.bottom, viewWidth, viewHeight, maskPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
        canvas.drawRect(frameRect.right, frameRect.top, viewWidth, frameRect.bottom, maskPaint);
        // Drawn last, so the outline sits on top of both the picture and the mask.
        canvas.drawRect(frameRect, framePaint);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at scale 0.8 with maxScale 3.2, a factor of 5 gives min(3.2, 4.0) = 3.2. At
            // a limit the factor becomes 1 and the position does not move.
            float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
            float factor = newScale / scale;
            // The point under the fingers' midpoint stays under it.
            imageCenterX = detector.getFocusX() - (detector.getFocusX() - imageCenterX) * factor;
            imageCenterY = detector.getFocusY() - (detector.getFocusY() - imageCenterY) * factor;
            // keepInFrame must come after setScale, because it compares the new imageWidth and
            // imageHeight with the frame.
            setScale(newScale);
            keepInFrame();
            invalidate();
            return true;
        }
    }
}
