/*
 * Builds share images with the Android Canvas API and saves them through LockerUtils. One image is
 * a full-screen share picture: a photo with two logo drawables on top. The other is a 1200x600
 * banner. It layers a blurred wallpaper, a logo, a 300x532 lock-screen miniature and a 270x479
 * unlock-page miniature, with a mask image over the top. Each public entry point creates a target
 * bitmap and calls private helpers that paint onto a passed Canvas at fixed pixel coordinates.
 * Helpers load wallpapers, key images and icons from app files, assets or resources, and mostly
 * swallow exceptions, so a failing part is simply left undrawn.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.BatteryPrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.image.ImageProcessor;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and the class holds no fields. Each call creates and recycles its own
 * bitmaps. Coordinates are fixed pixel values for three frames: the 1200x600 banner, the 300x532
 * lock-screen miniature and the 270x479 unlock-page miniature.
 */
public class ShareImageUtil {

    // 创建分享图片
    public static void createShareImage(Context context, ScreenInfo screenInfo, Bitmap photo) {
        // Makes a screen-sized image: the caller's photo fills it, share_logo_google goes
        // bottom-left, share_logo goes bottom-right, and the result is written to the share header
        // path. Only the created bitmap is recycled in the finally block; the photo is left for
        // the caller to manage.
        Bitmap bitmap = null;
        Canvas canvas = null;
        Paint paint = null;

        try {

            // 创建分享图
            bitmap = Bitmap.createBitmap(screenInfo.screenWidth, screenInfo.screenHeight, getBitmapConfig(screenInfo));
            canvas = new Canvas(bitmap);

            // 创建画笔
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // 绘制背景
            int width = photo.getWidth();
            int height = photo.getHeight();
            // Source covers the whole photo and dest the whole screen, so aspect ratio is not
            // kept. For example, a 540x960 photo on a 1080x1920 screen is doubled on both axes.
            Rect source = new Rect(0, 0, width, height);
            Rect dest = new Rect(0, 0, screenInfo.screenWidth, screenInfo.screenHeight);
            canvas.drawBitmap(photo, source, dest, paint);

            // Google 版权
            drawGoogleLogo(context, canvas, paint, screenInfo);

            // 分享图标
            drawShareLogo(context, canvas, paint, screenInfo);

            // 保存图片
            LockerUtils.saveBitmapBuffered(LockerUtils.getShareHeaderPath(context), bitmap);

        } catch (Exception exception) {
            // Any failure is only logged, so no file is saved. The empty-string prefix turns a
            // null message into the text "null" rather than passing null to the logger.
            Logger.debug("ZTShareImageUtil", "" + exception.getMessage());
        } finally {
            recycleBitmap(bitmap);
        }
    }

