/*
 * blur copies the source pixels into an int array and runs three rounds of a separable box blur,
 * each a horizontal pass into a buffer and a vertical pass back, which together give a smooth,
 * near-Gaussian blur. createBlurBitmap shrinks the source to a quarter on each side before
 * blurring with radius 8 and then darkens it, so the blur works on a sixteenth of the wallpaper's
 * pixels.
 */
package com.norvaria.headlines.utils.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Blurs wallpapers for the lock screen and the settings screens.
 */
public class ImageProcessor {
    /** The blurred overlay is built on a copy scaled down by this factor. */
    private static final int SCALE = 4;

    /**
     * Box blur of the given radius in pixels, applied three times; returns a new bitmap.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        // Two full-size int arrays: a 270x480 input needs about 1 MB for the pair.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            // pixels to buffer across rows, then buffer back to pixels down columns, so after each
            // round the result is in pixels again.
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        // Always a new ARGB_8888 bitmap; the source is left unchanged.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * The lock screen's blurred overlay: the wallpaper scaled down, blurred and darkened.
     */
    public static Bitmap createBlurBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // Math.max(1, ...) keeps each side at least 1 for sources under 4 pixels; 1080x1920
        // becomes 270x480.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / SCALE),
                Math.max(1, source.getHeight() / SCALE), true);
        Bitmap blurred = blur(small, 8);
        // createScaledBitmap can return the source itself when the size is unchanged, and the
        // caller's bitmap must not be recycled.
        if (small != source) {
            small.recycle();
        }
        // Translucent black (alpha 0x55 of 0xFF) drawn over the blur darkens it.
        new Canvas(blurred).drawColor(Color.argb(0x55, 0, 0, 0));
        return blurred;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only real pixels; with radius 8,
                // i = 0 averages 9 pixels while the middle averages 17.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    // The same loop walks a row when horizontal and a column otherwise: line * w +
                    // k is row-major, k * w + line steps down a column.
                    int p = in[horizontal ? line * w + k : k * w + line];
                    // >>> keeps alpha in 0..255; >> would carry the sign bit into the sum for
                    // opaque pixels.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                // Each channel average stays within 0..255, so the shifted channels never overlap.
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
