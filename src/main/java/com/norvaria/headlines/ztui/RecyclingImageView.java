/*
 * Every drawable change goes through setImageDrawable, which marks the new drawable as shown and
 * the previous one as no longer shown. notifyDrawable walks into LayerDrawables so wrapped bitmaps
 * are marked too. Detaching from the window routes through the same path with null, so the last
 * drawable is always released.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells a RecyclingBitmapDrawable when it starts and stops showing it, so the
 * bitmap is recycled once no view shows it. It lets go of its drawable when taken off the window.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Going through setImageDrawable(null) marks the current drawable as no longer shown.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Read before the super call, because afterwards getDrawable returns the new drawable.
        final Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        notifyDrawable(drawable, true);
        notifyDrawable(previousDrawable, false);
    }

    /**
     * null and other drawable types match neither branch and are ignored.
     */
    private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setDisplaying(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // the layers of a transition may hold recycling drawables too
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            // Recursing handles layers that are themselves LayerDrawables.
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }
}
