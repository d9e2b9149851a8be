/*
 * Works as a two-thread pipeline: loadBitmap posts a decode to the loader thread, which posts
 * updateCropRunnable to the main handler to install a new centred CropOverlay. On save, the crop
 * rect is drawn into a square bitmap on the UI thread, written to disk by the loader thread, and
 * then the UI thread recycles both bitmaps, returns RESULT_OK and finishes. The bitmap field is
 * shared by both threads and is replaced whenever an image is picked (request code 16) or rotated,
 * each time rebuilding the overlay.
 */
package com.norvaria.headlines.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ScreenInfo;

import java.io.InputStream;

/**
 * Lets the user crop an image to a square of screenInfo.cropImageSize pixels and saves it as PNG
 * under the data path built from UNLOCK_BITMAP_PATH. Decoding and saving run on loaderThread; view
 * updates run on the main thread.
 */
public class CropPictureActivity extends BaseActivity implements View.OnClickListener {

    private Button saveButton;
    private CropImageView cropImageView;
    private HandlerThread loaderThread;
    private LoaderHandler loaderHandler;

    /**
     * Name from UNLOCK_BITMAP_PATH that getDataPath turns into the output file location.
     */
    private String bitmapPath;

    private Bitmap bitmap;

    private Uri imageUri;

    private String imagePath;

    /**
     * Taken from screenInfo.cropImageSize; it sets the saved edge length and caps the initial crop
     * square.
     */
    private int cropSize;

    private CropOverlay cropOverlay;

    private ScreenInfo screenInfo;

    private CropOverlay.CropMode cropShape = CropOverlay.CropMode.RECT;

