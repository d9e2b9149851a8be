/*
 * Lets the user pan and zoom a picture in a ZoomImageView and saves the result as a screen-sized
 * wallpaper background, or saves the whole picture compressed to screen size. The picture comes
 * from a gallery content URI or from the camera temp file named by LockerUtils.getTempPath().
 * Decoding and every file write run one after another on a background HandlerThread, while showing
 * the bitmap and finishing with a result go through uiHandler on the main thread, so the bitmap
 * field is shared by both threads. The result defaults to RESULT_CANCELED and becomes RESULT_OK
 * with a "final_path" extra only when a save completes. The processing flag keeps a second tap
 * from starting another save.
 */
package com.norvaria.headlines.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.FileUtils;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.ztui.ZTBottomBtns;
import com.norvaria.headlines.ztui.ZoomImageView;

import java.io.File;
import java.io.InputStream;

public class CropBackgroundActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A Handler built with no looper binds to the thread that constructs the activity, the main
     * thread, so runnables posted through it may touch views and finish the activity.
     */
    private final Handler uiHandler = new Handler();
    private ScreenInfo screenMetrics;
    private Bitmap bitmap;
    private Uri imageUri;
    private String imagePath;
    private String imageSource;
    private ZoomImageView imageView;
    private HandlerThread loaderThread;
    private Handler loaderHandler;
    /**
     * Set to true when a crop or a source save starts. It is reset to false only when cropping
     * fails, which lets saveSourceImage run as a fallback. After a successful save the activity
     * finishes, so it is never cleared.
     */
    public boolean processing;
    private BasePrefs prefs;
    private LinearLayout noticeView;
    /**
     * Kept as a single instance so onDestroy can remove a display post that is still pending.
     */
    private Runnable showBitmapTask = new Runnable() {
        @Override
        public void run() {
            imageView.setImageBitmap(bitmap);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_background);

        prefs = new BasePrefs(LockerApplication.getInstance());
        screenMetrics = ScreenInfo.getInstance();

        // The notice appears only while the stored flag is still true. Both the tap path and the
        // timed path store false, so it is shown at most until one of them runs.
        if (prefs.getBoolean("SHOW_CROP_NOTICE", true)) {
            noticeView = findViewById(R.id.crop_bg_notice);
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeView.setVisibility(View.GONE);
                    prefs.putBoolean("SHOW_CROP_NOTICE", false);
                }
            });
            // After 1000 ms the notice is hidden and the flag is stored even if the user never
            // tapped it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noticeView.setVisibility(View.GONE);
                    prefs.putBoolean("SHOW_CROP_NOTICE", false);
                }
            }, 1000);
        }

        imageView = findViewById(R.id.zoom_image_view);
        ZTBottomBtns btns = findViewById(R.id.button_linear);
        btns.setPositiveBtnClickListener(this);
        btns.setCancelBtnClickListener(this);

        // imageSource picks the decode path in loadBitmap: the gallery value reads imageUri, the
        // camera value reads the temp file, and any other value or null loads nothing.
        imageSource = getIntent().getStringExtra("EXTRA_IMAGE_FROM");
        if ("EXTRA_IMAGE_FROM_GALLERY".equals(imageSource)) {
            imageUri = getIntent().getData();
            // imagePath is used only to size the decode options. If it resolves empty, loadBitmap
            // decodes the stream at full size.
            imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
        }

        // The loader thread must exist before loadBitmap, because loadBitmap posts to
        // loaderHandler.
        startLoaderThread();
        loadBitmap();
        // Cancelled is the default result. Only the save paths replace it with RESULT_OK, so
        // closing the activity any other way reports cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards work still queued on the loader thread, including a pending
        // load or save.
        loaderThread.getLooper().quit();
        // Drops a pending display post so the view is not updated after destruction.
        uiHandler.removeCallbacks(showBitmapTask);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 16 that carries data is handled. It switches
        // the source to gallery, even if the activity began from the camera, and reloads.
        if (requestCode == 16 && resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();
            imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
            imageSource = "EXTRA_IMAGE_FROM_GALLERY";
            loadBitmap();
        }
    }

    private void startLoaderThread() {
        // Background-priority thread. It handles one runnable at a time, so a save posted after a
        // load runs only once that load has finished.
        loaderThread = new HandlerThread("Bitmap.Loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
    }

    private void loadBitmap() {
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                // For a gallery image with a known file path, the decode options come from that
                // file and the screen size. Without a path, the stream is decoded with null
                // options at full resolution.
                if ("EXTRA_IMAGE_FROM_GALLERY".equals(imageSource)) {
                    try {
                        if (!TextUtils.isEmpty(imagePath)) {
                            BitmapFactory.Options decodeOption = LockerUtils.getDecodeOptions(imagePath, screenMetrics.screenWidth, screenMetrics.screenHeight);
                            Logger.debug("CropBackgroundActivity", "mGlobalSize.sScreenWidth = " + screenMetrics.screenWidth + " mGlobalSize.sScreenHeight = " + screenMetrics.screenHeight);
                            InputStream in = getContentResolver().openInputStream(imageUri);
                            bitmap = BitmapFactory.decodeStream(in, null, decodeOption);
                            in.close();
                            Logger.debug("CropBackgroundActivity", "mBitmap.getWidth() = " + bitmap.getWidth() + " mBitmap.getHeight() = " + bitmap.getHeight());
                        } else {
                            InputStream in = getContentResolver().openInputStream(imageUri);
                            bitmap = BitmapFactory.decodeStream(in, null, null);
                            in.close();
                        }
                    } catch (Exception e) {
                        LockerUtils.onPictureLost(CropBackgroundActivity.this);
                        Logger.error("CropBackgroundActivity", e.getMessage());
                    } catch (OutOfMemoryError e) {
                        Logger.error("CropBackgroundActivity", e.getMessage());
                        finish();
                    }
                } else if ("EXTRA_IMAGE_FROM_CAMERA".equals(imageSource)) {
                    try {
                        // The decode options are computed from the same temp file, bounded by the
                        // screen width and height.
                        bitmap = BitmapFactory.decodeFile(LockerUtils.getTempPath(), LockerUtils.getDecodeOptions(LockerUtils.getTempPath(), screenMetrics.screenWidth, screenMetrics.screenHeight));
                    } catch (Exception e) {
                        Logger.error("CropBackgroundActivity", e.getMessage());
                    } catch (OutOfMemoryError e) {
                        Logger.error("CropBackgroundActivity", e.getMessage());
                        finish();
                    }
                }
                // Runs after every outcome. refreshPreview does nothing if the bitmap is null or
                // the activity is finishing.
                refreshPreview();
            }
        });
    }

    /**
     * Called both from the loader thread and from onClick on the main thread. Either way the
     * display runs through uiHandler.
     */
    private void refreshPreview() {
        if (!isFinishing() && bitmap != null) {
            uiHandler.post(showBitmapTask);
        }
    }

    /**
     * Builds a screen-sized bitmap from the framed part of the image. Which case runs depends on
     * how the displayed image size (imageWidth and imageHeight) compares with frameRect, after
     * both are truncated to int. The bitmap is first scaled by the view's scale. The crop
     * rectangle is then moved into that scaled bitmap's coordinates by adding the image centre's
     * distance from the view centre and subtracting the view centre. This runs on the main thread,
     * and only the file write is handed to the loader thread.
     */
    private void cropAndSave() {
        if (!processing) {
            processing = true;
            Bitmap croppedBitmap = null;
            float bitmapWidth = imageView.imageWidth;
            float bitmapHeight = imageView.imageHeight;
            float rectWidth = imageView.frameRect.right - imageView.frameRect.left;
            float rectHeight = imageView.frameRect.bottom - imageView.frameRect.top;

            try {
                // The image covers the frame in both directions, so the whole crop rectangle maps
                // into the full screen. Example: cropRect.left 1000, view centre x 540, image
                // centre x 600 gives offsetX 60 and a source left of 1000 + 60 - 540 = 520.
                if ((int) bitmapWidth >= (int) rectWidth && (int) bitmapHeight >= (int) rectHeight) {
                    float imageX = imageView.imageCenterX;
                    float imageY = imageView.imageCenterY;
                    float scale = Math.abs(imageView.scale);
                    float centerX = imageView.viewWidth / 2;
                    float centerY = imageView.viewHeight / 2;

                    // Math.abs makes the offset the same whether the image centre sits left or
                    // right of the view centre (above or below for y).
                    float offsetX = Math.abs(imageX - centerX);
                    float offsetY = Math.abs(imageY - centerY);

                    imageView.scaleMatrix.reset();
                    imageView.scaleMatrix.postScale(scale, scale);
                    // A scaled copy of the whole source. cropBitmap recycles this copy, but the
                    // bitmap field itself stays intact.
                    Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), imageView.scaleMatrix, true);
                    croppedBitmap = cropBitmap(finalBitmap,
                            (int) (imageView.cropRect.left + offsetX - centerX),
                            (int) (imageView.cropRect.right + offsetX - centerX),
                            (int) (imageView.cropRect.top + offsetY - centerY),
                            (int) (imageView.cropRect.bottom + offsetY - centerY),
                            new Rect(0, 0, screenMetrics.screenWidth, screenMetrics.screenHeight));

                } else if ((int) bitmapWidth > (int) rectWidth || (int) bitmapHeight > (int) rectHeight) {
                    // Width does not exceed the frame but height does. The full scaled width is
                    // kept and only the vertical range comes from cropRect.
                    if ((int) bitmapWidth <= (int) rectWidth) {
                        float imageY = imageView.imageCenterY;
                        float scale = Math.abs(imageView.scale);
                        float centerY = imageView.viewHeight / 2;

                        float offsetY = Math.abs(imageY - centerY);

                        imageView.scaleMatrix.reset();
                        imageView.scaleMatrix.postScale(scale, scale);
                        Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), imageView.scaleMatrix, true);
                        // keep the full width, centred horizontally on the screen
                        int width = (int) (screenMetrics.screenWidth / rectWidth * bitmapWidth);
                        // Example: screenWidth 1080, rectWidth 900, bitmapWidth 600 gives width
                        // 1080 / 900 * 600 = 720 and toLeft 540 - 360 = 180. The image then spans
                        // x 180 to 900, and the sides stay transparent.
                        int toLeft = screenMetrics.screenWidth / 2 - width / 2;
                        croppedBitmap = cropBitmap(finalBitmap,
                                0,
                                (int) bitmapWidth,
                                (int) (imageView.cropRect.top + offsetY - centerY),
                                (int) (imageView.cropRect.bottom + offsetY - centerY),
                                new Rect(toLeft, 0, width + toLeft, screenMetrics.screenHeight));

                    } else if ((int) bitmapHeight <= (int) rectHeight) {
                        float imageX = imageView.imageCenterX;
                        float scale = Math.abs(imageView.scale);
                        float centerX = imageView.viewWidth / 2;

                        float offsetX = Math.abs(imageX - centerX);

                        imageView.scaleMatrix.reset();
                        imageView.scaleMatrix.postScale(scale, scale);
                        Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), imageView.scaleMatrix, true);
                        // keep the full height, centred vertically on the screen
                        int height = (int) (screenMetrics.screenHeight / rectHeight * bitmapHeight);
                        // Example: screenHeight 1920, rectHeight 1600, bitmapHeight 1200 gives
                        // height 1.2 * 1200 = 1440 and toTop 960 - 720 = 240, so the image spans y
                        // 240 to 1680.
                        int toTop = screenMetrics.screenHeight / 2 - height / 2;
                        croppedBitmap = cropBitmap(finalBitmap,
                                (int) (imageView.cropRect.left + offsetX - centerX),
                                (int) (imageView.cropRect.right + offsetX - centerX),
                                0,
                                (int) bitmapHeight,
                                new Rect(0, toTop, screenMetrics.screenWidth, height + toTop));

                    }

                } else {
                    // The image fits inside the frame in both directions. The current scaleMatrix
                    // is used as it is, without being reset, and scaleAdjustTo centres the whole
                    // image on the screen.
                    Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), imageView.scaleMatrix, true);
                    croppedBitmap = scaleAdjustTo(finalBitmap, bitmapWidth,
                            bitmapHeight,
                            rectWidth,
                            rectHeight);
                }
                // Writing the file is posted to the loader thread, which keeps disk work off the
                // main thread and orders it after any load still running.
                final Bitmap cropped = croppedBitmap;
                loaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveCroppedBitmap(CropBackgroundActivity.this, cropped);
                    }
                });
            } catch (OutOfMemoryError e) {
                Logger.error("CropBackgroundActivity", e.getMessage());
                processing = false;
                saveSourceImage();
            } catch (Exception e) {
                Logger.error("CropBackgroundActivity", e.getMessage());
                processing = false;
                saveSourceImage();
            }
        }
    }

    /**
     * Runs on the loader thread. It writes the bitmap to a new download-file path, copies it to
     * the data-file path under the same generated name, and hands the download copy to
     * copyWallpaperBackground. It then returns the data path as "final_path" from the main thread.
     */
    private void saveCroppedBitmap(Context context, final Bitmap croppedBitmap) {
        String backgroundName = WallpaperFileUtils.newBackgroundFileName();
        String finalPath = WallpaperFileUtils.getDownloadFile(context, backgroundName);
        String dataPath = WallpaperFileUtils.getDataFile(context, backgroundName);
        Logger.debug("CropBackgroundActivity", "finalPath = " + finalPath);
        LockerUtils.saveBitmapBuffered(finalPath, croppedBitmap);
        LockerUtils.copyFile(finalPath, dataPath);

        LockerUtils.copyWallpaperBackground(finalPath);
        LockerUtils.releaseWallpaperBitmaps(LockerApplication.getInstance());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Recycled on the main thread only after every write above has finished.
                croppedBitmap.recycle();
                Intent result = new Intent();
                result.putExtra("final_path", dataPath);
                setResult(RESULT_OK, result);
                finish();
            }
        });

    }

    /**
     * Used by the cancel button and as the crop fallback. Either way it ends with RESULT_OK and a
     * screen-compressed copy of the original picture, not with cancellation.
     */
    private void saveSourceImage() {
        if (!processing) {
            processing = true;
            loaderHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String path;
                        if ("EXTRA_IMAGE_FROM_GALLERY".equals(imageSource)) {
                            InputStream inputStream = getContentResolver().openInputStream(imageUri);
                            // scaleFileToScreen works on a file path, so the gallery stream is
                            // first copied to temp.png in the app's data directory.
                            String tempPath = getApplicationInfo().dataDir + File.separator + "temp.png";
                            FileUtils.copyToFile(inputStream, tempPath);
                            path = scaleFileToScreen(tempPath);
                        } else {
                            path = scaleFileToScreen(LockerUtils.getTempPath());
                        }
                        final String finalPath = path;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Recycles the shared bitmap before finishing. onDestroy checks
                                // isRecycled, so it does not recycle it twice.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                Intent result = new Intent();
                                result.putExtra("final_path", finalPath);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        });
                    } catch (OutOfMemoryError e) {
                        Logger.error("CropBackgroundActivity", e.getMessage());
                        finish();
                    } catch (Exception e) {
                        Logger.error("CropBackgroundActivity", e.getMessage());
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 根据屏幕大小，压缩不合适的图片
     */
    private String scaleFileToScreen(String tempPath) {
        // The compressed image goes to the download file and is copied to the data file. Only the
        // data path is returned.
        String backgroundName = WallpaperFileUtils.newBackgroundFileName();
        String finalPath = WallpaperFileUtils.getDownloadFile(getApplicationContext(), backgroundName);
        String dataPath = WallpaperFileUtils.getDataFile(getApplicationContext(), backgroundName);
        LockerUtils.compressImage(tempPath, finalPath, screenMetrics.screenWidth, screenMetrics.screenHeight);
        LockerUtils.copyFile(finalPath, dataPath);
        return dataPath;
    }

    /**
     * Draws the fromRect part of the source into toRect on a new screen-sized ARGB_8888 bitmap.
     * Pixels outside toRect stay transparent. The arguments come as left, right, top, bottom,
     * unlike Rect's order. The source is recycled here, so callers must not use it afterwards.
     */
    private Bitmap cropBitmap(Bitmap source, int left, int right,
                              int top, int bottom, Rect toRect) {

        Rect fromRect = new Rect(left, top, right, bottom);
        int width = screenMetrics.screenWidth;
        int height = screenMetrics.screenHeight;
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // Adds anti-aliasing and bitmap filtering so the scaled draw is smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(source, fromRect, toRect, null);
        source.recycle();
        return finalBitmap;
    }

    /**
     * Scales each axis on its own by the screen-to-frame ratio and centres the result. Example:
     * screen 1080x1920, frame 900x1600, image 450x800 gives a 540x960 area at (270, 480, 810,
     * 1440). The parameter hides the bitmap field, and only the passed copy is recycled.
     */
    private Bitmap scaleAdjustTo(Bitmap bitmap, float bitmapWidth, float bitmapHeight,
                                 float rectWidth, float rectHeight) {
        int left = 0;
        int right = (int) bitmapWidth;
        int top = 0;
        int bottom = (int) bitmapHeight;

        Rect fromRect = new Rect(left, top, right, bottom);
        float scaleWidth = screenMetrics.screenWidth / rectWidth;
        float scaleHeight = screenMetrics.screenHeight / rectHeight;
        int width = (int) (scaleWidth * bitmapWidth);
        int height = (int) (scaleHeight * bitmapHeight);

        Bitmap finalBitmap = Bitmap.createBitmap(screenMetrics.screenWidth, screenMetrics.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        int toLeft = screenMetrics.screenWidth / 2 - width / 2;
        int toTop = screenMetrics.screenHeight / 2 - height / 2;
        int toRight = toLeft + width;
        int toBottom = toTop + height;
        Rect toRect = new Rect(toLeft, toTop, toRight, toBottom);
        canvas.drawBitmap(bitmap, fromRect, toRect, null);
        bitmap.recycle();

        return finalBitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_select_image: {
                LockerUtils.pickImage(this);
                break;
            }
            case R.id.fl_left_rotate: {
                // Rotation runs on the main thread and replaces the shared bitmap with
                // rotateBitmap's result, then posts a new display.
                bitmap = LockerUtils.rotateBitmap(270, bitmap);
                refreshPreview();
                break;
            }
            case R.id.fl_right_rotate: {
                bitmap = LockerUtils.rotateBitmap(90, bitmap);
                refreshPreview();
                break;
            }
            case R.id.cancel_button: {
                // Cancel saves the whole picture rather than leaving without a result.
                saveSourceImage();
                break;
            }
            case R.id.positive_button: {
                cropAndSave();
                break;
            }
        }
    }
}
