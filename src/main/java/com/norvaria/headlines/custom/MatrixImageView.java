package com.norvaria.headlines.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows one bitmap through its image matrix, fitted into the view and centred.
 * CropImageView reads that matrix to map the crop box between bitmap and view coordinates.
 */
public class MatrixImageView extends ImageView {
    /** The bitmap now shown, or null after clear(). */
    protected Bitmap displayedBitmap;

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap. With fit, the image matrix is set again so the whole bitmap fits into the
     * view; without it the current matrix stays.
     */
    public void setBitmap(Bitmap bitmap, boolean fit) {
        displayedBitmap = bitmap;
        setImageBitmap(bitmap);
        if (fit) {
            fitBitmap();
        }
    }

    /** Shows nothing; the caller may recycle the bitmap afterwards. */
    public void clear() {
        displayedBitmap = null;
        setImageBitmap(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (displayedBitmap != null) {
            fitBitmap();
        }
    }

    /** Scales the bitmap to fit the view (never above its own size) and centres it. */
    private void fitBitmap() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (displayedBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int width = displayedBitmap.getWidth();
        int height = displayedBitmap.getHeight();
        float scale = Math.min(Math.min((float) viewWidth / width, (float) viewHeight / height), 1f);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
        setImageMatrix(matrix);
    }
}