    /**
     * Composites the banner back to front. First the blurred wallpaper fills the whole banner,
     * then the locker logo goes at (34,140). Next come the lock-screen miniature at (534,40) and
     * the unlock-page miniature at (836,82). The mask image is drawn last at (510,21). unlockMode
     * picks the lock-screen overlay and style picks the unlock page. The banner is saved as a PNG
     * to the tattoo path.
     */
    public static void createLockerShareBanner(Context context, UnlockSettings us, int style, int unlockMode, ScreenInfo screenInfo, float y) {
        Bitmap banner = null;
        Bitmap icon = null;
        Bitmap preview = null;
        Canvas canvas;
        Paint paint;
        try {
            banner = Bitmap.createBitmap(1200, 600, getBitmapConfig(screenInfo));
            canvas = new Canvas(banner);
            // The draw filter adds anti-aliasing and bitmap filtering to every draw on this
            // canvas, including helper draws that use a plain Paint.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            drawWallpaper(context, canvas, 1200, 600, screenInfo);
            drawLockerLogo(context, canvas, paint);
            drawSmallPreview(context, us, unlockMode, screenInfo, canvas, y);
            drawPreviewPage(context, us, style, screenInfo, canvas, y);
            // The mask is drawn after both miniatures so it lies over them. extractThumbnail
            // scales and centre-crops it to exactly 620x580, which reaches x 1130 and y 601 on the
            // banner.
            preview = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_locker_mask);
            icon = ThumbnailUtils.extractThumbnail(preview, 620, 580);
            canvas.drawBitmap(icon, 510, 21, paint);
            // PNG at quality 100 stores the banner without lossy compression and keeps its alpha
            // channel.
            LockerUtils.saveBitmapWithQuality(LockerUtils.getTattooPath(context), banner, 100, Bitmap.CompressFormat.PNG);

        } catch (OutOfMemoryError | Exception e) {
            Logger.debug("ZTShareImageUtil", e.getMessage());
            LockerUtils.copyShareAsset(context, LockerUtils.getTattooPath(context));
        } finally {
            // All three are recycled whether or not saving worked. recycleBitmap ignores the ones
            // still null because the failure came before they were created.
            recycleBitmap(banner);
            recycleBitmap(preview);
            recycleBitmap(icon);
        }
    }

    /**
     * Renders the unlock page into an offscreen 270x479 bitmap and draws it onto the banner canvas
     * at (836,82). The blurred wallpaper goes first, then the pattern or key pad for showStyle.
     * Style 1 draws the passcode pattern and styles 3 to 8 draw key pads; 2 and any other value
     * leave only the wallpaper.
     */
    public static void drawPreviewPage(Context context, UnlockSettings us, int showStyle, ScreenInfo screenInfo, Canvas canvas, float y) {
        Bitmap bg = null;
        Bitmap icon = null;
        Canvas bgCanvas = null;
        Paint paint = null;

        try {
            bg = Bitmap.createBitmap(270, 479, getBitmapConfig(screenInfo));
            bgCanvas = new Canvas(bg);
            bgCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            drawWallpaper(context, bgCanvas, 270, 479, screenInfo);

            switch (showStyle) {
                case 1:
                    drawPasscodeStyle1(context, bgCanvas, us, screenInfo);
                    break;
                case 3:
                    drawNumberPadStyle3(context, bgCanvas, us, screenInfo);
                    break;
                case 4:
                    drawNumberPadStyle4(context, bgCanvas, us, screenInfo);
                    break;
                case 5:
                    drawNumberPadStyle5(context, bgCanvas, us, screenInfo);
                    break;
                case 6:
                    drawNumberPadStyle6(context, bgCanvas, us, screenInfo);
                    break;
                case 7:
                    drawNumberPadStyle7(context, bgCanvas, us, screenInfo);
                    break;
                case 8:
                    drawNumberPadStyle8(context, bgCanvas, us, screenInfo);
                    break;
            }

            // Asking extractThumbnail for the bitmap's own 270x479 size keeps the full frame with
            // no crop before it is placed on the banner.
            icon = ThumbnailUtils.extractThumbnail(bg, 270, 479);
            canvas.drawBitmap(icon, 836, 82, paint);
        } catch (OutOfMemoryError | Exception e) {
            Logger.debug("ZTShareImageUtil", "" + e.getMessage());
            // Like the caller, a failure here copies the fallback asset to the banner path.
            LockerUtils.copyShareAsset(context, LockerUtils.getTattooPath(context));
        } finally {
            recycleBitmap(bg);
            recycleBitmap(icon);
        }
    }

    /**
     * Renders the 300x532 lock-screen miniature and draws it on the banner at (534,40). It draws
     * the unblurred wallpaper stretched over the frame, then the battery, clock, date and alarm,
     * the slide hint, and the notify and camera buttons. For showStyle 1 it adds the online style
     * image. The caller passes its unlock mode as showStyle.
     */
    public static void drawSmallPreview(Context context, UnlockSettings us, int showStyle, ScreenInfo screenInfo, Canvas canvas, float y) {
        Bitmap bg = null;
        Bitmap icon = null;

        try {
            bg = Bitmap.createBitmap(300, 532, getBitmapConfig(screenInfo));
            Canvas bgCanvas = new Canvas(bg);
            bgCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            Rect bounds = new Rect(0, 0, 300, 532);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Order is back to front: wallpaper first, then the controls over it, and the style
            // image last so nothing covers it.
            drawWallpaperBackground(context, bgCanvas, screenInfo, bounds, paint);
            drawBattery(context, bgCanvas, us, screenInfo);
            drawClockSection(context, bgCanvas, us, screenInfo);
            drawSlideUnlock(context, bgCanvas, us, screenInfo);
            drawNotifyButton(context, bgCanvas, us, screenInfo);
            drawCameraButton(context, bgCanvas, us, screenInfo);

            // Only value 1 adds an overlay; any other value leaves the plain lock screen.
            switch (showStyle) {
                case 1:
                    drawPhotoBackground(context, bgCanvas, paint, us, screenInfo);
                    break;
            }

            icon = ThumbnailUtils.extractThumbnail(bg, 300, 532);
            canvas.drawBitmap(icon, 534, 40, paint);
        } catch (OutOfMemoryError | Exception e) {
            Logger.error("ZTShareImageUtil", e.getMessage());
            // A failure copies the fallback asset to the banner path, the same as in the other
            // banner steps.
            LockerUtils.copyShareAsset(context, LockerUtils.getTattooPath(context));
        } finally {
            recycleBitmap(bg);
            recycleBitmap(icon);
        }
    }

    /**
     * Returns ARGB_8888, 4 bytes per pixel, for every bitmap created through it. screenInfo is not
     * read.
     */
    private static Bitmap.Config getBitmapConfig(ScreenInfo screenInfo) {
        return Bitmap.Config.ARGB_8888;
    }

    // 绘制背景
    private static void drawWallpaper(Context context, Canvas canvas, int width, int height, ScreenInfo screenInfo) {
        // Draws the blurred wallpaper, scaled and centre-cropped to width x height, at the canvas
        // origin. The stored background file is used when it exists, otherwise the bundled default
        // wallpaper asset. Any exception is swallowed, which leaves the target canvas without a
        // background.
        Bitmap screen = null;
        Bitmap bg = null;
        Bitmap bgScaled = null;
        Bitmap bgCut = null;
        InputStream is = null;

        try {
            // 创建分享图
            screen = Bitmap.createBitmap(screenInfo.screenWidth, screenInfo.screenHeight, getBitmapConfig(screenInfo));
            Canvas bgCanvas = new Canvas(screen);
            bgCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            Rect dest = new Rect(0, 0, screenInfo.screenWidth, screenInfo.screenHeight);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.outHeight = screenInfo.screenHeight;
            opt.outWidth = screenInfo.screenWidth;
            opt.inPreferredConfig = getBitmapConfig(screenInfo);

            String filePath = LockerUtils.getBackgroundPath(context);
            File file = new File(filePath);
            if (file.exists()) {
                bg = BitmapFactory.decodeFile(LockerUtils.getBackgroundPath(context), opt);
            } else {
                String fileName = "file:///android_asset/wallpaper/default_wallpaper_1.png".substring(22);
                is = LockerApplication.getInstance().getAssets().open(fileName);
                bg = BitmapFactory.decodeStream(is);
            }

            // The blur is applied before cropping. So the banner and unlock-page backgrounds are
            // blurred, while drawWallpaperBackground, used for the lock-screen miniature, is not.
            bgScaled = ImageProcessor.createBlurBitmap(bg);

            int bgWidth = bgScaled.getWidth();
            int bgHeight = bgScaled.getHeight();
            Rect source = new Rect(0, 0, bgWidth, bgHeight);
            bgCanvas.drawBitmap(bgScaled, source, dest, paint);

            // 截取
            bgCut = ThumbnailUtils.extractThumbnail(bgScaled, width, height);
            canvas.drawBitmap(bgCut, 0, 0, paint);
        } catch (Exception e) {
        } finally {
            // The stream is opened only on the asset branch, so it is null when the background
            // file was used.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            recycleBitmap(bg);
            recycleBitmap(bgScaled);
            recycleBitmap(bgCut);
            recycleBitmap(screen);
        }
    }

    // 画分享背景
    private static void drawWallpaperBackground(Context context, Canvas canvas, ScreenInfo screenInfo, Rect bounds, Paint paint) {
        // Uses the same background source as drawWallpaper but draws it unblurred and stretched
        // into bounds with the caller's paint, without cropping. For example, 1080x1920 into
        // 300x532 scales by about 0.278 across and 0.277 down. A missing or failed decode leaves
        // bounds unpainted.
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.outHeight = screenInfo.screenHeight;
            opt.outWidth = screenInfo.screenWidth;
            opt.inPreferredConfig = getBitmapConfig(screenInfo);

            String filePath = LockerUtils.getBackgroundPath(context);
            File file = new File(filePath);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(LockerUtils.getBackgroundPath(context), opt);
            } else {
                String fileName = "file:///android_asset/wallpaper/default_wallpaper_1.png".substring(22);
                is = LockerApplication.getInstance().getAssets().open(fileName);
                bitmap = BitmapFactory.decodeStream(is);
            }

            // If the file cannot be decoded the bitmap is null, so this line throws. The catch
            // swallows it and nothing is drawn.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Rect source = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap, source, bounds, paint);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            recycleBitmap(bitmap);
        }
    }

    // 锁屏分享图标
    private static void drawLockerLogo(Context context, Canvas canvas, Paint paint) {
        // Draws the share_locker_logo drawable at (34,140) on the banner, at the drawable's own
        // pixel size.
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass decodes bounds only and returns no bitmap. Going through
            // decodeResource also fills in the density fields of opt from the resources.
            opt.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(context.getResources(), R.drawable.share_locker_logo, opt);

            opt.inSampleSize = 1;
            opt.inScaled = true;
            // The first decode left the display density in inTargetDensity. Copying it into
            // inDensity makes source and target densities equal, so the second decode keeps the
            // image's own pixel size instead of rescaling it for the screen.
            opt.inDensity = opt.inTargetDensity;
            opt.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_locker_logo, opt);

            canvas.drawBitmap(bitmap, 34, 140, paint);
        } catch (Exception e) {
        } finally {
            recycleBitmap(bitmap);
        }
    }

    // Logo
    private static void drawShareLogo(Context context, Canvas canvas, Paint paint, ScreenInfo screenInfo) {
        // Places the share logo so its bottom-right corner is 15 px inside the screen's
        // bottom-right. For example, a 100x40 logo on a 1080x1920 screen has its top-left at
        // (965,1865).
        Bitmap logo = null;

        try {
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_logo);
            int logoWidth = logo.getWidth();
            int logoHeight = logo.getHeight();
            canvas.drawBitmap(logo, screenInfo.screenWidth - logoWidth - 15, screenInfo.screenHeight - logoHeight - 15, paint);
        } catch (Exception e) {
        } finally {
            recycleBitmap(logo);
        }
    }

    // Google 版权
    private static void drawGoogleLogo(Context context, Canvas canvas, Paint paint, ScreenInfo screenInfo) {
        // Places share_logo_google with its left edge 30 px in and its bottom 15 px above the
        // screen's bottom. A decode failure is swallowed and nothing is drawn.
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_logo_google);
            canvas.drawBitmap(bitmap, 30, screenInfo.screenHeight - bitmap.getHeight() - 15, paint);
        } catch (Exception e) {
        } finally {
            recycleBitmap(bitmap);
        }
    }

    // 绘制左右滑动解锁
    private static void drawSlideUnlock(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {

        // slideType 0 draws slideText in the asset font (style 1), centred at x 150, half of the
        // 300-wide miniature, on baseline 502. Any other value draws the 15x26 vertical-slide icon
        // instead.
        if (us.slideType == 0 /*左右滑动*/) {
            drawTextWithFont(context, canvas, us.slideText, 20, us.slideTextColor, 1, 150, 502);
        } else /*上下滑动*/ {
            int width = 15;
            int height = 26;

            // ty = 502 - 26 = 476 puts the icon's bottom on the same 502 line as the text
            // baseline. x 142 puts its centre at 149.5, matching the text centre.
            drawIcon(context, canvas, R.drawable.vertical_slide_unlock, width, height, us.slideIconColor, 142, 502 - height);
        }
    }

    // 绘制通知按钮
    private static void drawNotifyButton(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        // The notify icon is 21x21 at (15,496). The camera icon at x 264 ends at 285, which
        // mirrors the 15 px margin on the 300-wide frame.
        drawIcon(context, canvas, R.drawable.btn_ic_notify, 21, 21, us.notifyIconColor, 15, 496);
    }

    // 绘制相机按钮
    private static void drawCameraButton(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        drawIcon(context, canvas, R.drawable.btn_ic_camera, 21, 21, us.cameraIconColor, 264, 496);
    }

    // 绘制电池状态
    private static void drawBattery(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        // Draws the battery icon, an optional charging badge and the percentage text near the
        // top-right of the miniature. It uses the level and status last stored in BatteryPrefs,
        // not a live reading.
        String level = null;
        int posX = 273;
        int posY = 25;
        int batteryTextSize = 44;
        int batteryIconSize = 12;

        // 字体
        Paint paint = new Paint();
        paint.setTextSize(batteryTextSize * 0.3f);

        // 获得电池状态
        BatteryPrefs batteryPrefs = BatteryPrefs.getInstance(context);
        // With nothing stored, the level defaults to 40 and the status to unknown. The preview
        // then shows the battery_level_m icon, "40%" and no charging badge.
        int batteryLevel = batteryPrefs.getInt("BATTERY_LEVEL", 40);
        int batteryStatus = batteryPrefs.getInt("BATTERY_STATUS", BatteryManager.BATTERY_STATUS_UNKNOWN);

        int batteryIcon = 0;
        // Thresholds are inclusive upper bounds: 20 or less gives low, 21 to 40 gives m, 41 to 70
        // gives h, 71 to 90 gives xh, and above 90 gives xxh. For example, 85 selects
        // battery_level_xh and 20 selects battery_low.
        if (batteryLevel <= 20) {
            batteryIcon = R.drawable.battery_low;
        } else if (batteryLevel <= 40) {
            batteryIcon = R.drawable.battery_level_m;
        } else if (batteryLevel <= 70) {
            batteryIcon = R.drawable.battery_level_h;
        } else if (batteryLevel <= 90) {
            batteryIcon = R.drawable.battery_level_xh;
        } else {
            batteryIcon = R.drawable.battery_level_xxh;
        }

        level = batteryLevel + "%";
        Rect rect = new Rect();
        // The text is measured at 13.2 px (44 x 0.3), the same size it is drawn at. The 12 px icon
        // then goes one text width left and one text height up from (273,25); a 24x10 text box
        // puts it at (249,15).
        paint.getTextBounds(level, 0, level.length(), rect);

        // 绘制电量图标
        drawIcon(context, canvas, batteryIcon, batteryIconSize, batteryIconSize, us.textColor,
                posX - rect.width(), posY - rect.height());

        // 绘制充电图标
        boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
        if (charging) {
            // A tint of 0 tells drawIcon to skip tinting, so the charging badge keeps its drawable
            // colours. It uses the same anchor (273,25) as the text.
            drawIcon(context, canvas, R.drawable.battery_charging, batteryIconSize, batteryIconSize, 0, posX, posY);
        }

        // 绘制文字
        int left = posX;
        int top = posY;
        // The text is centre-aligned, so 273 is the middle of the percentage string and 25 is its
        // baseline.
        drawTextWithFont(context, canvas, level, batteryTextSize * 0.3f, us.textColor, 0, left, top);
    }

    // 绘制时间,日期,闹钟
    private static void drawClockSection(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        // Only delegates; all of the clock, date and alarm drawing happens in drawClockAndDate.
        drawClockAndDate(context, canvas, us, screenInfo);
    }

    // 绘制时间，日期，和闹钟
    private static void drawClockAndDate(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        // Draws the current time, the formatted date under it and the alarm icon to the right of
        // the time. When alarmText is non-empty it also draws that text on the date line. Every
        // position derives from the measured time text at 46.2 px (66 x 0.7).
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        boolean is24H = android.text.format.DateFormat.is24HourFormat(context);
        CharSequence systemTimeFormat24 = "kk:mm";
        CharSequence systemTimeFormat12 = "h:mm";
        // The pattern follows the system 24-hour setting. The 12-hour pattern has no AM/PM marker,
        // so 3:05 afternoon shows as "3:05".
        CharSequence timeFormat = is24H ? systemTimeFormat24 : systemTimeFormat12;
        CharSequence systemTime = android.text.format.DateFormat.format(timeFormat, calendar);

        int textSize = 66;

        // 绘制时间
        String time = systemTime.toString();
        Paint paint = new Paint();
        paint.setTextSize(textSize * 0.7f);
        Rect rect = new Rect();
        paint.getTextBounds(time, 0, time.length(), rect);

        // 45是闹钟大小
        int alarmSize = 45;

        // 时间左右的X和Y
        int tx, ty;
        // Worked example with a time 100 px wide: left = (300 - 100 - 45) / 2 = 77, tx = 77 x 2 =
        // 154, then 154 - 15 = 139. With centre alignment, 139 is the time's centre. ty is half
        // the text height plus 120, so a 34 px tall time gives baseline 137.
        int left = ((300 - rect.width() - alarmSize) / 2);
        tx = left << 1;
        tx = tx - alarmSize / 3;
        ty = rect.height() / 2 + 120;
        drawText(context, canvas, time, textSize * 0.7f, us.textColor, tx, ty);

        // 绘制日期
        String date = LockerUtils.getFormattedDate(context);

        // 日期大小
        Paint datePaint = new Paint();
        datePaint.setTextSize(0.3f * 44);
        Rect dateRect = new Rect();
        datePaint.getTextBounds(date, 0, date.length(), dateRect);
        // The date baseline is half the time height plus half the date height below the time
        // baseline. For example, 34 and 10 give 137 + 17 + 5 = 159. The date is centred on the
        // same tx as the time.
        int dateY = rect.height() / 2 + ty + dateRect.height() / 2;

        drawTextWithFont(context, canvas, date, 0.3f * 44, us.textColor, 0, tx, dateY);

        // 绘制闹钟
        paint = new Paint();
        paint.setTextSize(0.3f * 44);
        int alarmW = alarmSize;

        // The alarm icon starts 15 px after left + time width, e.g. 77 + 100 + 15 = 192. Its y of
        // ty - 45 + 11 puts its bottom 11 px below the time baseline; with ty 137 its top is at
        // 103.
        int alarmX = rect.width() + left + 15;
        drawIcon(context, canvas, us.alarmIconRes, alarmW, alarmW, 0, alarmX, ty - alarmW + 11);

        String alarm = us.alarmText;
        if (!TextUtils.isEmpty(alarm)) {
            // The alarm text is centred at alarmX + 22, about the middle of the 45 px icon, on the
            // date baseline. It is coloured with plugin_calendar_color rather than textColor.
            drawTextWithFont(context, canvas, alarm, 0.3f * 44, context.getResources().getColor(R.color.plugin_calendar_color), 0, alarmX + 22, dateY);
        }
    }

    /**
     * Returns a color filter for turning a bitmap in the specified color so that it may be drawn in that color.
     *
     * @param color The color to which we are setting the bitmap.
     * @return A color filter for painting the bitmap specified color.
     */
    private static ColorMatrixColorFilter createTintFilter(int color) {
        ColorMatrixColorFilter tintFilter = null;
        // Scale each channel relative to 0xFFF0F0F0 so the bitmap is drawn in the tint colour.
        float scaleR = ((float) Color.red(color)) / Color.red(0xFFF0F0F0);
        float scaleG = ((float) Color.green(color)) / Color.green(0xFFF0F0F0);
        float scaleB = ((float) Color.blue(color)) / Color.blue(0xFFF0F0F0);
        float scaleA = ((float) Color.alpha(color)) / Color.alpha(0xFFF0F0F0);
        // The matrix has no offset column, so black and fully transparent pixels stay unchanged.
        // For example, tint 0xFF787878 gives 120/240 = 0.5 on each colour channel and 255/255 = 1
        // on alpha. A source channel of 240 becomes 120, and 255 becomes about 128.
        tintFilter = new ColorMatrixColorFilter(
                new float[]{
                        scaleR, 0, 0, 0, 0,
                        0, scaleG, 0, 0, 0,
                        0, 0, scaleB, 0, 0,
                        0, 0, 0, scaleA, 0
                });

        return tintFilter;
    }

    /**
     * Draws the enter-passcode title, then a 3x3 grid of pattern dots in 67 px cells starting at
     * (34,166). The centre cell uses the mask image and the other eight use the normal image, both
     * loaded from app files. The normal image's size is used to scale both. A failed load throws
     * on getWidth, and the grid is skipped.
     */
    private static void drawPasscodeStyle1(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        Bitmap patternNormal = null;
        Bitmap patternMask = null;

        try {
            patternNormal = LockerUtils.decodeBitmapSafe(LockerUtils.getPatternNormalPath(context.getApplicationContext()));
            patternMask = LockerUtils.decodeBitmapSafe(LockerUtils.getPatternMaskPath(context.getApplicationContext()));

            Matrix matrix = new Matrix();
            Paint paint;
            int bw = patternNormal.getWidth();
            int bh = patternNormal.getHeight();

            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us.textColor, 0, 135, 105 + 39);

            paint = new Paint();
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (i == 1 && j == 1) {
                        // The centre cell, i = 1 and j = 1, sits at x 34 + 67 = 101 and y 166 + 67
                        // = 233. All cells use scaleW 0.75.
                        drawScaledBitmap(patternMask, canvas, 2 * 17 + 67 * j, 199 - 33 + 67 * i, matrix, paint, 67, 67, bw, bh, 0.75f);
                    } else {
                        drawScaledBitmap(patternNormal, canvas, 2 * 17 + 67 * j, 199 - 33 + 67 * i, matrix, paint, 67, 67, bw, bh, 0.75f);
                    }
                }
            }

            // These are recycled as soon as drawing ends. The later recycleBitmap calls then find
            // them already recycled and skip them.
            patternNormal.recycle();
            patternMask.recycle();
        } catch (Exception e) {
        } finally {
            recycleBitmap(patternNormal);
            recycleBitmap(patternMask);
        }
    }

    /**
     * Draws a 3x3 key grid in 67 px cells from (34,140), plus a fourth row with a key in the
     * middle column and the clear icon in the right column. White digit labels are then centred on
     * each key. Key backgrounds and the clear icon share one paint tinted with keyColor at alpha
     * 180.
     */
    private static void drawNumberPadStyle4(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        Bitmap keyBackground = null;
        Bitmap clearIcon = null;

        try {
            keyBackground = LockerUtils.loadBitmapFromResource(context.getApplicationContext().getResources(), us.keyBackgroundRes);
            clearIcon = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.clear);

            Matrix matrix = new Matrix();
            Paint paint;
            int bw = keyBackground.getWidth();
            int bh = keyBackground.getHeight();

            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us.keyColor, 0, 135, 98);
            drawPasscodeDots(context, canvas, 120, us.keyColor, us.passcodeLength, screenInfo);

            paint = new Paint();
            paint.setColorFilter(createTintFilter(us.keyColor));
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAlpha(180);

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    drawScaledBitmap(keyBackground, canvas, 2 * 17 + 67 * j, 140 + 67 * i, matrix, paint, 67, 67, bw, bh, 0.75f);
                }
            }
            // 379 - 38 = 341 = 140 + 3 x 67, the fourth row. x 101 is column 1, and 334 - 166 =
            // 168 on the next line is column 2.
            drawScaledBitmap(keyBackground, canvas, 2 * 17 + 67 * 1, 379 - 38, matrix, paint, 67, 67, bw, bh, 0.75f);
            drawScaledBitmap(clearIcon, canvas, 334 - 166, 379 - 38, matrix, paint, 67, 67, clearIcon.getWidth(), clearIcon.getHeight(), 0.75f);

            Paint text = new Paint();
            text.setAntiAlias(true);
            text.setFilterBitmap(true);
            text.setDither(true);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(20);
            text.setColor(context.getResources().getColor(android.R.color.white));

            Paint.FontMetrics fontMetrics = text.getFontMetrics();
            // baselineOffset moves the baseline so the glyph box, from ascent to bottom, is
            // centred vertically on the key centre given to drawText.
            float baselineOffset = (fontMetrics.bottom - fontMetrics.ascent) / 2 - fontMetrics.bottom;

            // The loop variable y is the column and x is the row. So x * 3 + y + 1 labels the
            // first row 1 to 3, the second 4 to 6 and the third 7 to 9.
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    float left = getKeyCenterX(y, 2 * 17, 67);
                    float top = getKeyCenterY(x, 140, 67);
                    // For example, row 1, column 2 gets label 6, centred at x = 2 x 67 + 34 + 33.5
                    // = 201.5 and y = 1 x 67 + 140 + 33.5 = 240.5.
                    canvas.drawText(String.valueOf(x * 3 + y + 1), left, top + baselineOffset, text);
                }
            }
            // The 0 label is centred at (134.5, 374.5), the middle of the fourth-row key whose
            // top-left is (101,341).
            canvas.drawText(String.valueOf(0), getKeyCenterX(1, 2 * 17, 67), getKeyCenterY(3, 140, 67) + baselineOffset, text);
        } catch (Exception e) {
        } finally {
            recycleBitmap(clearIcon);
            recycleBitmap(keyBackground);
        }
    }

    /**
     * Loads eleven key images and draws the title, the passcode dots and each key. Digits 0 to 9
     * come from the mask file, else the custom file, else the picture_add placeholder. Key 10 is
     * the clear icon tinted with pninColor. Positions come from getKeyPosition, offset by
     * (34,140).
     */
    private static void drawNumberPadStyle5(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        String maskPath;
        String[] keys = new String[11];
        Map<String, Bitmap> keyBitmapMap = new HashMap<String, Bitmap>();

        try {
            for (int i = 0; i < 11; i++) {
                keys[i] = String.valueOf(i);
            }
            for (int i = 0; i < 11; i++) {
                maskPath = LockerUtils.getPninMaskPath(context, String.valueOf(i));
                File maskFile = new File(maskPath);
                // Index 10 is the last pass, so break ends the loop just after the tinted clear
                // key is stored, with no file lookups for it.
                if (i == 10) {
                    keyBitmapMap.put(String.valueOf(i), createTintedClearBitmap(context, us.pninColor));
                    break;
                }
                if (maskFile.exists()) {
                    keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(maskPath));
                } else {
                    String path = LockerUtils.getPninPath(context, String.valueOf(i));
                    File file = new File(path);
                    if (file.exists()) {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(path));
                    } else {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.picture_add));
                    }
                }
            }

            Matrix matrix = new Matrix();
            Bitmap tempKeyBitmap;
            Point keyPoint;
            int keyWidth = 67;
            int keyHeight = 67;
            int width = 201;
            int height = 268;
            // (270 - 201) / 2 = 34 with integer division, which centres the 201-wide pad on the
            // 270-wide page.
            int offsetX = (270 - width) / 2;
            int offsetY = 140;

            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us
                    .pninColor, 0, 135, 98);
            drawPasscodeDots(context, canvas, 120, us.pninColor, us.passcodeLength, screenInfo);

            Paint keyBitmapPaint = new Paint();
            keyBitmapPaint.setAntiAlias(true);
            keyBitmapPaint.setFilterBitmap(true);
            keyBitmapPaint.setDither(true);
            keyBitmapPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = 0, len = keys.length; i < len; i++) {
                keyPoint = getKeyPosition(i, width, height, keyWidth, keyHeight);
                tempKeyBitmap = keyBitmapMap.get(keys[i]);
                // A file that fails to decode is stored as null, so getWidth throws here and the
                // swallowed exception stops the remaining keys. For scale, a 134 px image with
                // pninScale 1 gets min(0.5, 0.7) x 0.75 = 0.375, about 50 px.
                drawScaledBitmapCapped(tempKeyBitmap, canvas, keyPoint.x + offsetX, keyPoint.y + offsetY, matrix, keyBitmapPaint, keyWidth,
                        keyHeight, tempKeyBitmap.getWidth(), tempKeyBitmap.getHeight(),
                        us.pninScale * 0.75f);
            }
        } catch (Exception e) {
        } finally {
            // Keys that were never stored return null from the map and are skipped, so a failure
            // part-way through loading still recycles everything that was decoded.
            for (int i = 0, len = keys.length; i < len; i++) {
                recycleBitmap(keyBitmapMap.get(String.valueOf(i)));
            }
        }
    }

    /**
     * Works like style 5 but has only keys 1 to 9, taken from the mask file, then the custom file,
     * then the placeholder. They are laid out in a 201x201 block by
     * LockerUtils.getPpinKeyPosition. There is no 0 key, no clear key and no passcode dots.
     */
    private static void drawNumberPadStyle3(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        String maskPath;
        Map<Integer, Bitmap> keyBitmapMap = new HashMap<Integer, Bitmap>();

        try {
            for (int i = 1; i < 10; i++) {
                maskPath = LockerUtils.getPpinMaskPath(context, String.valueOf(i));
                if (new File(maskPath).exists()) {
                    keyBitmapMap.put(i, BitmapFactory.decodeFile(maskPath));
                } else {
                    String path = LockerUtils.getPpinPath(context, String.valueOf(i));
                    File file = new File(path);
                    if (file.exists()) {
                        keyBitmapMap.put(i, BitmapFactory.decodeFile(path));
                    } else {
                        keyBitmapMap.put(i, BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_add));
                    }
                }
            }

            Matrix matrix = new Matrix();
            Bitmap tempKeyBitmap;
            Point keyPoint;
            int keyWidth = 67;
            int keyHeight = 67;
            int width = keyWidth * 3;
            int height = keyHeight * 3;
            int offsetX = (270 - width) / 2;
            // (479 - 201) x 3 / 5 = 166 with integer division, which puts the block three fifths
            // of the way down the free space. The title baseline sits 22 px above it, at 144.
            int offsetY = (479 - height) * 3 / 5;
            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us
                    .textColor, 0, 135, offsetY - 22);

            Paint keyBitmapPaint = new Paint();
            keyBitmapPaint.setAntiAlias(true);
            keyBitmapPaint.setFilterBitmap(true);
            keyBitmapPaint.setDither(true);
            keyBitmapPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = 1; i < 10; i++) {
                keyPoint = LockerUtils.getPpinKeyPosition(i, width, height, keyWidth, keyHeight);
                tempKeyBitmap = keyBitmapMap.get(i);
                drawScaledBitmapCapped(tempKeyBitmap, canvas, keyPoint.x + offsetX, keyPoint.y + offsetY, matrix, keyBitmapPaint, keyWidth,
                        keyHeight, tempKeyBitmap.getWidth(), tempKeyBitmap.getHeight(),
                        us.ppinScale * 0.75f);
            }
        } catch (Exception e) {
        } finally {
            for (int i = 1; i < 10; i++) {
                recycleBitmap(keyBitmapMap.get(i));
            }
        }
    }

    /**
     * Same loading as style 5 with lnin files and lninColor, but uses 54 px keys in a 270x324
     * block. offsetX = 0 and offsetY = (479 - 324) x 2 / 3 = 103, so the title baseline is at 61
     * and the dots' top at 83.
     */
    private static void drawNumberPadStyle6(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        String maskPath;
        String[] keys = new String[11];
        Map<String, Bitmap> keyBitmapMap = new HashMap<String, Bitmap>();

        try {
            for (int i = 0; i < 11; i++) {
                keys[i] = String.valueOf(i);
            }
            for (int i = 0; i < 11; i++) {
                maskPath = LockerUtils.getLninMaskPath(context, String.valueOf(i));
                File maskFile = new File(maskPath);
                if (i == 10) {
                    keyBitmapMap.put(String.valueOf(i), createTintedClearBitmap(context, us.lninColor));
                    break;
                }
                if (maskFile.exists()) {
                    keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(maskPath));
                } else {
                    String path = LockerUtils.getLninPath(context, String.valueOf(i));
                    File file = new File(path);
                    if (file.exists()) {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(path));
                    } else {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.picture_add));
                    }
                }
            }

            Matrix matrix = new Matrix();
            Bitmap tempKeyBitmap;

            Point keyPoint;
            int keyWidth = 54;
            int keyHeight = 54;
            int width = 270;
            int height = 54 * 6;
            int offsetX = (270 - width) / 2;
            int offsetY = (479 - height) * 2 / 3;

            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us
                    .lninColor, 0, 135, offsetY - 42);
            drawPasscodeDots(context, canvas, offsetY - 20, us.lninColor, us.passcodeLength, screenInfo);

            Paint keyBitmapPaint = new Paint();
            keyBitmapPaint.setAntiAlias(true);
            keyBitmapPaint.setFilterBitmap(true);
            keyBitmapPaint.setDither(true);
            keyBitmapPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0, len = keys.length; i < len; i++) {
                keyPoint = LockerUtils.getLninKeyPosition(i, width, height, keyWidth, keyHeight);
                tempKeyBitmap = keyBitmapMap.get(keys[i]);
                // The literal 103 equals offsetY for these constants. Changing keyHeight or height
                // would move the title and dots but not the keys.
                drawScaledBitmapCapped(tempKeyBitmap, canvas, keyPoint.x + offsetX, keyPoint.y + 103, matrix, keyBitmapPaint, keyWidth,
                        keyHeight, tempKeyBitmap.getWidth(), tempKeyBitmap.getHeight(),
                        us.lninScale * 0.75f);
            }
        } catch (Exception e) {
        } finally {
            for (int i = 0, len = keys.length; i < len; i++) {
                recycleBitmap(keyBitmapMap.get(String.valueOf(i)));
            }
        }
    }

    /**
     * Same loading as style 5 with cnin files and cninColor, but uses 40 px keys in a 200x240
     * block. offsetX = 35 and offsetY = (479 - 240) x 2 / 3 = 159, so the title is at 117 and the
     * dots at 139. The key scale is cninScale x 0.9, under the 0.7 cap.
     */
    private static void drawNumberPadStyle7(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        String maskPath;
        String[] keys = new String[11];
        Map<String, Bitmap> keyBitmapMap = new HashMap<String, Bitmap>();

        try {
            for (int i = 0; i < 11; i++) {
                keys[i] = String.valueOf(i);
            }
            for (int i = 0; i < 11; i++) {
                maskPath = LockerUtils.getCninMaskPath(context, String.valueOf(i));
                File maskFile = new File(maskPath);
                if (i == 10) {
                    keyBitmapMap.put(String.valueOf(i), createTintedClearBitmap(context, us.cninColor));
                    break;
                }
                if (maskFile.exists()) {
                    keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(maskPath));
                } else {
                    String path = LockerUtils.getCninPath(context, String.valueOf(i));
                    File file = new File(path);
                    if (file.exists()) {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeFile(path));
                    } else {
                        keyBitmapMap.put(String.valueOf(i), BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.picture_add));
                    }
                }
            }

            Matrix matrix = new Matrix();
            Bitmap tempKeyBitmap;

            Point keyPoint;
            int keyWidth = 40;
            int keyHeight = 40;
            int width = 40 * 5;
            int height = 40 * 6;
            int offsetX = (270 - width) / 2;
            int offsetY = (479 - height) * 2 / 3;

            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us
                    .cninColor, 0, 135, offsetY - 42);
            drawPasscodeDots(context, canvas, offsetY - 20, us.cninColor, us.passcodeLength, screenInfo);

            Paint keyBitmapPaint = new Paint();
            keyBitmapPaint.setAntiAlias(true);
            keyBitmapPaint.setFilterBitmap(true);
            keyBitmapPaint.setDither(true);
            keyBitmapPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = 0, len = keys.length; i < len; i++) {
                keyPoint = LockerUtils.getCninKeyPosition(i, width, height, keyWidth, keyHeight);
                tempKeyBitmap = keyBitmapMap.get(keys[i]);
                drawScaledBitmapCapped(tempKeyBitmap, canvas, keyPoint.x + offsetX, keyPoint.y + offsetY, matrix, keyBitmapPaint, keyWidth,
                        keyHeight, tempKeyBitmap.getWidth(), tempKeyBitmap.getHeight(),
                        us.cninScale * 0.9f);
            }
        } catch (Exception e) {
        } finally {
            for (int i = 0, len = keys.length; i < len; i++) {
                recycleBitmap(keyBitmapMap.get(String.valueOf(i)));
            }
        }
    }

    /**
     * Loads twelve keys, 0 to 11, all from the mask file, custom file or placeholder; there is no
     * tinted clear key here. They are placed by LockerUtils.getGpinKeyPosition with width 0 and
     * offset (34,140), with the title at 98 and the dots at 120.
     */
    private static void drawNumberPadStyle8(Context context, Canvas canvas, UnlockSettings us, ScreenInfo screenInfo) {
        String maskPath;
        Map<Integer, Bitmap> keyBitmapMap = new HashMap<Integer, Bitmap>();

        try {
            for (int i = 0; i < 12; i++) {
                maskPath = LockerUtils.getGpinMaskPath(context, String.valueOf(i));
                if (new File(maskPath).exists()) {
                    keyBitmapMap.put(i, BitmapFactory.decodeFile(maskPath));
                } else {
                    String path = LockerUtils.getGpinPath(context, String.valueOf(i));
                    File file = new File(path);
                    if (file.exists()) {
                        keyBitmapMap.put(i, BitmapFactory.decodeFile(path));
                    } else {
                        keyBitmapMap.put(i, BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_add));
                    }
                }
            }

            Matrix matrix = new Matrix();
            Bitmap tempKeyBitmap;
            Point keyPoint;
            int keyWidth = 67;
            int keyHeight = 67;
            int width = 0;
            int offsetX = 34;
            int offsetY = 140;
            drawTextWithFont(context, canvas, context.getResources().getString(R.string.enter_passcode), 22, us
                    .gpinColor, 0, 135, 98);
            drawPasscodeDots(context, canvas, 120, us.gpinColor, us.passcodeLength, screenInfo);

            Paint keyBitmapPaint = new Paint();
            keyBitmapPaint.setAntiAlias(true);
            keyBitmapPaint.setFilterBitmap(true);
            keyBitmapPaint.setDither(true);
            keyBitmapPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = 0; i < 12; i++) {
                keyPoint = LockerUtils.getGpinKeyPosition(i, keyWidth, keyHeight, width);
                tempKeyBitmap = keyBitmapMap.get(i);
                drawScaledBitmapCapped(tempKeyBitmap, canvas, keyPoint.x + offsetX, keyPoint.y + offsetY, matrix, keyBitmapPaint,
                        keyWidth, keyHeight, tempKeyBitmap.getWidth(), tempKeyBitmap.getHeight(),
                        us.gpinScale * 0.8f);
            }
        } catch (Exception e) {
        } finally {
            for (int i = 0; i < 12; i++) {
                recycleBitmap(keyBitmapMap.get(i));
            }
        }
    }

    /**
     * Shrinks the online style image by the miniature-to-screen ratios and draws it centred on x
     * 150. For example, a 540x960 image on a 1080x1920 screen becomes 150x266 at x 75 and y = 150
     * + (191 - 133) - 40 = 168. A missing file draws nothing.
     */
    private static void drawPhotoBackground(Context context, Canvas canvas, Paint paint, UnlockSettings us, ScreenInfo screenInfo) {
        Bitmap styleImage = null;
        Bitmap preview = null;

        try {
            String imagePath = LockerUtils.getOnlineStylePath(context);
            File file = new File(imagePath);
            if (file.exists()) {
                styleImage = BitmapFactory.decodeFile(imagePath);
            }

            if (styleImage != null) {
                int width = styleImage.getWidth();
                width = width * 300 / screenInfo.screenWidth;
                int height = styleImage.getHeight();
                height = height * 532 / screenInfo.screenHeight;
                int y = 150 + (191 - height / 2) - 40;
                int x = 150 - (width / 2);
                Rect source = new Rect(0, 0, width, height);
                Rect dest = new Rect(x, y, x + width, y + height);
                // extractThumbnail returns exactly width x height, so the source and dest rects
                // match and the draw does no further scaling.
                preview = ThumbnailUtils.extractThumbnail(styleImage, width, height);
                canvas.drawBitmap(preview, source, dest, paint);
            }
        } catch (Exception e) {
        } finally {
            recycleBitmap(styleImage);
            recycleBitmap(preview);
        }
    }

    // 绘制文字
    private static void drawText(Context context, Canvas canvas, String text, float textSize, int textColor, float tx, float ty) {
        // Draws with the system font, centre-aligned, so tx is the text's horizontal centre and ty
        // is its baseline.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, tx, ty, paint);
    }

    /**
     * Decodes iconRes, scales and centre-crops it to iconWidth x iconHeight, and draws it with its
     * top-left at (tx, ty). A tintColor of 0 means no tint, so 0 itself can never be applied as a
     * tint colour.
     */
    private static void drawIcon(Context context, Canvas canvas, int iconRes, int iconWidth, int iconHeight, int tintColor, float tx, float ty) {
        Bitmap tempBitmap = null;
        Paint paint = null;

        Bitmap temp = null;
        try {
            paint = new Paint();
            if (tintColor != 0) {
                paint.setColorFilter(createTintFilter(tintColor));
            }
            temp = BitmapFactory.decodeResource(context.getResources(), iconRes);
            // extractThumbnail covers the target size and then trims. For example, a 48x48
            // drawable requested at 15x26 is scaled to 26x26 and 11 columns are trimmed, split
            // about evenly between the two sides.
            tempBitmap = ThumbnailUtils.extractThumbnail(temp, iconWidth, iconHeight);
            canvas.drawBitmap(tempBitmap, tx, ty, paint);
        } catch (Exception e) {
        } finally {
            recycleBitmap(temp);
            recycleBitmap(tempBitmap);
        }
    }

    // 绘制文字
    private static void drawTextWithFont(Context context, Canvas canvas, String text, float textSize, int textColor, int style, float tx, float ty) {
        // Style 0 uses the system font. Any other value loads font2.otf from assets on every call.
        // Text is centre-aligned on tx, and ty is the baseline.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // 0:系统，1：字体文件
        if (style != 0) {
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "font2.otf");
            paint.setTypeface(typeFace);
        }

        canvas.drawText(text, tx, ty, paint);
    }

    private static void drawScaledBitmap(Bitmap keyBitmap, Canvas canvas, int startX, int startY,
                                         Matrix matrix, Paint paint, float keyWidth, float keyHeight, int bw, int bh, float scaleW) {
        // Draws keyBitmap centred in a keyWidth x keyHeight cell at (startX, startY). Each axis
        // uses min(cell/bitmap, scaleW), multiplied by scaleW again. For example, a 100 px image
        // in a 67 px cell with scaleW 0.75 gives min(0.67, 0.75) x 0.75, about 0.50, so it draws
        // about 50 px wide.
        float scaleX = Math.min(keyWidth / bw, scaleW);
        float scaleY = Math.min(keyHeight / bh, scaleW);
        // The offset puts the unscaled bitmap's centre on the cell centre. For example, (67 - 100)
        // / 2 = -16.5, truncated to -16.
        startX += (int) ((keyWidth - bw) / 2);
        startY += (int) ((keyHeight - bh) / 2);
        float scaleX2 = scaleX * scaleW;
        float scaleY2 = scaleY * scaleW;
        // Pre-operations apply first: the bitmap is shifted so its centre is at the origin,
        // scaled, shifted back, then translated. Scaling therefore happens about the bitmap's own
        // centre and the key stays centred in the cell. setTranslate resets the matrix, so callers
        // can reuse one Matrix across keys.
        matrix.setTranslate(startX, startY);
        matrix.preTranslate(bw / 2, bh / 2);
        matrix.preScale(scaleX2, scaleY2);
        matrix.preTranslate(-bw / 2, -bh / 2);
        canvas.drawBitmap(keyBitmap, matrix, paint);
    }

    private static void drawScaledBitmapCapped(Bitmap keyBitmap, Canvas canvas, int startX, int startY,
                                               Matrix matrix, Paint paint, float keyWidth, float keyHeight, int bw, int bh, float scaleW) {
        // Same placement as drawScaledBitmap, but the first factor is capped at 0.7 and scaleW is
        // applied only as the second multiplier. For example, a 60 px image in a 67 px cell with
        // scaleW 0.75 gives min(1.12, 0.7) x 0.75 = 0.525.
        float scaleX = Math.min(keyWidth / bw, 0.7f);
        float scaleY = Math.min(keyHeight / bh, 0.7f);
        startX += (int) ((keyWidth - bw) / 2);
        startY += (int) ((keyHeight - bh) / 2);
        float scaleX2 = scaleX * scaleW;
        float scaleY2 = scaleY * scaleW;
        matrix.setTranslate(startX, startY);
        matrix.preTranslate(bw / 2, bh / 2);
        matrix.preScale(scaleX2, scaleY2);
        matrix.preTranslate(-bw / 2, -bh / 2);
        canvas.drawBitmap(keyBitmap, matrix, paint);
    }

    /**
     * Draws dotCount tinted 10x10 dots in a row, centred on the 270-wide page with 10 px gaps,
     * with their tops at y. For example, 4 dots give (270 - 40 - 30) / 2 = 100, so the dots start
     * at x 100, 120, 140 and 160. A dotCount of 0 draws nothing.
     */
    private static void drawPasscodeDots(Context context, Canvas canvas, int y, int dotColor, int dotCount, ScreenInfo screenInfo) {
        int padding = 10;
        Paint paint = new Paint();
        paint.setColorFilter(createTintFilter(dotColor));
        Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.output_number);
        Bitmap dot = ThumbnailUtils.extractThumbnail(temp, 10, 10);
        int dotWidth = dot.getWidth();
        int xOffset = (270 - dotWidth * dotCount - (dotCount - 1) * padding) / 2;

        for (int i = 0; i < dotCount; i++) {
            canvas.drawBitmap(dot, xOffset, y, paint);
            xOffset += dotWidth + padding;
        }

        if (dot != null && !dot.isRecycled()) {
            dot.recycle();
        }
    }

    private static float getKeyCenterX(int col, int startX, int keyWidth) {
        // Centre of column col. For example, col 1 with startX 34 and keyWidth 67 gives 67 + 34 +
        // 33.5 = 134.5. The 2f keeps the half-pixel.
        return col * keyWidth + startX + keyWidth / 2f;
    }

    private static float getKeyCenterY(int row, int startY, int keyHeight) {
        // Row counterpart of getKeyCenterX. For example, row 3 from 140 with 67 px keys gives 201
        // + 140 + 33.5 = 374.5.
        return row * keyHeight + startY + keyHeight / 2f;
    }

    /**
     * Returns a new bitmap of the clear drawable recoloured through createTintFilter; the caller
     * must recycle it. ARGB_4444 uses 2 bytes per pixel instead of 4, at lower colour depth. On
     * OutOfMemoryError or any exception it falls back to the untinted drawable.
     */
    private static Bitmap createTintedClearBitmap(Context context, int tint) {
        Bitmap tintedBitmap;
        try {
            Bitmap origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.clear);
            tintedBitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(tintedBitmap);
            ColorMatrixColorFilter tintFilter = createTintFilter(tint);
            Paint paint = new Paint();
            paint.setColorFilter(tintFilter);
            canvas.drawBitmap(origin, 0, 0, paint);
            origin.recycle();
        } catch (OutOfMemoryError | Exception e) {
            tintedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.clear);
        }
        return tintedBitmap;
    }

    private static void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are ignored. That lets finally blocks pass bitmaps
        // that were never created or were recycled earlier.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns the top-left corner of key pos inside a width x height pad. Keys 1 to 9 fill three
     * rows left to right, and a fourth row holds 0 in the middle column and 10 in the right
     * column. Any other pos returns (0,0).
     */
    public static Point getKeyPosition(int pos, int width, int height, int keyWidth, int keyHeight) {
        Point point = new Point();
        // With style 5's 201x268 pad and 67 px keys, vgap = (67 - 67) / 2 = 0 and hgap = (89 - 67)
        // / 2 = 11. That puts key 1 at (0,16), key 5 at (67,94), key 0 at (67,250) and key 10 at
        // (134,250).
        int vgap = (width / 3 - keyWidth) / 2;
        int hgap = (height / 3 - keyHeight) / 2;
        switch (pos) {
            case 0:
                point.x = vgap * 3 + keyWidth;
                point.y = (int) (keyHeight * 3 + hgap * 4.5f);
                break;
            case 1:
                point.x = (int) (vgap * 1.5f);
                point.y = (int) (hgap * 1.5f);
                break;
            case 2:
                point.x = vgap * 3 + keyWidth;
                point.y = (int) (hgap * 1.5f);
                break;
            case 3:
                point.x = (int) (vgap * 4.5f + 2 * keyWidth);
                point.y = (int) (hgap * 1.5f);
                break;
            case 4:
                point.x = (int) (vgap * 1.5f);
                point.y = (int) (keyHeight + hgap * 2.5f);
                break;
            case 5:
                point.x = vgap * 3 + keyWidth;
                point.y = (int) (keyHeight + hgap * 2.5f);
                break;
            case 6:
                point.x = (int) (vgap * 4.5f + 2 * keyWidth);
                point.y = (int) (keyHeight + hgap * 2.5f);
                break;
            case 7:
                point.x = (int) (vgap * 1.5f);
                point.y = (int) (keyHeight * 2 + hgap * 3.5f);
                break;
            case 8:
                point.x = vgap * 3 + keyWidth;
                point.y = (int) (keyHeight * 2 + hgap * 3.5f);
                break;
            case 9:
                point.x = (int) (vgap * 4.5f + 2 * keyWidth);
                point.y = (int) (keyHeight * 2 + hgap * 3.5f);
                break;
            case 10:
                point.x = (int) (vgap * 4.5f + 2 * keyWidth);
                point.y = (int) (keyHeight * 3 + hgap * 4.5f);
                break;
        }
        return point;
    }
}
