/*
 * Base for screens drawn over the lock wallpaper. onCreate picks the wallpaper path and the bar
 * heights, and setContentView binds the background, blur and bar spacer views. Subclasses then
 * call setupStatusBar, setupNavigationBar and loadWallpaper. There are two image layers:
 * backgroundView shows the wallpaper blurred by blurProgress divided by 10, and blurView shows a
 * processed image. Both results are kept in the ImageLoader cache under fixed keys, so later loads
 * reuse them.
 */
package com.norvaria.headlines.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.norvaria.headlines.utils.image.ImageProcessor;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.io.File;

/**
 * BaseActivity setting wallpaper.
 */
public class WallpaperActivity extends BaseActivity {

    private String wallpaperPath;
    protected ScreenInfo deviceInfo;
    private int statusBarHeight;

    protected int navBarHeight;

    private View navBarView;

    private View statusBarView;

    private RecyclingImageView backgroundView;
    private RecyclingImageView blurView;
    protected int blurProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInfo = ScreenInfo.getInstance();
        // set navigation bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (deviceInfo.hasNavigationBar) {
                navBarHeight = deviceInfo.navigationBarHeight;
            }
            statusBarHeight = deviceInfo.statusBarHeight;
        } else {
            statusBarHeight = 0;
            navBarHeight = 0;
        }

        File file = new File(LockerUtils.getWallpaperPath(LockerApplication.getInstance()));

        // When no saved wallpaper file exists, the bundled asset is loaded instead.
        if (file.exists()) {
            wallpaperPath = LockerUtils.getWallpaperPath(LockerApplication.getInstance());
        } else {
            wallpaperPath = "file:///android_asset/wallpaper/default_wallpaper_1.png";
        }
    }

    /**
     * The views are bound right after inflation. The setup and load methods must come after
     * setContentView, because before it these fields are null.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindViews();
    }

    private void bindViews() {
        backgroundView = findViewById(R.id.background_bg);
        blurView = findViewById(R.id.background_blur);
        statusBarView = findViewById(R.id.view_status_bar);
        navBarView = findViewById(R.id.view_nativr_bar);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void setupStatusBar() {
        // Setting the params again makes the view lay itself out with the new height.
        statusBarView.getLayoutParams().height = statusBarHeight;
        statusBarView.setLayoutParams(statusBarView.getLayoutParams());
    }

    protected void setupNavigationBar() {
        navBarView.getLayoutParams().height = navBarHeight;
        navBarView.setLayoutParams(navBarView.getLayoutParams());
        setNavBarColor(getResources().getColor(R.color.text_color_5));
    }

    protected void setNavBarColor(int color) {
        navBarView.setBackgroundColor(color);
    }

    protected void loadWallpaper(boolean isOn) {
        // One-time flag: it is cleared before the shuffled wallpaper is applied, so the shuffled
        // wallpaper is applied once per flag.
        if (appPrefs.getBoolean("SHUFFLE_WALLPAPER_DOWNLOADED",
                false)) {
            appPrefs.putBoolean("SHUFFLE_WALLPAPER_DOWNLOADED", false);
            LockerUtils.applyShuffleWallpaper(LockerApplication.getInstance());
        }
        // The blur layer is used only when isOn is true and VISUAL_BLUR is enabled, which is the
        // default. Otherwise only the background layer is loaded.
        if (isOn && appPrefs.getBoolean("VISUAL_BLUR", true)) {
            loadBlurWallpaper();
        } else {
            loadBlurredBackground();
        }
    }

    /**
     * Loads the wallpaper at screen size into backgroundView, then blurs it with a radius of
     * blurProgress divided by 10. For example, 35 gives radius 3, while 9 gives 0, so no blur is
     * applied and the plain image stays.
     */
    private void loadBlurredBackground() {
        if (!TextUtils.isEmpty(wallpaperPath)) {
            ImageLoader.getInstance(this).loadImage(wallpaperPath, backgroundView,
                    ScreenInfo.getInstance().screenWidth, ScreenInfo.getInstance().screenHeight, true,
                    new ImageLoader.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            int blurRadius = blurProgress / 10;
                            if (blurRadius >= 1) {
                                Bitmap blurBitmap = ImageLoader.getInstance(LockerApplication.getInstance())
                                        .getBitmap("KEY_WALLPAPER_BG_BLUR");

                                if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        // The old cached blur is recycled to free its memory
                                        // before a new one is built from the fresh image. When the
                                        // fresh image is unusable, the cached blur is shown
                                        // instead.
                                        blurBitmap.recycle();
                                        blurBitmap = ImageProcessor.blur(bitmap, blurRadius);
                                        if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                            ImageLoader.getInstance(LockerApplication.getInstance()).
                                                    putBitmap("KEY_WALLPAPER_BG_BLUR", blurBitmap);
                                            backgroundView.setImageBitmap(blurBitmap);
                                        }
                                    } else {
                                        backgroundView.setImageBitmap(blurBitmap);
                                    }
                                } else {
                                    blurBitmap = ImageProcessor.blur(bitmap, blurRadius);
                                    if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                        ImageLoader.getInstance(LockerApplication.getInstance()).
                                                putBitmap("KEY_WALLPAPER_BG_BLUR", blurBitmap);
                                        backgroundView.setImageBitmap(blurBitmap);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    private void loadBlurWallpaper() {
        // A valid cached blur is shown straight away and the wallpaper is not reloaded.
        Bitmap blurBitmap = ImageLoader.getInstance(getApplicationContext()).getBitmap("KEY_WALLPAPER_BLUR");

        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurView.setImageBitmap(blurBitmap);
        } else if (!TextUtils.isEmpty(wallpaperPath)) {
            ImageLoader.getInstance(this).loadImage(wallpaperPath, backgroundView,
                    ScreenInfo.getInstance().screenWidth, ScreenInfo.getInstance().screenHeight, true,
                    new ImageLoader.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            // The radius comes from the saved BACKGROUND_BLUR_PROGRESS value, not
                            // from the unsaved blurProgress field.
                            int blurRadius = preferences.getInt("BACKGROUND_BLUR_PROGRESS", 0) / 10;
                            Bitmap wallpaperBlur;
                            if (blurRadius >= 1) {
                                Bitmap blurBitmap = ImageLoader.getInstance(LockerApplication.getInstance())
                                        .getBitmap("KEY_WALLPAPER_BG_BLUR");

                                // A valid cached background blur is reused. Only a missing or
                                // recycled one is rebuilt and cached before createBlurBitmap is
                                // applied.
                                if (blurBitmap == null || (blurBitmap != null && blurBitmap.isRecycled())) {
                                    blurBitmap = ImageProcessor.blur(bitmap, blurRadius);
                                    if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                        ImageLoader.getInstance(LockerApplication.getInstance()).
                                                putBitmap("KEY_WALLPAPER_BG_BLUR", blurBitmap);
                                    }
                                }
                                wallpaperBlur = ImageProcessor.createBlurBitmap(blurBitmap);
                            } else {
                                wallpaperBlur = ImageProcessor.createBlurBitmap(bitmap);
                            }
                            if (wallpaperBlur != null && !wallpaperBlur.isRecycled()) {
                                ImageLoader.getInstance(LockerApplication.getInstance()).
                                        putBitmap("KEY_WALLPAPER_BLUR", wallpaperBlur);
                                blurView.setImageBitmap(wallpaperBlur);
                            }
                        }
                    });
        }
    }

    /**
     * Live preview only: the value is not saved until saveBlurProgress runs.
     */
    public void setBlurProgress(int blurProgress) {
        this.blurProgress = blurProgress;
        loadBlurredBackground();
    }

    /**
     * Saves the progress, then has LockerUtils rebuild the blurred wallpaper and send the
     * wallpaper-changed notice.
     */
    protected void saveBlurProgress() {
        preferences.putInt("BACKGROUND_BLUR_PROGRESS", blurProgress);

        LockerUtils.updateBlurWallpaper(this);
        LockerUtils.notifyWallpaperChanged(this);
    }
}