    /**
     * Created during construction on the main thread, so its posts run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Prevents overlapping saves; it is cleared only on failure, since a successful save finishes
     * the activity.
     */
    public boolean isSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);

        screenInfo = ScreenInfo.getInstance();

        cropSize = screenInfo.cropImageSize;

        cropImageView = findViewById(R.id.image);
        saveButton = findViewById(R.id.button_save);

        saveButton.setOnClickListener(this);

        bitmapPath = getIntent().getStringExtra("UNLOCK_BITMAP_PATH");

        imageUri = getIntent().getData();
        // Can be empty when the URI has no file path; loadBitmap then decodes without options.
        imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);

        // The loader thread has to be started before loadBitmap posts to loaderHandler.
        startLoaderThread();
        loadBitmap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper discards loader tasks still queued, including an unfinished write.
        loaderThread.getLooper().quit();
        // Stops a queued rebuild from running against the bitmap recycled next.
        mainHandler.removeCallbacks(updateCropRunnable);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick under request code 16 with data triggers a reload.
        if (requestCode == 16 &&
                resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();
            imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
            loadBitmap();
        }
    }

    private void startLoaderThread() {
        loaderThread = new HandlerThread("Bitmap.Loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new LoaderHandler(loaderThread.getLooper());
    }

    private void loadBitmap() {
        loaderHandler.post(new Runnable() {
            public void run() {
                try {
                    // A file path lets getDecodeOptions size the decode against the screen; the
                    // data is still streamed from the URI.
                    if (!TextUtils.isEmpty(imagePath)) {
                        BitmapFactory.Options options = LockerUtils.getDecodeOptions(
                                imagePath,
                                screenInfo.screenWidth,
                                screenInfo.screenHeight);
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    } else {
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(in, null, null);
                        in.close();
                    }
                } catch (Exception e) {
                    LockerUtils.onPictureLost(CropPictureActivity.this);
                    Logger.debug("CropPictureActivity", e.getMessage());
                } catch (OutOfMemoryError oome) {
                    Logger.debug("CropPictureActivity", oome.getMessage());
                    finish();
                }
                // Called from the loader thread; the view work is handed to the main thread.
                updateCropView();
            }
        });
    }

    /**
     * Main-thread task that replaces the overlay each time, so a reload or rotation starts from a
     * centred crop.
     */
    private Runnable updateCropRunnable = new Runnable() {
        public void run() {
            cropImageView.setBitmap(bitmap, true);
            Matrix matrix = cropImageView.getImageMatrix();
            CropOverlay overlay = new CropOverlay(cropImageView);
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            Logger.debug("CropPictureActivity", "Bitmap size width " + imageWidth);
            Logger.debug("CropPictureActivity", "Bitmap size height " + imageHeight);

            Rect bitmapRect = new Rect(0, 0, imageWidth, imageHeight);

            // Centre a square, no larger than the crop size, inside the bitmap
            int minSize = imageWidth < imageHeight ? imageWidth : imageHeight;
            // For a 1080x1920 bitmap with cropSize 600: minSize 1080, edgeSize 600; with cropSize
            // 1200, edgeSize 1080.
            int edgeSize = cropSize < minSize ? cropSize : minSize;

            // For 1080x1920 with edge 600: x = 240 and y = 660; with edge 1080: x = 0 and y = 420.
            int x = (imageWidth - edgeSize) / 2;
            int y = (imageHeight - edgeSize) / 2;

            Logger.debug("CropPictureActivity", "crop x " + x);
            Logger.debug("CropPictureActivity", "crop y " + y);

            RectF bitmapRectF = new RectF(x, y, x + edgeSize, y + edgeSize);

            overlay.setup(matrix, bitmapRect, bitmapRectF, cropShape);

            // Stored on the view, then read back into cropOverlay, so both refer to the same
            // overlay.
            cropImageView.cropOverlay = overlay;

            cropImageView.invalidate();
            cropOverlay = cropImageView.cropOverlay;
            cropOverlay.setFocused(true);
        }
    };

    private void updateCropView() {
        if (!isFinishing() && null != bitmap) {
            mainHandler.post(updateCropRunnable);
        }
    }

    private void saveCroppedImage() {

        if (cropOverlay != null && !isSaving) {
            isSaving = true;
            // Serves below as the source rect, in bitmap pixels, of the area copied.
            Rect rect = cropOverlay.getCropRect();

            try {
                final int size = cropSize;
                Bitmap croppedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                Rect drawRect = new Rect(0, 0, size, size);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The opaque fill covers the whole square, so the SRC_IN draw that follows keeps
                // all of the scaled crop.
                canvas.drawRect(drawRect, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, drawRect, paint);
                // The source stays shown until saving ends. It is recycled after the view lets it
                // go, and the activity finishes.
                final Bitmap resultBitmap = Bitmap.createScaledBitmap(croppedBitmap, cropSize, cropSize, true);
                if (null != croppedBitmap && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }

                // Disk I/O goes to the loader thread; isSaving remains true while the write is
                // pending.
                loaderHandler.post(new Runnable() {
                    public void run() {
                        saveBitmap(CropPictureActivity.this, resultBitmap);
                    }
                });
            } catch (OutOfMemoryError oome) {
                Logger.error("CropPictureActivity", oome.getMessage());
                isSaving = false;
            } catch (Exception e) {
                Logger.error("CropPictureActivity", e.getMessage());
                isSaving = false;
            }
        }
    }

    /**
     * Runs on the loader thread and writes PNG to the path resolved from bitmapPath, then posts
     * cleanup back to the UI thread.
     */
    private void saveBitmap(final Context context, final Bitmap croppedBitmap) {
        LockerUtils.saveBitmap(LockerUtils.getDataPath(context, bitmapPath), croppedBitmap, Bitmap.CompressFormat.PNG);
        mainHandler.post(new Runnable() {
            public void run() {
                // The view releases its bitmap first, so it cannot draw the recycled one.
                cropImageView.clear();
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                croppedBitmap.recycle();
                // The launching intent is returned unchanged as the result.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_save:
                saveCroppedImage();
                break;

            case R.id.fl_select_image:
                LockerUtils.pickImage(this);
                break;

            case R.id.fl_left_rotate:
                // 360 - 90 is 270 degrees, the reverse quarter turn of the right-rotate case; it
                // runs on the UI thread.
                bitmap = LockerUtils.rotateBitmap(360 - 90, bitmap);
                updateCropView();
                break;

            case R.id.fl_right_rotate:
                bitmap = LockerUtils.rotateBitmap(90, bitmap);
                updateCropView();
                break;
        }
    }

    /**
     * Binds posts to the loader looper and adds no handling of its own.
     */
    private class LoaderHandler extends Handler {

        public LoaderHandler(Looper looper) {
            super(looper);
        }

    }

}
