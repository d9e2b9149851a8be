/*
 * Static helpers of the lock-screen app, most of them built on fixed file names in the app's
 * internal files dir and on the shared ImageLoader cache. Wallpaper data flows from
 * copyWallpaperBackground or copyWallpaper into the screen-sized background file.
 * updateBlurWallpaper and applyBlurAndCache then fill the cache keys KEY_WALLPAPER_BG_BLUR and
 * KEY_WALLPAPER_BLUR, and the CHANGE_WALLPAPER broadcasts tell the lock screen to reread them.
 * Screen sizes come from ScreenInfo, so saveScreenMetrics must have run before the decode helpers
 * get real dimensions. Preferences and launcherPackages are the shared mutable state.
 */
package com.norvaria.headlines.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RemoteViews;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import java.util.ArrayList;
import android.graphics.drawable.Drawable;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the locker: wallpaper files and blur, screen metrics, shortcuts and broadcasts.
 */
public class LockerUtils {

    /** The lock-screen background, as a file in the app's storage. */
    public static String getBackgroundPath(Context context) {
        // Fixed name in internal storage: every writer and reader of the background meets here,
        // and getWallpaperPath returns the same file.
        return new File(context.getFilesDir(), "background.png").getAbsolutePath();
    }

    /**
     * Always lossless PNG, since the quality argument does not apply to that format. An
     * IOException is only logged, so the caller can't tell whether the save worked.
     */
    public static void saveBitmapBuffered(String path, Bitmap bitmap) {
        OutputStream out = null;
        try {
            // The 64 KB buffer batches the many small writes compress makes into few file writes.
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
        // Keeps whether the bitmap came from the caller, so the recycle at the end can tell the
        // two cases apart.
        Bitmap source = bitmap;
        if (source == null) {
            ScreenInfo screen = ScreenInfo.getInstance();
            // Decoded at the size stored in ScreenInfo, so the blur works on a screen-sized bitmap
            // rather than the full file.
            source = ImageLoader.decodeBitmap(null, getBackgroundPath(context), screen.screenWidth, screen.screenHeight);
        }
        Bitmap blurred = ImageProcessor.createBlurBitmap(source);
        if (blurred != null) {
            ImageLoader.getInstance(context).putBitmap("KEY_WALLPAPER_BLUR", blurred);
        }
        // Only a bitmap decoded here is recycled. One passed in stays the caller's, and the
        // blurred copy now lives in the cache, so neither may be recycled here.
        if (source != bitmap && source != null) {
            source.recycle();
        }
    }

    /**
     * Fills the shared ScreenInfo from the display metrics of the given context, in pixels of the
     * current orientation, and overwrites every field on each call. E.g. a 1080-px-wide screen
     * gives unitSize 196 (1080 / 5.5 truncated) and cropImageSize 392.
     */
    public static void saveScreenMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenInfo screen = ScreenInfo.getInstance();
        screen.screenWidth = metrics.widthPixels;
        screen.screenHeight = metrics.heightPixels;
        screen.density = metrics.density;
        // System dimensions are looked up by name in the android package; id 0 means the resource
        // is absent, and the height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        screen.statusBarHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        // The picture keypads are 5.5 keys wide, so at scale 1 they span the screen's width.
        screen.unitSize = (int) (metrics.widthPixels / 5.5f);
        // The cropped key pictures are twice the key size, so they stay sharp on larger keypads.
        screen.cropImageSize = screen.unitSize * 2;
        // Absent resource means no navigation bar here; hasNavigationBar instead falls back to
        // checking for menu and back keys.
        int showId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        screen.hasNavigationBar = showId > 0 && context.getResources().getBoolean(showId);
        int navId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        screen.navigationBarHeight = navId > 0 ? context.getResources().getDimensionPixelSize(navId) : 0;
    }

    /** Asks the launcher for a home-screen shortcut to the news screen. */
    public static void createNewsShortcut(Context context) {
        // The activity is named by a class-name string, so the shortcut intent resolves only while
        // that class exists in this package.
        Intent news = new Intent(Intent.ACTION_MAIN)
                .setClassName(context, "com.norvaria.headlines.activity.NewsActivity");
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "news")
                .setShortLabel(context.getString(R.string.news_shortcut_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_news_shortcut))
                .setIntent(news)
                .build();
        // With a null callback the launcher sends nothing back when the user accepts; the boolean
        // result, false where pinning is unsupported, is not used.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /** Stores the app's theme colour and accent. */
    public static void applyThemeColors(Context context, int color, int accent) {
        // Two separate writes, so a reader between them can see the new colour with the old
        // accent.
        BasePrefs prefs = new BasePrefs(context);
        prefs.putInt("THEME_COLOR", color);
        prefs.putInt("THEME_ACCENT_COLOR", accent);
    }

    /** Tells the lock screen that the wallpaper file changed. */
    public static void sendWallpaperTypeFirst(Context context) {
        // Both wallpaper messages go through sendWallpaperChange and differ only in the
        // CHANGE_WALLPAPER_TYPE extra, which is how the receiver tells them apart.
        sendWallpaperChange(context, 1000000);
    }

    /** Tells the lock screen to rebuild its blurred wallpaper. */
    public static void sendWallpaperTypeThird(Context context) {
        sendWallpaperChange(context, 1000002);
    }

