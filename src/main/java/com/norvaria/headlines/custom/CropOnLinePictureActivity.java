/*
 * Lets the user place a square crop over an image from the launching intent's data URI, then
 * writes the result as JPEG to the name passed in EXTRA_FILE_NAME. Decoding runs on a background
 * HandlerThread, which posts updateCropRunnable to the main handler to build a fresh CropOverlay
 * centred on the new bitmap. Saving draws the overlay's crop rect into a square bitmap on the UI
 * thread, hands it to the loader thread to write, then returns to the UI thread to recycle, set
 * RESULT_OK and finish. A picked image (request code 16) or a rotation swaps the bitmap and
 * rebuilds the overlay the same way.
 */
package com.norvaria.headlines.custom;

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

public class CropOnLinePictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = CropOnLinePictureActivity.class.getSimpleName();

    private Button saveButton;
    private CropImageView cropImageView;
    private CropOverlay cropOverlay;
    private HandlerThread loaderThread;
    private LoaderHandler loaderHandler;
    private ScreenInfo screenInfo;

    private String fileName;

    private Bitmap bitmap;

    private Uri imageUri;

    private String imagePath;

    /**
     * Edge length in pixels of the saved image, and the upper bound on the initial crop square; 0
     * when EXTRA_IMAGE_SIZE is absent.
     */
    private int cropSize;

    private CropOverlay.CropMode cropShape = CropOverlay.CropMode.RECT;

    /**
     * Created during construction on the main thread, so its posts run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Blocks a second save while one is in progress; it is cleared only on failure, because a
     * successful save finishes the activity.
     */
    public boolean isSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);

        screenInfo = ScreenInfo.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            cropSize = intent.getIntExtra("EXTRA_IMAGE_SIZE", 0);
            fileName = intent.getStringExtra("EXTRA_FILE_NAME");
        }

        cropImageView = findViewById(R.id.image);
        saveButton = findViewById(R.id.button_save);

        saveButton.setOnClickListener(this);

        imageUri = getIntent().getData();
        // May be empty when the URI maps to no file path; loadBitmap then decodes the stream
        // without sampling options.
        imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);

        // The thread must be running before loadBitmap posts to loaderHandler.
        startLoaderThread();
        loadBitmap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper drops any loader tasks still queued, including a pending write.
        loaderThread.getLooper().quit();
        // Stops a queued overlay rebuild from touching the bitmap recycled below.
        mainHandler.removeCallbacks(updateCropRunnable);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 16 that carries data reloads the image; the
        // old overlay stays until the new decode posts a rebuild.
        if (requestCode == 16 &&
                resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();
            imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
            loadBitmap();
        }
    }

    private void startLoaderThread() {
        // Background priority, so decoding and saving do not compete with the UI thread.
        loaderThread = new HandlerThread("Bitmap.Loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new LoaderHandler(loaderThread.getLooper());
    }

    private void loadBitmap() {
        loaderHandler.post(new Runnable() {
            public void run() {
                try {
                    // With a file path, getDecodeOptions derives options from that file and the
                    // screen size; the image is still read through the content URI.
                    if (!TextUtils.isEmpty(imagePath)) {
                        BitmapFactory.Options options = LockerUtils.getDecodeOptions(
                                imagePath,
                                screenInfo.screenWidth,
                                screenInfo.screenHeight
                                );
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    } else {
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(in, null, null);
                        in.close();
                    }
                } catch (Exception e) {
                    LockerUtils.onPictureLost(CropOnLinePictureActivity.this);
                    Logger.error(TAG, e.getMessage());
                } catch (OutOfMemoryError oome) {
                    Logger.error(TAG, oome.getMessage());
                    finish();
                }
                // Runs on the loader thread; updateCropView hands the view work to the main
                // thread.
                updateCropView();
            }
        });
    }

    /**
     * Runs on the main thread and replaces any earlier overlay, so each load or rotation starts
     * with a new centred crop.
     */
    private Runnable updateCropRunnable = new Runnable() {
        public void run() {
            cropImageView.setBitmap(bitmap, true);
            Matrix matrix = cropImageView.getImageMatrix();
            CropOverlay overlay = new CropOverlay(cropImageView);
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            Logger.debug(TAG, "Bitmap size width " + imageWidth);
            Logger.debug(TAG, "Bitmap size height " + imageHeight);

            Rect bitmapRect = new Rect(0, 0, imageWidth, imageHeight);

            // Centre a square, no larger than the crop size, inside the bitmap
            int minSize = imageWidth < imageHeight ? imageWidth : imageHeight;
            // Worked example: a 4000x3000 bitmap with cropSize 720 gives minSize 3000 and edgeSize
            // 720; a 500x800 bitmap gives edgeSize 500.
            int edgeSize = cropSize < minSize ? cropSize : minSize;

            // For 4000x3000 with edge 720: x = 1640 and y = 1140; for 500x800 with edge 500: x = 0
            // and y = 150.
            int x = (imageWidth - edgeSize) / 2;
            int y = (imageHeight - edgeSize) / 2;

            Logger.debug(TAG, "crop x " + x);
            Logger.debug(TAG, "crop y " + y);

            RectF bitmapRectF = new RectF(x, y, x + edgeSize, y + edgeSize);

            overlay.setup(matrix, bitmapRect, bitmapRectF, cropShape);

            // The overlay is stored on the view and read back, so the activity and the view share
            // one instance.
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
            // Used below as the source rect, in bitmap pixels, for the drawn region.
            Rect rect = cropOverlay.getCropRect();
            try {
                final int size = cropSize;
                Bitmap croppedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                Rect drawRect = new Rect(0, 0, size, size);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Fills the whole square opaque first, so SRC_IN keeps every source pixel of the
                // scaled crop.
                canvas.drawRect(drawRect, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, drawRect, paint);
                // The source bitmap stays shown until the save completes; it is recycled once the
                // view has let it go, and the activity finishes.
                final Bitmap resultBitmap = Bitmap.createScaledBitmap(croppedBitmap, cropSize, cropSize, true);
                if (null != croppedBitmap && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                // The file write runs on the loader thread; isSaving stays true until the activity
                // finishes.
                loaderHandler.post(new Runnable() {
                    public void run() {
                        saveBitmap(resultBitmap);
                    }
                });
            } catch (OutOfMemoryError oome) {
                Logger.error(TAG, oome.getMessage());
                isSaving = false;
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                isSaving = false;
            }
        }
    }

    /**
     * Runs on the loader thread, then posts back because view changes and finish must happen on
     * the UI thread.
     */
    private void saveBitmap(final Bitmap croppedBitmap) {
        LockerUtils.saveBitmap(fileName, croppedBitmap, Bitmap.CompressFormat.JPEG);
        mainHandler.post(new Runnable() {
            public void run() {
                // The view drops its bitmap before it is recycled, so a later draw does not use a
                // recycled bitmap.
                cropImageView.clear();
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                croppedBitmap.recycle();
                // Returns the launching intent unchanged as the result data.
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
                // 360 - 90 is 270 degrees, a quarter turn the opposite way from the right-rotate
                // case; this runs on the UI thread.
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
     * A plain Handler bound to the loader looper, with no behaviour of its own.
     */
    private class LoaderHandler extends Handler {

        public LoaderHandler(Looper looper) {
            super(looper);
        }

    }

}
