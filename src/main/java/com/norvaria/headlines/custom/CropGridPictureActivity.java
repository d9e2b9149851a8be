/*
 * Lets the user place a 3:4 crop box on a picture through CropImageView and CropOverlay, then cuts
 * the boxed region into a 3-by-4 grid of twelve JPEG files named by their index. The picture is
 * decoded on a background HandlerThread, and showCropTask sets up the view and overlay on the main
 * thread. The crop size is two thirds of the screen width by four thirds of that, and the same
 * size bounds both the first box and the saved image.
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
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ScreenInfo;

import java.io.InputStream;

public class CropGridPictureActivity extends BaseActivity implements View.OnClickListener {

    private final Handler uiHandler = new Handler();
    private ScreenInfo screenMetrics;
    private int cropWidth;
    private int cropHeight;
    private Bitmap bitmap;
    private Uri imageUri;
    private String imagePath;
    private CropImageView cropView;
    private HandlerThread loaderThread;
    private BitmapHandler loaderHandler;
    private Button saveButton;
    public boolean processing;
    private CropOverlay cropOverlay;
    private CropOverlay.CropMode clipMode = CropOverlay.CropMode.RECT_CLIP;
    /**
     * Displays the bitmap and builds a fresh overlay. Its first box is the largest
     * cropWidth:cropHeight rectangle that fits within both the bitmap and the crop size, centred.
     * Example: crop 720x960 and bitmap 600x1200 give w 600 and h 960; 600 is not greater than 720,
     * so h = 960 * 600 / 720 = 800, and the box is (0, 200, 600, 1000). Exceptions are swallowed,
     * and the activity's cropOverlay changes only if every step before it succeeded.
     */
    private Runnable showCropTask = new Runnable() {
        @Override
        public void run() {
            try {
                cropView.setBitmap(bitmap, true);
                Matrix matrix = cropView.getImageMatrix();
                CropOverlay cropOverlay = new CropOverlay(cropView);
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                Logger.debug("CropGridPictureActivity", "Bitmap size width " + bitmapWidth);
                Logger.debug("CropGridPictureActivity", "Bitmap size height " + bitmapHeight);
                Rect cropSize = new Rect(0, 0, bitmapWidth, bitmapHeight);
                int w = bitmapWidth < cropWidth ? bitmapWidth : cropWidth;
                int h = bitmapHeight < cropHeight ? bitmapHeight : cropHeight;
                if (w > cropWidth * h / cropHeight) {
                    w = cropWidth * h / cropHeight;
                } else {
                    h = cropHeight * w / cropWidth;
                }
                int cropX = (bitmapWidth - w) / 2;
                int cropY = (bitmapHeight - h) / 2;
                Logger.debug("CropGridPictureActivity", "crop x " + cropX);
                Logger.debug("CropGridPictureActivity", "crop y " + cropY);
                cropOverlay.setup(matrix, cropSize, new RectF(cropX, cropY, cropX + w, cropY + h), clipMode);
                cropView.cropOverlay = cropOverlay;
                cropView.invalidate();
                CropGridPictureActivity.this.cropOverlay = cropView.cropOverlay;
                CropGridPictureActivity.this.cropOverlay.setFocused(true);
            } catch (Exception e) {}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);
        screenMetrics = ScreenInfo.getInstance();

        // Integer division happens before multiplying. Example: width 1080 gives 720 by 960, while
        // width 1000 gives 666 by 888.
        cropWidth = screenMetrics.screenWidth / 3 * 2;
        cropHeight = cropWidth / 3 * 4;

        cropView = findViewById(R.id.image);
        saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        // The picture URI must arrive as the intent data. imagePath is used only to size the
        // decode options.
        imageUri = getIntent().getData();
        imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
        startLoaderThread();
        loadBitmap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any load still queued, and removing the callback stops a
        // pending display.
        loaderThread.getLooper().quit();
        uiHandler.removeCallbacks(showCropTask);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 16 that carries data replaces the picture and
        // reloads it.
        if (requestCode == 16 && resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();
            imagePath = LockerUtils.getFilePathFromUri(getContentResolver(), imageUri);
            loadBitmap();
        }
    }

    private void startLoaderThread() {
        loaderThread = new HandlerThread("Bitmap.Loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new BitmapHandler(loaderThread.getLooper());
    }

    private void loadBitmap() {
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here the decode options always come from imagePath and the screen size.
                    BitmapFactory.Options decodeOption = LockerUtils.getDecodeOptions(imagePath, screenMetrics.screenWidth, screenMetrics.screenHeight);
                    InputStream in = getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(in, null, decodeOption);
                    in.close();
                } catch (Exception e) {
                    LockerUtils.onPictureLost(CropGridPictureActivity.this);
                    Logger.error("CropGridPictureActivity", e.getMessage());
                } catch (OutOfMemoryError e) {
                    Logger.error("CropGridPictureActivity", e.getMessage());
                    finish();
                }
                refreshPreview();
            }
        });
    }

    private void refreshPreview() {
        if (!isFinishing() && bitmap != null) {
            uiHandler.post(showCropTask);
        }
    }

    /**
     * Runs entirely on the main thread. It draws the overlay's crop rectangle, scaled to cropWidth
     * x cropHeight, into a new bitmap and then slices that into pieces. If the save fails,
     * processing stays true and further taps are ignored.
     */
    private void saveGridPieces() {
        if (cropOverlay != null && !processing) {
            processing = true;
            Rect cropRect = cropOverlay.getCropRect();
            int cropWidth = this.cropWidth;
            int cropHeight = this.cropHeight;
            try {
                Bitmap croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                Rect toRect = new Rect(0, 0, cropWidth, cropHeight);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG);
                // Fills the whole canvas first. SRC_IN then keeps the drawn bitmap only where that
                // fill lies, which is the full target rectangle.
                canvas.drawRect(toRect, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, cropRect, toRect, paint);
                // The source is recycled here while the field still points to it. onDestroy's
                // isRecycled check then skips it.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // Example: a 720x960 crop gives 240x320 pieces. Index i * 3 + j counts row by row,
                // so piece 5 is row 1, column 2, at (480, 320).
                int itemWidth = cropWidth / 3;
                int itemHeight = cropHeight / 4;
                //裁图成12片
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 3; j++) {
                        Bitmap piece = Bitmap.createBitmap(croppedBitmap, itemWidth * j, itemHeight * i, itemWidth, itemHeight);
                        LockerUtils.saveBitmap(LockerUtils.getGpinPath(this, String.valueOf(i * 3 + j)), piece, Bitmap.CompressFormat.JPEG);
                    }
                }
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cropView.clear();
                        // Returns the launching intent itself as the result data.
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
            } catch (OutOfMemoryError e) {
                Logger.error("CropGridPictureActivity", e.getMessage());
            } catch (Exception e) {
                Logger.error("CropGridPictureActivity", e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_save: {
                saveGridPieces();
                break;
            }
            case R.id.fl_select_image: {
                LockerUtils.pickImage(this);
                break;
            }
            case R.id.fl_left_rotate: {
                bitmap = LockerUtils.rotateBitmap(270, bitmap);
                refreshPreview();
                break;
            }
            case R.id.fl_right_rotate: {
                bitmap = LockerUtils.rotateBitmap(90, bitmap);
                refreshPreview();
                break;
            }
        }
    }

    /**
     * A plain Handler on the given looper that adds no behaviour of its own.
     */
    private class BitmapHandler extends Handler {
        public BitmapHandler(Looper looper) {
            super(looper);
        }
    }
}
