package com.norvaria.headlines.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.util.DisplayMetrics;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.norvaria.headlines.utils.image.ImageProcessor;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers of the locker: wallpaper files and blur, screen metrics, shortcuts and broadcasts.
 */
public class LockerUtils {

    /** The lock-screen background, as a file in the app's storage. */
    public static String getBackgroundPath(Context context) {
        return new File(context.getFilesDir(), "background.png").getAbsolutePath();
    }

    public static void saveBitmapBuffered(String path, Bitmap bitmap) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path), 64 * 1024);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error("LockerUtils", "save " + path + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Caches the blurred overlay of the wallpaper for the lock screen. With no bitmap given, the
     * saved background is read.
     */
    public static void applyBlurAndCache(Context context, Bitmap bitmap) {
        Bitmap source = bitmap;
        if (source == null) {
            ScreenInfo screen = ScreenInfo.getInstance();
            source = ImageLoader.decodeBitmap(null, getBackgroundPath(context), screen.screenWidth, screen.screenHeight);
        }
        Bitmap blurred = ImageProcessor.createBlurBitmap(source);
        if (blurred != null) {
            ImageLoader.getInstance(context).putBitmap("KEY_WALLPAPER_BLUR", blurred);
        }
        if (source != bitmap && source != null) {
            source.recycle();
        }
    }

    public static void saveScreenMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenInfo screen = ScreenInfo.getInstance();
        screen.screenWidth = metrics.widthPixels;
        screen.screenHeight = metrics.heightPixels;
        screen.density = metrics.density;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        screen.statusBarHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Asks the launcher for a home-screen shortcut to the news screen. */
    public static void createNewsShortcut(Context context) {
        Intent news = new Intent(Intent.ACTION_MAIN)
                .setClassName(context, "com.norvaria.headlines.activity.NewsActivity");
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "news")
                .setShortLabel(context.getString(R.string.news_shortcut_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_news_shortcut))
                .setIntent(news)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /** Stores the app's theme colour and accent. */
    public static void applyThemeColors(Context context, int color, int accent) {
        BasePrefs prefs = new BasePrefs(context);
        prefs.putInt("THEME_COLOR", color);
        prefs.putInt("THEME_ACCENT_COLOR", accent);
    }

    /** Tells the lock screen that the wallpaper file changed. */
    public static void sendWallpaperTypeFirst(Context context) {
        sendWallpaperChange(context, 1000000);
    }

    /** Tells the lock screen to rebuild its blurred wallpaper. */
    public static void sendWallpaperTypeThird(Context context) {
        sendWallpaperChange(context, 1000002);
    }

    private static void sendWallpaperChange(Context context, int type) {
        Intent intent = new Intent("com.norvaria.headlines.action.CHANGE_WALLPAPER");
        intent.putExtra("CHANGE_WALLPAPER_TYPE", type);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Saves the wallpaper at src as a screen-sized copy at dest. */
    public static void copyWallpaper(String src, String dest, int width, int height) {
        Bitmap bitmap = ImageLoader.decodeBitmap(null, src, width, height);
        if (bitmap != null) {
            saveBitmapBuffered(dest, bitmap);
            bitmap.recycle();
        }
    }

    public static void copyFile(String src, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Logger.error("LockerUtils", "copy " + src + ": " + e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Turns the lock screen on: the service shows it from the next screen-off. */
    public static void activateLocker(Context context) {
        context.startService(new Intent(context, LockScreenService.class));
    }

    /** Tells the user that the data the server sent could not be read. */
    public static void showDataGuardTip(Context context) {
        ToastUtils.showToast(context, R.string.data_guard_tip);
    }

    /** Saves the bitmap as a PNG at path, scaled to cover width x height and centred. */
    public static void writeBitmapPng(String path, Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.translate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        saveBitmapBuffered(path, screen);
        screen.recycle();
    }

    /** Makes the picture at path the lock-screen background, as a screen-sized copy. */
    public static void copyWallpaperBackground(String path) {
        ScreenInfo screen = ScreenInfo.getInstance();
        copyWallpaper(path, getBackgroundPath(LockerApplication.getInstance()), screen.screenWidth, screen.screenHeight);
    }

    /** Drops the cached blurred wallpapers, so they are made again from the new background. */
    public static void releaseWallpaperBitmaps(Context context) {
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.removeBitmap("KEY_WALLPAPER_BLUR");
        loader.removeBitmap("KEY_WALLPAPER_BG_BLUR");
    }

    /** Where the camera writes a photo taken for a new background. */
    public static String getTempPath() {
        return new File(LockerApplication.getInstance().getFilesDir(), "camera_temp.jpg").getAbsolutePath();
    }

    /** Opens the gallery to pick a picture; it comes back to onActivityResult with request 16. */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 16);
    }
}
