/*
 * Keeps two parallel lists: the shapes of an online style, and one decoded photo or null per
 * shape. setUpView fills both lists, and setPicture changes one photo at a time. onDraw clips the
 * canvas to each shape's path, stretches the photo over the path's bounds and strokes the outline.
 * onTouchEvent reports the first shape whose path holds the lifted finger. Each shape's name also
 * serves as its photo's file path.
 */
package com.norvaria.headlines.ztui.lockstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvaria.headlines.activity.lockstyle.online.model.StyleData;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the photo shapes of an online style, each filled with its photo (or a pale placeholder
 * while it has none). A tap on a shape asks the listener for a photo of that shape.
 */
public class LockStyleOnlineShapeView extends View {

    public interface OnlineShapeListener {
        /**
         * @param index the shape's index
         * @param size  the shape's width in pixels, the size the photo is cropped to
         * @param path  the file the shape's photo is to be written to
         */
        void onPictureChosen(int index, int size, String path);
    }

    /**
     * The shapes in drawing and hit-test order; index i pairs with pictures.get(i).
     */
    private final List<StyleIcon> icons = new ArrayList<StyleIcon>();
    /**
     * One entry per shape. An entry is null where the file was missing or could not be decoded,
     * and recycle empties the list.
     */
    private final List<Bitmap> pictures = new ArrayList<Bitmap>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnlineShapeListener listener;

    public LockStyleOnlineShapeView(Context context) {
        this(context, null);
    }

    public LockStyleOnlineShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3);
        outline.setColor(Color.WHITE);
    }

    public void setUpView(StyleData data) {
        // The old photos are freed and the list emptied before refilling, so both lists end up the
        // same length.
        recycle();
        icons.clear();
        icons.addAll(data.getIcons());
        for (StyleIcon icon : icons) {
            // The shape's name is used as the photo's file path. A missing file gives null, and
            // the placeholder is drawn instead.
            pictures.add(new File(icon.getName()).exists() ? BitmapFactory.decodeFile(icon.getName()) : null);
        }
        invalidate();
    }

    public void setOnViewDetectedListener(OnlineShapeListener listener) {
        this.listener = listener;
    }

    /** Shows the photo at path in shape index. */
    public void setPicture(int index, String path) {
        // Out-of-range indexes are ignored, including every index after recycle has emptied the
        // list.
        if (index < 0 || index >= pictures.size()) {
            return;
        }
        Bitmap old = pictures.get(index);
        if (old != null) {
            old.recycle();
        }
        // decodeFile returns null for an unreadable file, which brings back the placeholder.
        pictures.set(index, BitmapFactory.decodeFile(path));
        invalidate();
    }

    /** Takes the shapes off the view. */
    public void clear() {
        // Only the shapes are removed. pictures keeps its bitmaps until recycle, and onDraw's loop
        // stops at the shorter list, so nothing is drawn.
        icons.clear();
        postInvalidate();
    }

    /** Frees the photos. */
    public void recycle() {
        for (Bitmap bitmap : pictures) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        pictures.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < icons.size() && i < pictures.size(); i++) {
            StyleIcon icon = icons.get(i);
            Bitmap bitmap = pictures.get(i);
            RectF bounds = new RectF();
            // With exact set to true, the bounds are the tight box of the path. The photo is
            // stretched to that box without keeping its aspect ratio and is then cut to the path
            // by the clip.
            icon.getPath().computeBounds(bounds, true);
            canvas.save();
            canvas.clipPath(icon.getPath());
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, bounds, paint);
            } else {
                canvas.drawColor(0x55FFFFFF);
            }
            canvas.restore();
            // The outline is drawn after restore so it is not clipped, and the stroke covers both
            // sides of the edge.
            canvas.drawPath(icon.getPath(), outline);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Claiming ACTION_DOWN is what lets the view receive the ACTION_UP of the same
            // gesture.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            for (int i = 0; i < icons.size(); i++) {
                StyleIcon icon = icons.get(i);
                RectF bounds = new RectF();
                icon.getPath().computeBounds(bounds, true);
                Region region = new Region();
                // The region is the path clipped to its own integer bounds. contains tests whole
                // pixels, so the touch point is truncated.
                region.setPath(icon.getPath(), new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                if (region.contains((int) event.getX(), (int) event.getY())) {
                    // Where shapes overlap, the first one in list order wins. The size is the
                    // bounds' width truncated, for example 199.6 gives 199.
                    listener.onPictureChosen(i, (int) bounds.width(), icon.getName());
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