    private static void sendWallpaperChange(Context context, int type) {
        Intent intent = new Intent("com.norvaria.headlines.action.CHANGE_WALLPAPER");
        intent.putExtra("CHANGE_WALLPAPER_TYPE", type);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Saves the wallpaper at src as a screen-sized copy at dest. */
    public static void copyWallpaper(String src, String dest, int width, int height) {
        // A failed decode writes nothing, so dest keeps whatever it held before.
        Bitmap bitmap = ImageLoader.decodeBitmap(null, src, width, height);
        if (bitmap != null) {
            saveBitmapBuffered(dest, bitmap);
            // The bitmap is only needed for the save, so it is freed at once.
            bitmap.recycle();
        }
    }

    /**
     * Byte-for-byte copy that replaces dest; failures are logged, not thrown, so the caller can't
     * tell whether dest is complete.
     */
    public static void copyFile(String src, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file; with a non-empty buffer it does not return
            // 0, so this loop stops at the end too.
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

    /**
     * Close failures are ignored: by then the data is written or the copy has already failed and
     * been logged.
     */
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
        // Whether the service actually starts depends on ACTIVE_LOCKER_START, so that flag must be
        // set before this call.
        restartLockScreenService(context);
    }

    /** Tells the user that the data the server sent could not be read. */
    public static void showDataGuardTip(Context context) {
        ToastUtils.showToast(context, R.string.data_guard_tip);
    }

    /** The share banner of the current lock (ShareImageUtil.createLockerShareBanner). */
    public static String getTattooPath(Context context) {
        return new File(context.getFilesDir(), "tattoo.png").getAbsolutePath();
    }

    /** The wallpaper share picture (ShareImageUtil.createShareImage). */
    public static String getShareHeaderPath(Context context) {
        return new File(context.getFilesDir(), "share_header.png").getAbsolutePath();
    }

    /** The photo of the online main-screen style, as shaped by LockOnlineStyleActivity. */
    public static String getOnlineStylePath(Context context) {
        return new File(context.getFilesDir(), "online_style.png").getAbsolutePath();
    }

    /** The pattern cell as drawn at rest. */
    public static String getPatternNormalPath(Context context) {
        return new File(context.getFilesDir(), "pattern_normal.png").getAbsolutePath();
    }

    /** The pattern cell as drawn when touched. */
    public static String getPatternMaskPath(Context context) {
        return new File(context.getFilesDir(), "pattern_mask.png").getAbsolutePath();
    }

    /** The user's picture for key {@code key} of the picture keypad (style 5). */
    public static String getPninPath(Context context, String key) {
        return getKeyPicturePath(context, "pnin_", key);
    }

    /** The masked (shaped) picture for key {@code key} of the picture keypad (style 5). */
    public static String getPninMaskPath(Context context, String key) {
        return getKeyPicturePath(context, "pnin_mask_", key);
    }

    /** The user's picture for cell {@code key} (1-9) of the picture pattern (style 3). */
    public static String getPpinPath(Context context, String key) {
        return getKeyPicturePath(context, "ppin_", key);
    }

    public static String getPpinMaskPath(Context context, String key) {
        return getKeyPicturePath(context, "ppin_mask_", key);
    }

    /** The user's picture for key {@code key} of the heart keypad (style 6). */
    public static String getLninPath(Context context, String key) {
        return getKeyPicturePath(context, "lnin_", key);
    }

    public static String getLninMaskPath(Context context, String key) {
        return getKeyPicturePath(context, "lnin_mask_", key);
    }

    /** The user's picture for key {@code key} of the ring keypad (style 7). */
    public static String getCninPath(Context context, String key) {
        return getKeyPicturePath(context, "cnin_", key);
    }

    public static String getCninMaskPath(Context context, String key) {
        return getKeyPicturePath(context, "cnin_mask_", key);
    }

    /** Piece {@code key} (0-11, row by row) of the grid picture (style 8), cut by CropGridPictureActivity. */
    public static String getGpinPath(Context context, String key) {
        return getKeyPicturePath(context, "gpin_", key);
    }

    public static String getGpinMaskPath(Context context, String key) {
        return getKeyPicturePath(context, "gpin_mask_", key);
    }

    /**
     * The key becomes part of the file name: getPninPath with "3" gives pnin_3.png and
     * getPninMaskPath with "3" gives pnin_mask_3.png, both in the files dir.
     */
    private static String getKeyPicturePath(Context context, String prefix, String key) {
        return new File(context.getFilesDir(), prefix + key + ".png").getAbsolutePath();
    }

    /**
     * Top-left corner of cell pos (1-9) of the picture pattern: a 3 x 3 grid over width x height,
     * each key centred in its cell, 1-3 on the top row.
     */
    public static Point getPpinKeyPosition(int pos, int width, int height, int keyWidth, int keyHeight) {
        // E.g. pos 5 on 300 x 300 with 60-px keys: the cell is 100, x = (4 % 3) * 100 + 20 = 120
        // and y = (4 / 3) * 100 + 20 = 120. A pos outside 1-9 lands outside the grid.
        int cellWidth = width / 3;
        int cellHeight = height / 3;
        return new Point((pos - 1) % 3 * cellWidth + (cellWidth - keyWidth) / 2,
                (pos - 1) / 3 * cellHeight + (cellHeight - keyHeight) / 2);
    }

    /** Heart keypad, in columns and rows of a 5 x 6 grid: digits 0-9, then the clear key (10). */
    private static final int[][] HEART_SLOTS = {
            {2, 4}, {1, 0}, {3, 0}, {0, 1}, {2, 1}, {4, 1}, {0, 2}, {4, 2}, {1, 3}, {3, 3}, {4, 5}};

    /**
     * Top-left corner of key pos (0-9, 10 = clear) of the heart keypad. The keys sit on a 5 x 6
     * grid spread over width x height: 1 2 on the lobes, 3 4 5 and 6 7 down the sides, 8 9 and 0
     * at the tip, clear bottom right. Example with 270 x 324 and 54 px keys: key 0 at (108, 216).
     */
    public static Point getLninKeyPosition(int pos, int width, int height, int keyWidth, int keyHeight) {
        // Slots run over 5 columns and 6 rows, so the free width splits into 4 steps and the free
        // height into 5, and the last column and row touch the far edges. In the 270 x 324 example
        // the clear key, slot (4, 5), lands at (216, 270). A pos above 10 is outside HEART_SLOTS
        // and throws.
        int stepX = (width - keyWidth) / 4;
        int stepY = (height - keyHeight) / 5;
        return new Point(HEART_SLOTS[pos][0] * stepX, HEART_SLOTS[pos][1] * stepY);
    }

    /**
     * Top-left corner of key pos (0-9, 10 = clear) of the ring keypad: digits 1-9 then 0
     * clockwise from the top on the ellipse inside width x height, clear in the middle.
     */
    public static Point getCninKeyPosition(int pos, int width, int height, int keyWidth, int keyHeight) {
        // Radii of the ellipse that the keys' top-left corners travel, kept in by half a key on
        // each side, so every key stays inside width x height.
        float radiusX = (width - keyWidth) / 2f;
        float radiusY = (height - keyHeight) / 2f;
        if (pos == 10) {
            // The ellipse centre, offset by the same half key, so the clear key sits in the
            // middle.
            return new Point((int) radiusX, (int) radiusY);
        }
        // Digit 1 takes index 0 at the top and digit 0 takes index 9, so the ten digits use the
        // ten slots of 36 degrees each.
        int index = pos == 0 ? 9 : pos - 1;
        // Subtracting a quarter turn puts index 0 at the top, and since screen y grows downwards,
        // rising angles go clockwise. E.g. 300 x 300 with 60-px keys (radius 120): key 1 at (120,
        // 0), and key 0 at about 234 degrees at (49, 22), just left of the top.
        double angle = Math.PI * 2 * index / 10 - Math.PI / 2;
        return new Point((int) (radiusX + radiusX * Math.cos(angle)), (int) (radiusY + radiusY * Math.sin(angle)));
    }

    /**
     * Top-left corner of piece pos (0-11) of the grid picture: 3 columns, 4 rows, row by row,
     * keys gap px apart.
     */
    public static Point getGpinKeyPosition(int pos, int keyWidth, int keyHeight, int gap) {
        // E.g. piece 7 with 100 x 80 keys and a gap of 10: column 1, row 2, so (110, 180).
        return new Point(pos % 3 * (keyWidth + gap), pos / 3 * (keyHeight + gap));
    }

    /** Weekday and date as the lock screen shows them, e.g. "Tue, Jan 14". */
    public static String getFormattedDate(Context context) {
        // Pattern and locale give names in the phone's language; the format is built anew on every
        // call.
        return new SimpleDateFormat("EEE, MMM d", context.getResources().getConfiguration().locale)
                .format(new Date());
    }

    /** Decodes an image file; null when it is missing, unreadable or too large for memory. */
    public static Bitmap decodeBitmapSafe(String path) {
        try {
            // decodeFile itself gives null for a missing or undecodable file; only the
            // out-of-memory case needs the catch.
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Logger.error("LockerUtils", "decode " + path + ": " + e);
            return null;
        }
    }

    /** Decodes a drawable resource; null when it is missing or too large for memory. */
    public static Bitmap loadBitmapFromResource(Resources resources, int resId) {
        try {
            return BitmapFactory.decodeResource(resources, resId);
        } catch (OutOfMemoryError e) {
            Logger.error("LockerUtils", "decode resource " + resId + ": " + e);
            return null;
        }
    }

    /**
     * Quality 0-100 applies to lossy formats such as JPEG; a failed write is only logged, as in
     * saveBitmapBuffered.
     */
    public static void saveBitmapWithQuality(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path), 64 * 1024);
            bitmap.compress(format, quality, out);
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

