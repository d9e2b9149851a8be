/*
 * A process-wide singleton holds an LruCache of bitmaps keyed by string, which callers fill and
 * read through putBitmap and getBitmap. The static decodeBitmap reads a file's bounds first, then
 * decodes it with the largest power-of-two sample that keeps both sides at or above the requested
 * size. loadImage chooses between asset and file decoding, then shows the bitmap and passes it on
 * synchronously on the calling thread.
 */
package com.norvaria.headlines.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes wallpapers at screen size and keeps the app's shared bitmaps in memory.
 */
public class ImageLoader {
    private static ImageLoader instance;

    /**
     * Capacity and entry sizes are both in bytes, because sizeOf returns getByteCount.
     */
    private final LruCache<String, Bitmap> cache;

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
        // One eighth of the heap limit: a 256 MB limit gives a 32 MB cache, and past that the
        // least recently used bitmaps are evicted.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void removeBitmap(String key) {
        cache.remove(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    /**
     * Decodes the file at no less than reqWidth x reqHeight, sampled down by powers of two;
     * null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeBitmap(BitmapFactory.Options options, String path, int reqWidth, int reqHeight) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        // The first pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the file could not be read, so null is returned before the
        // full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while halving once more still leaves both sides at least the
        // requested size: 4000x3000 for 1080x720 gives 2 (2000x1500), since 4 would give 1000 <
        // 1080. A zero or negative request keeps 1.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        // The options object is changed in place, so a caller's options come back with these
        // fields set.
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Decodes the picture at path (a file path, or a file:///android_asset/ URI) at no less than
     * reqWidth x reqHeight, shows it in view when show is set, and hands it to callback. Nothing
     * happens when it cannot be decoded.
     */
    public void loadImage(String path, ImageView view, int reqWidth, int reqHeight, boolean show, LoadCallback callback) {
        Bitmap bitmap;
        String asset = "file:///android_asset/";
        // Asset paths are opened through the view's context and decoded at full size, because
        // reqWidth and reqHeight apply only to files; view must therefore be non-null here even
        // when show is false.
        if (path.startsWith(asset)) {
            InputStream in = null;
            try {
                in = view.getContext().getAssets().open(path.substring(asset.length()));
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                bitmap = null;
            } finally {
                // The stream is closed in every case; a failed close is ignored because the bitmap
                // has already been read.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            bitmap = decodeBitmap(null, path, reqWidth, reqHeight);
        }
        if (bitmap == null) {
            return;
        }
        if (show) {
            view.setImageBitmap(bitmap);
        }
        // The callback gets the bitmap whether or not it was shown.
        if (callback != null) {
            callback.onLoaded(bitmap);
        }
    }
}
