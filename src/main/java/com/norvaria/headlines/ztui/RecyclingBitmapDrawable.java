/*
 * A bitmap drawable that counts the places showing it and recycles its bitmap when that count
 * drops to zero, once the drawable has been displayed at least once.
 */
package com.norvaria.headlines.ztui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 不再显示时回收图片
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int pinCount = 0;
    private int displayCount = 0;
    /**
     * Stops a drawable that has never been shown from being recycled just because its counts begin
     * at zero.
     */
    private boolean wasDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap b) {
        super(res, b);
    }

    public void setDisplaying(boolean displaying) {
        synchronized (this) {
            if (displaying) {
                displayCount++;
                wasDisplayed = true;
            } else {
                displayCount--;
            }
        }
        // Two setDisplaying(true) calls raise the count to 2; the first false leaves 1 and keeps
        // the bitmap, and the second leaves 0 and recycles it.
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        if (pinCount <= 0 && displayCount <= 0 && wasDisplayed &&
                hasBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasBitmap() {
        final Bitmap b = getBitmap();
        return (b != null && !b.isRecycled());
    }
}