    /** Copies the bundled share picture (assets/share/share_locker.png) to path. */
    public static void copyShareAsset(Context context, String path) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open("share/share_locker.png");
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Logger.error("LockerUtils", "copy share asset to " + path + ": " + e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Opens another app at its launcher screen, if it has one. */
    public static void launchPackage(Context context, String packageName) {
        // getLaunchIntentForPackage gives null when the app is missing or has no launcher screen;
        // NEW_TASK is needed because the context need not be an activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Saves the bitmap as a PNG at path, scaled to cover width x height and centred. */
    public static void writeBitmapPng(String path, Bitmap bitmap, int width, int height) {
        // Cover scale: the larger ratio fills both sides and the overflow is cut evenly. E.g. a
        // 500 x 1000 bitmap into 1080 x 1920: scale max(2.16, 1.92) = 2.16, giving 1080 x 2160,
        // and the translate of -120 cuts 120 px from the top and from the bottom.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.translate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        // Bitmap filtering smooths the scaled pixels instead of picking the nearest one.
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        saveBitmapBuffered(path, screen);
        screen.recycle();
    }

    /** Makes the picture at path the lock-screen background, as a screen-sized copy. */
    public static void copyWallpaperBackground(String path) {
        ScreenInfo screen = ScreenInfo.getInstance();
        // Uses the application instance and the sizes in ScreenInfo, so saveScreenMetrics must
        // have filled them first.
        copyWallpaper(path, getBackgroundPath(LockerApplication.getInstance()), screen.screenWidth, screen.screenHeight);
    }

    /** Drops the cached blurred wallpapers, so they are made again from the new background. */
    public static void releaseWallpaperBitmaps(Context context) {
        // Both blur keys go, so no blurred image of the old background survives;
        // updateBlurWallpaper calls this before rebuilding them.
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.removeBitmap("KEY_WALLPAPER_BLUR");
        loader.removeBitmap("KEY_WALLPAPER_BG_BLUR");
    }

    /** Where the camera writes a photo taken for a new background. */
    public static String getTempPath() {
        // Fixed name, so each new photo overwrites the previous one.
        return new File(LockerApplication.getInstance().getFilesDir(), "camera_temp.jpg").getAbsolutePath();
    }

    /** Opens the gallery to pick a picture; it comes back to onActivityResult with request 16. */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The result arrives under request code 16, which the activity's onActivityResult must
        // match.
        activity.startActivityForResult(intent, 16);
    }

    /**
     * The file behind a picked picture: the path of a file Uri, else the MediaStore DATA column of
     * a content Uri. Null when the provider does not tell it.
     */
    public static String getFilePathFromUri(ContentResolver resolver, Uri uri) {
        // A file Uri already carries the path, so no provider is queried.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider has no DATA column, and the path then
                // stays null.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Logger.error("LockerUtils", "path of " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Options to decode the picture at path no larger than needed for width x height: the largest
     * power-of-two sample size that keeps both sides at least that long. An unreadable file gives
     * sample size 1.
     */
    public static BitmapFactory.Options getDecodeOptions(String path, int width, int height) {
        // width and height must be positive for the loop to end. E.g. a 4000 x 3000 image for 1000
        // x 700: 2 keeps 2000 x 1500, 4 keeps 1000 x 750, 8 would give 500 < 1000, so the sample
        // size is 4. For 1080 x 1920 the same image stays at 1, because 3000 / 2 is below 1920.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return options;
    }

    /** Tells the user that the picked picture could not be read. Any thread may call it. */
    public static void onPictureLost(final Activity activity) {
        // Toasts must be shown from the main thread, so the call is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(activity, R.string.picture_lost);
            }
        });
    }

    /**
     * Saves the picture at src as a JPEG at dest, scaled down to fit in width x height when it is
     * larger. A smaller picture keeps its size.
     */
    public static void compressImage(String src, String dest, int width, int height) {
        // The sample size keeps the decode small; the exact scaling follows.
        Bitmap bitmap = BitmapFactory.decodeFile(src, getDecodeOptions(src, width, height));
        if (bitmap == null) {
            Logger.error("LockerUtils", "compress: cannot decode " + src);
            return;
        }
        // Fit scale, the smaller ratio, so the whole picture stays inside. E.g. after a 4000 x
        // 3000 decode for 1080 x 1920: min(0.27, 0.64) = 0.27 gives 1080 x 810.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        saveBitmapWithQuality(dest, bitmap, 90, Bitmap.CompressFormat.JPEG);
        bitmap.recycle();
    }

    /**
     * The bitmap turned clockwise by degrees. The original is recycled once the turned copy exists;
     * without memory for the copy the original is returned unchanged.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        // 0, 360 and -360 all leave the bitmap as it is, with nothing recycled.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same bitmap when no change is needed, and recycling
            // it then would free the result.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            Logger.error("LockerUtils", "rotate: " + e);
            return bitmap;
        }
    }

    // about/update part (AboutActivity, ApkDownLoadService): self-update

    /** Where an update's APK downloaded from url is kept: the app's external Downloads dir. */
    public static String getBackgroundFile(Context context, String url) {
        // The file is named after the URL's last path segment, so two URLs ending alike share one
        // file.
        return new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Asks the update server whether a version newer than versionCode exists. If so, its
     * version_code, content_text, update_apk and latest_apk_download_url go to preferences and a
     * dialog offers it: an off-store APK (update_apk 1) is downloaded by ApkDownLoadService,
     * otherwise the store page of the update link opens. Else a toast says the app is current.
     */
    public static void checkUpdate(final Activity activity, final BasePrefs preferences,
            final String updateLink, final int versionCode) {
        // The query carries the installed version code, the update link URL-encoded so it survives
        // as one parameter, and the campaign from NetworkUtils.
        String url = "http://api.config.example/v0/lockheadlines/update?version_code=" + versionCode
                + "&package=" + Uri.encode(updateLink) + "&campaign=" + NetworkUtils.getCampaign(activity);
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(response);
                            // optInt gives 0 for a missing or non-numeric version_code, so such a
                            // reply is taken as "already current".
                            int latest = json.optInt("version_code");
                            if (latest <= versionCode) {
                                ToastUtils.showToast(activity, R.string.about_update_latest);
                                return;
                            }
                            // Stored before the dialog, so shouldShowUpdate can compare against
                            // them later even when the dialog is dismissed.
                            preferences.putInt("version_code", latest);
                            preferences.putString("content_text", json.optString("content_text"));
                            preferences.putInt("update_apk", json.optInt("update_apk"));
                            preferences.putString("latest_apk_download_url", json.optString("latest_apk_download_url"));
                            // The APK URL is passed only when update_apk is 1; otherwise "" sends
                            // the dialog to the store page. update_link falls back to the link
                            // this check was started with.
                            showUpdateDialog(activity, json.optString("version_name"), json.optString("content_text"),
                                    json.optInt("update_apk") == 1 ? json.optString("latest_apk_download_url") : "",
                                    json.optString("update_link", updateLink));
                        } catch (org.json.JSONException e) {
                            // A reply that is not valid JSON shows the data tip instead of any
                            // update message.
                            showDataGuardTip(activity);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        ToastUtils.showToast(activity, R.string.about_update_failed);
                    }
                });
        // Not cached, so every check asks the server again.
        request.setShouldCache(false);
        // The shared queue prepared by AppInitializer.init at start-up.
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    /** Offers the new version; apkUrl empty means "update from the store page of updateLink". */
    private static void showUpdateDialog(final Activity activity, String versionName, String content,
            final String apkUrl, final String updateLink) {
        // The reply can come after the activity is closing, and a dialog needs a live window.
        if (activity.isFinishing()) {
            return;
        }
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.about_update_found, versionName))
                .setMessage(content)
                .setPositiveButton(R.string.about_update_now, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // A non-empty URL means the off-store APK, downloaded by the service from
                        // EXTRA_URL.
                        if (!android.text.TextUtils.isEmpty(apkUrl)) {
                            Intent intent = new Intent(activity, com.norvaria.headlines.service.ApkDownLoadService.class);
                            intent.putExtra("EXTRA_URL", apkUrl);
                            activity.startService(intent);
                            ToastUtils.showToast(activity, R.string.about_update_downloading);
                        } else {
                            openStorePage(activity, updateLink);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** Opens updateLink: a web address as it is, a package name on the store. */
    private static void openStorePage(Context context, String updateLink) {
        // The "http" prefix also covers https links; anything else is taken as a package name for
        // the market scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink.startsWith("http")
                ? updateLink : "market://details?id=" + updateLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // With no app for the market scheme, the same package opens on the store's web page.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + updateLink));
            context.startActivity(intent);
        }
    }

    // pwcell: password cells on the lock screen

    /**
     * True when the entry is the time now as the phone shows it, hours then minutes ("0945" at
     * 9:45, or "2145" in 24-hour mode), which unlocks the keypads when TIME_PASSCODE is on.
     */
    public static boolean isCurrentTime(Context context, String entry) {
        // hh counts 12 for the noon and midnight hours, so 00:05 in 12-hour mode gives "1205".
        // Locale.US keeps the digits ASCII whatever the phone's language, and the entry is valid
        // only during the current minute.
        String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HHmm" : "hhmm";
        String now = new SimpleDateFormat(pattern, java.util.Locale.US).format(new java.util.Date());
        return now.equals(entry);
    }


    // msg: notification capture and the notification settings screen

    /**
     * Title and text of a notification, in that order (for a music player: artist and track).
     * From the extras since Android 4.4; before that, the first two texts of its content view.
     * Always two entries, empty where nothing was found.
     */
    public static java.util.List<String> getNotificationTexts(String packageName, android.app.Notification notification) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        // Title and text come from the extras on API 19 and later, and those two are all that is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= 19 && notification.extras != null) {
            CharSequence title = notification.extras.getCharSequence("android.title");
            CharSequence text = notification.extras.getCharSequence("android.text");
            texts.add(title == null ? "" : title.toString());
            texts.add(text == null ? "" : text.toString());
            return texts;
        }
        if (notification.contentView != null) {
            try {
                // Inflates the sender's remote views into a throwaway parent just to read their
                // texts; any failure is logged and leaves the list empty.
                android.view.View view = notification.contentView.apply(LockerApplication.getInstance(),
                        new android.widget.FrameLayout(LockerApplication.getInstance()));
                collectTexts(view, texts);
            } catch (Exception e) {
                Logger.error("LockerUtils", "texts of " + packageName + ": " + e);
            }
        }
        // Pads to at least two entries so callers can read indexes 0 and 1; a content view with
        // more texts keeps all of them.
        while (texts.size() < 2) {
            texts.add("");
        }
        return texts;
    }

    /**
     * Depth-first in child order, so texts come out in the order the layout declares them; empty
     * TextViews are skipped, and subclasses such as buttons are read too.
     */
    private static void collectTexts(android.view.View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (!android.text.TextUtils.isEmpty(text)) {
                texts.add(text.toString());
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The picture a notification carries: its big picture, else the large icon in its extras
     * (a chat avatar); null when it has neither as a bitmap.
     */
    public static Bitmap getNotificationBitmap(android.app.Notification notification) {
        if (android.os.Build.VERSION.SDK_INT >= 19 && notification.extras != null) {
            // The big picture is preferred to the large icon; a value stored as anything other
            // than a Bitmap is passed over.
            Object picture = notification.extras.get("android.picture");
            if (picture instanceof Bitmap) {
                return (Bitmap) picture;
            }
            Object largeIcon = notification.extras.get("android.largeIcon");
            if (largeIcon instanceof Bitmap) {
                return (Bitmap) largeIcon;
            }
        }
        return null;
    }

    /**
     * Opens the system screen that grants notification access (request 33); before Android 4.3,
     * the accessibility settings, where LockNotificationAccessibility is switched on.
     */
    public static void openPermissionSettings(Activity activity) {
        // The notification listener settings exist from API 18; earlier versions get the
        // accessibility settings instead.
        String action = android.os.Build.VERSION.SDK_INT >= 18
                ? "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
                : android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS;
        try {
            activity.startActivityForResult(new Intent(action), 33);
        } catch (android.content.ActivityNotFoundException e) {
            // Some ROMs lack the screen, so the general settings open instead, under the same
            // request code 33.
            activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 33);
        }
    }
    // misc (quick tools): members DragToolCellLayout calls

    /**
     * True when the package is installed; false for a null or unknown name.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null name is refused up front; otherwise this matches AppInfo.isAppInstalled.
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the lock screen is the iOS 7 like one: UNLOCK_MODE 0, slide right on a
     * horizontal pager (1 is slide up).
     */
    public static boolean isIOS7Theme() {
        // The same UNLOCK_MODE that indexes AppConstants.lockLayouts, where 0 is the horizontal
        // workspace.
        return com.norvaria.headlines.database.PrefDao.getInstance(LockerApplication.getInstance())
                .getInt("UNLOCK_MODE") == 0;
    }

    // core1: the lock window and its manager

    /** The packages of the home screen apps; messages from them are not shown. */
    public static ArrayList<String> launcherPackages = new ArrayList<String>();

    /** Fills launcherPackages with the apps that answer the home intent. */
    public static void loadLauncherPackages(Context context) {
        // Asks the package manager for the activities that answer the home intent.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ArrayList<String> packages = new ArrayList<String>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            // A package with several home activities is kept once.
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        // The list is filled first and then swapped in, so readers never see a half-filled list.
        launcherPackages = packages;
    }

    /** Whether the device draws its own navigation bar (no hardware keys). */
    public static boolean hasNavigationBar(Context context) {
        // The system's own flag decides when it exists; otherwise a device with neither a menu key
        // nor a back key is taken to draw its bar.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return context.getResources().getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /** Whether the package is installed and enabled. */
    public static boolean isPackageAvailable(Context context, String packageName) {
        try {
            // A disabled app counts as unavailable even though it is installed.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package in the foreground, "" when it can't be told. */
    public static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName top = ForegroundAppUtils.getTopActivity(context, am);
        // "" when unknown, so a contains check on a package list simply fails.
        return top != null ? top.getPackageName() : "";
    }

    /** Whether a home screen app is in the foreground. */
    public static boolean isHomeForeground(Context context) {
        // Rebuilds the launcher list on every call, so a newly installed or removed home app is
        // seen at once.
        loadLauncherPackages(context);
        return launcherPackages.contains(getForegroundPackage(context));
    }

    /** Whether the app's notification listener has been granted access. */
    public static boolean hasListenerPermission(Context context) {
        // True only when this package is among the enabled notification listeners.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Whether to show the update message: the server names a newer version (version_code) than
     * the one installed of updateLink, and the last notice is more than intervalHours ago.
     */
    public static boolean shouldShowUpdate(Context context, BasePrefs prefs, String updateLink, long noticeTime, int intervalHours) {
        // E.g. stored 45, installed 44, last notice 30 hours ago with a 24-hour interval: true.
        // The long constant keeps the hours-to-ms product from overflowing an int for long
        // intervals.
        int latest = prefs.getInt("version_code", 0);
        int installed = NetworkUtils.getVersionCode(context, updateLink);
        return installed > 0 && latest > installed
                && System.currentTimeMillis() - noticeTime > intervalHours * 3600000L;
    }

    /**
     * Opens what an unlock asked for: an activity of this app by class name (the plugin screen
     * gets the extra as EXTRA_PLUGIN), the call log or messages, the new wallpapers or styles, the
     * notification access settings, or another app. Nothing for an empty name, an ad (already
     * opened by its click) or a package that is not installed.
     */
    public static void dispatchPackageAction(Context context, String packageName, Object extra) {
        // These names mean there is nothing to open: empty, an ad already opened by its click, or
        // the fingerprint flag.
        if (TextUtils.isEmpty(packageName) || "EXTRA_ADS_URL".equals(packageName) || "FINGERPRINT_FLAG".equals(packageName)) {
            return;
        }
        Intent intent = null;
        if ("com.norvaria.headlines.action.PACKAGE_CHECK_MORE_WALLPAPER".equals(packageName)) {
            intent = new Intent().setClassName(context, "com.norvaria.headlines.activity.MainActivity");
            intent.putExtra("EXTRA_NEED_UPDATE", true);
        } else if ("com.norvaria.headlines.action.PACKAGE_CHECK_MORE_MAIN_SCREEN_STYLE".equals(packageName)) {
            intent = new Intent().setClassName(context, "com.norvaria.headlines.activity.MainActivity");
        } else if ("set.message".equals(packageName)) {
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        } else if ("com.android.phone".equals(packageName)) {
            intent = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
        } else if ("com.android.mms".equals(packageName)) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);
        } else if (packageName.startsWith(context.getPackageName() + ".")) {
            intent = new Intent().setClassName(context, packageName);
            if (extra instanceof Integer) {
                intent.putExtra("EXTRA_PLUGIN", (Integer) extra);
            }
        } else {
            // Any other name is an app; this intent is null when it is missing or has no launcher
            // screen.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        // resolveActivity rules out intents no activity handles, which would otherwise throw on
        // start.
        if (intent != null && context.getPackageManager().resolveActivity(intent, 0) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Window params of a full-screen window over the lock screen (weather, browser, notifications). */
    public static WindowManager.LayoutParams createOverlayLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From API 26 only the application-overlay type may be used for such windows; either type
        // needs the overlay permission that DeviceCompat.isPermissionEnabled checks.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Laid out over the whole screen, behind a translucent status bar; with MATCH_PARENT both
        // ways the window covers everything.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Whether messages are shown on the lock screen (notification preview on). */
    public static boolean isMessageAllowed() {
        // Off until the user enables it, since the default is false.
        return new AppPrefs(LockerApplication.getInstance()).getBoolean("NOTIFICATION_PREVIEW", false);
    }

    /**
     * The user's settings for the app's notifications attach to this id, so changing it makes a
     * new channel with default settings.
     */
    private static final String CHANNEL_ID = "headlines_messages";

    /** A status bar notification of the app; on Android O and later in the app's channel. */
    public static Notification buildNotification(Context context, String title, String text, PendingIntent intent) {
        // Creating a channel that already exists leaves its user settings alone, so doing it on
        // every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Below API 26 the channel id is ignored. Auto-cancel removes the notification once it is
        // tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }

    public static void showNotification(Context context, String title, String text, int id, PendingIntent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the notification already shown.
        nm.notify(id, buildNotification(context, title, text, intent));
    }

    /** The notification drawn by the given views. */
    public static void showNotificationWithViews(Context context, String title, String text, int id, PendingIntent intent, RemoteViews views) {
        Notification notification = buildNotification(context, title, text, intent);
        // The given views replace the standard layout after build, so title and text only serve
        // where the views are not used.
        notification.contentView = views;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /** Closes the status bar panel (needs EXPAND_STATUS_BAR). */
    @SuppressLint("WrongConstant")
    public static void collapseStatusBar(Context context) {
        try {
            // The status bar service is reached by its hidden name and method; the method was
            // renamed at API 17, hence the two names.
            Object statusBar = context.getSystemService("statusbar");
            String name = Build.VERSION.SDK_INT >= 17 ? "collapsePanels" : "collapse";
            statusBar.getClass().getMethod(name).invoke(statusBar);
        } catch (Exception e) {
            // Any reflection failure is only logged at debug level, and the panel stays as it is.
            Logger.debug("LockerUtils", "collapse: " + e);
        }
    }

    /** The photo of the "my photo" main-screen style, cut to its shape. */
    public static String getMyPhotoMaskPath(Context context) {
        return new File(context.getFilesDir(), "my_photo_mask.png").getAbsolutePath();
    }

    /** The boy's photo of the couple main-screen style, cut to its shape. */
    public static String getMyBoyMaskPath(Context context) {
        return new File(context.getFilesDir(), "my_boy_mask.png").getAbsolutePath();
    }

    /** The girl's photo of the couple main-screen style, cut to its shape. */
    public static String getMyGirlMaskPath(Context context) {
        return new File(context.getFilesDir(), "my_girl_mask.png").getAbsolutePath();
    }

    /** The photo of the puzzle main-screen style, cut to its shape. */
    public static String getPuzzleMaskPath(Context context) {
        return new File(context.getFilesDir(), "puzzle_mask.png").getAbsolutePath();
    }

    /**
     * Stops the lock screen service and starts it again while the locker is on (ACTIVE_LOCKER_START),
     * so it picks up changed settings; with the locker off it stays stopped.
     */
    public static void restartLockScreenService(Context context) {
        // Stopping first makes the service run its start-up again with the current settings.
        Intent service = new Intent(context, LockScreenService.class);
        context.stopService(service);
        if (PrefDao.getInstance(context).getBoolean("ACTIVE_LOCKER_START")) {
            context.startService(service);
        }
    }

    /** True at the first call of each day, for the daily analytics session. */
    public static boolean reportUmengOncePerDay(Context context) {
        BasePrefs prefs = new BasePrefs(context);
        // Day key in device time; the first call of each calendar day stores it and returns true,
        // later calls that day return false.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (today.equals(prefs.getString("UMENG_REPORT_DAY", ""))) {
            return false;
        }
        prefs.putString("UMENG_REPORT_DAY", today);
        return true;
    }

    // lock-screen messages: the apps whose notifications the cards read

    /** Chat apps: their notification's title is the sender and its text the message. */
    public static final List<String> chatPackages = Arrays.asList("com.whatsapp",
            "com.facebook.orca", "org.telegram.messenger", "com.tencent.mm", "jp.naver.line.android",
            "com.viber.voip", "com.skype.raider", "com.tencent.mobileqq", "com.google.android.apps.messaging",
            "com.android.mms");

    /** The apps whose icons the notification set-up card shows, most used first. */
    public static final List<String> importantPackages = Arrays.asList("com.whatsapp",
            "com.facebook.orca", "com.google.android.gm", "com.android.mms",
            "com.google.android.apps.messaging", "com.tencent.mm", "jp.naver.line.android");

    /** The launcher icon of an installed app; null when it is not installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // The icon as the package manager provides it for an installed app.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // shuffle wallpaper
    /**
     * Takes the wallpaper that the lock screen's shuffle set (AppPrefs SHUFFLE_WALLPAPER_FILE, in
     * the download dir) into the wallpaper settings: a copy joins the local wallpapers in
     * background_data and becomes the current background file and index.
     */
    public static void applyShuffleWallpaper(Context context) {
        AppPrefs settings = new AppPrefs(context);
        String downloadPath = settings.getString("SHUFFLE_WALLPAPER_FILE", "");
        // Nothing happens when no shuffle file is named or it has gone.
        if (TextUtils.isEmpty(downloadPath) || !new File(downloadPath).exists()) {
            return;
        }
        String dataPath = com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils.getDataFile(context,
                new File(downloadPath).getName());
        // A failed copy is only logged, so the preferences below are still updated.
        copyFile(downloadPath, dataPath);
        ArrayList<String> wallpapers = new ArrayList<String>();
        // The list is rebuilt from the wallpaper files on disk, so the new copy's index can be
        // found; indexOf gives -1 when the copy is not among them.
        com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils.fillWallpaperList(wallpapers, context);
        BasePrefs preferences = new BasePrefs(context);
        preferences.putString("CURRENT_BACKGROUND_FILE_NAME", dataPath);
        preferences.putInt("CURRENT_BACKGROUND_INDEX", wallpapers.indexOf(dataPath));
        settings.putString("NEW_WALLPAPER_FILE", "");
    }

    // lock styles

    /** Where the zip of the online style identity is downloaded to (as StyleDownloader.setDestination). */
    public static String getOnlineStylePath(Context context, String identity) {
        // Unlike the one-argument overload, which is a PNG in internal storage, this is the
        // downloaded zip under the app's external Downloads dir.
        return new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                "mainscreenstyle" + File.separator + identity).getAbsolutePath();
    }

    /** The directory the online styles are unzipped into, ending in a separator. */
    public static String getStyleDir(Context context) {
        // Ends with a separator so callers can append a style's name directly.
        return new File(context.getFilesDir(), "mainscreenstyle").getAbsolutePath() + File.separator;
    }

    /** The view as drawn now, at its size. */
    public static Bitmap captureView(android.view.View view) {
        // createBitmap refuses a zero side, so a view not yet laid out gives a blank 1 x 1 bitmap
        // instead of an error.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The wallpaper the style editors show: the lock-screen background file. */
    public static String getWallpaperPath(Context context) {
        return getBackgroundPath(context);
    }

    /**
     * Rebuilds the cached blurred wallpapers from the background at the saved blur
     * (BACKGROUND_BLUR_PROGRESS / 10 as radius; below 1 the background is not blurred first).
     */
    public static void updateBlurWallpaper(Context context) {
        // Old blurred images are dropped first, so a failed decode below leaves no blurred
        // wallpaper rather than a stale one.
        releaseWallpaperBitmaps(context);
        ScreenInfo screen = ScreenInfo.getInstance();
        Bitmap source = ImageLoader.decodeBitmap(null, getBackgroundPath(context), screen.screenWidth, screen.screenHeight);
        if (source == null) {
            return;
        }
        // E.g. progress 35 gives radius 3, while progress 9 gives 0 and skips the background blur.
        int blurRadius = new BasePrefs(context).getInt("BACKGROUND_BLUR_PROGRESS", 0) / 10;
        if (blurRadius >= 1) {
            Bitmap blurred = ImageProcessor.blur(source, blurRadius);
            if (blurred != null) {
                ImageLoader.getInstance(context).putBitmap("KEY_WALLPAPER_BG_BLUR", blurred);
                // The blurred background stays in the cache and becomes the source of the overlay
                // blur.
                source = blurred;
            }
        }
        // applyBlurAndCache does not recycle a bitmap passed in, so the cached background blur
        // stays usable.
        applyBlurAndCache(context, source);
    }

    /** Tells the lock screen the wallpaper changed, so it rebuilds its blurred wallpaper. */
    public static void notifyWallpaperChanged(Context context) {
        // Same message as sendWallpaperTypeThird.
        sendWallpaperTypeThird(context);
    }

    // pattern skins
    /**
     * The file name without its last {@code extensions} extensions (e.g. "star.zip", 1 -> "star").
     */
    public static String getTitle(String fileName, int extensions) {
        String title = fileName;
        // lastIndexOf > 0 keeps a leading dot, so ".zip" stays whole. E.g. "star.9.zip" with 2
        // gives "star"; asking for more extensions than there are stops at the bare name.
        for (int i = 0; i < extensions && title.lastIndexOf('.') > 0; i++) {
            title = title.substring(0, title.lastIndexOf('.'));
        }
        return title;
    }

    /** Where the downloaded pattern skin (or its unpacked folder) of this name lives. */
    public static String getPatternPath(Context context, String fileName) {
        File dir = context.getExternalFilesDir("pattern");
        // The external dir is null when shared storage is not available, so internal storage is
        // used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pattern");
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    // settings
    /**
     * Fills titleIds with title -> media id of the notification ringtones and returns the titles
     * in the order the ringtone manager lists them; null when the list cannot be read.
     */
    public static String[] loadNotificationRingtones(Context context, java.util.HashMap<String, Integer> titleIds) {
        android.media.RingtoneManager ringtoneManager = new android.media.RingtoneManager(context);
        ringtoneManager.setType(android.media.RingtoneManager.TYPE_NOTIFICATION);
        // A null cursor means the list could not be read, so null is returned.
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor == null) {
            return null;
        }
        ArrayList<String> titles = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String title = cursor.getString(android.media.RingtoneManager.TITLE_COLUMN_INDEX);
                titles.add(title);
                // Two ringtones with the same title both appear in the array, but the map keeps
                // the id of the later one.
                titleIds.put(title, cursor.getInt(android.media.RingtoneManager.ID_COLUMN_INDEX));
            }
        } finally {
            cursor.close();
        }
        return titles.toArray(new String[titles.size()]);
    }

    // crop pictures
    /** Saves the bitmap at path in the given format, at full quality. */
    public static void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        // Full quality, which changes only lossy formats.
        saveBitmapWithQuality(path, bitmap, 100, format);
    }

    /** The file called name in the app's storage, where the picture keys are read (getPninPath, ...). */
    public static String getDataPath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    // couple timer
    /** Sets a one-shot alarm that sends the broadcast intent at triggerAt; requestCode tells alarms apart. */
    public static void scheduleAlarm(Context context, Intent intent, int requestCode, long triggerAt) {
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT lets a second call with the same requestCode and an equal intent
        // replace the extras of the first.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP takes wall-clock time and wakes the device; since API 19 set may be delivered
        // later than triggerAt.
        am.set(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pending);
    }

    /** Cancels the alarm set by scheduleAlarm with the same action and requestCode. */
    public static void cancelAlarm(Context context, Intent intent, int requestCode) {
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent must have the same action, data and component, and the same requestCode, as
        // the scheduled one; extras do not count when matching.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pending);
        // Also cancels the PendingIntent itself, so it can't fire or be reused.
        pending.cancel();
    }
}
