/*
 * A matrix image view that draws a CropOverlay on top of the picture and turns touches into
 * overlay edits. A down event hit-tests the overlay and picks move or grow mode. Each move passes
 * the change since the last event, and up clears the mode and the hit.
 */
package com.norvaria.headlines.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CropImageView extends MatrixImageView {
    /**
     * Set from outside by the activity's display task. While it is null, the layout, touch and
     * draw paths leave the overlay alone.
     */
    CropOverlay cropOverlay = null;
    float touchX;
    float touchY;
    int hitArea;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Copies the current image matrix into the overlay after each layout so its box stays
        // aligned with the displayed picture.
        if (displayedBitmap != null && cropOverlay != null) {
            cropOverlay.matrix.set(getImageMatrix());
            cropOverlay.refresh();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, which consumes the gesture so later move and up events keep
        // arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (cropOverlay != null) {
                    int hit = cropOverlay.getHit(event.getX(), event.getY());
                    if (hit != CropOverlay.GROW_NONE) {
                        hitArea = hit;
                        touchX = event.getX();
                        touchY = event.getY();
                        if (hit == CropOverlay.MOVE) {
                            cropOverlay.setMode(CropOverlay.DragMode.Move);
                        } else {
                            cropOverlay.setMode(CropOverlay.DragMode.Grow);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (cropOverlay != null) {
                    cropOverlay.setMode(CropOverlay.DragMode.None);
                    // Resetting to GROW_NONE makes later MOVE events ignored until a new DOWN hits
                    // the box.
                    hitArea = CropOverlay.GROW_NONE;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if ((cropOverlay != null) && (hitArea != CropOverlay.GROW_NONE)) {
                    // Passes the change since the previous event, then stores the new point so
                    // each move is incremental.
                    cropOverlay.handleMotion(hitArea, event.getX() - touchX, event.getY() - touchY);
                    touchX = event.getX();
                    touchY = event.getY();
                }
                break;
            }
        }
        return true;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (cropOverlay != null) {
                cropOverlay.draw(canvas);
            }
        } catch (Exception e) {

        }
    }

}
