/*
 * Runs one shuffle round each time the view is attached. WallPaperLoader fetches the first page of
 * a random category, a random entry's preview is shown through Glide with a grow animation, and on
 * apply the full image is downloaded, saved on a background thread and announced. The shared state
 * is loader, wallPaper and applying. wallPaper is non-null only once a list has arrived and an
 * entry was picked, and applying blocks a second apply until the save finishes or the download
 * fails. setLoadImageBottom should be called before attachment, because shuffle runs from
 * onAttachedToWindow and reads it at once. A missing lockScreen only drops the wallpaper reset and
 * the short messages.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaperLoader;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ScreenInfo;

import java.util.List;
import java.util.Random;

/**
 * The shuffle wallpaper of the tool page (root of layout_shuffle_wallpaper): LockScreenManager adds
 * it over the lock screen. It fetches one random online wallpaper, which grows out of the shuffle
 * button, and lets the user set it as the lock-screen wallpaper or close it. Both end with a
 * SHUFFLE_WALLPAPER broadcast: 1 (set, with the download record url) or 2 (closed).
 */
public class ShuffleWallpaperLayout extends FrameLayout implements View.OnClickListener,
        WallPaperLoader.LoadCallback {

    private static final String ACTION_SHUFFLE_WALLPAPER = "com.norvaria.headlines.action.SHUFFLE_WALLPAPER";

    /**
     * May be null; every use checks it.
     */
    private LockScreen lockScreen;

    /** the y of the shuffle button in the window, where the wallpaper comes from. */
    private int loadImageBottom;

    private ImageView imageView;
    private View loadingView;
    private View retryView;
    private View applyView;

    /**
     * Replaced on each shuffle and released and cleared on detach.
     */
    private WallPaperLoader loader;
    /**
     * Null while a list is loading or after an error, and applyWallpaper returns without doing
     * anything in that case.
     */
    private WallPaper wallPaper;
    private boolean applying;
    /**
     * One generator serves both the category pick and the wallpaper pick.
     */
    private final Random random = new Random();

    public ShuffleWallpaperLayout(Context context) {
        this(context, null);
    }

    public ShuffleWallpaperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShuffleWallpaperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views come from the inflated layout, so this class works only when created by
        // inflation; built in code, these lookups would find nothing.
        imageView = (ImageView) findViewById(R.id.shuffle_wallpaper_image);
        loadingView = findViewById(R.id.shuffle_wallpaper_loading);
        retryView = findViewById(R.id.shuffle_wallpaper_retry);
        applyView = findViewById(R.id.shuffle_wallpaper_apply);
        retryView.setOnClickListener(this);
        applyView.setOnClickListener(this);
        findViewById(R.id.shuffle_wallpaper_close).setOnClickListener(this);
        // the lock screen below takes no touches while the shuffle is shown.
        setClickable(true);
    }

    public void setLoadImageBottom(int loadImageBottom) {
        this.loadImageBottom = loadImageBottom;
    }

    public void setLockScreen(LockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach starts a new round, so each time the view is shown it brings a different
        // wallpaper.
        shuffle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the loader and cancels any Glide request into imageView, so a result arriving
        // later is not applied to a detached view.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        Glide.clear(imageView);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shuffle_wallpaper_retry) {
            shuffle();
        } else if (v.getId() == R.id.shuffle_wallpaper_apply) {
            applyWallpaper();
        } else if (v.getId() == R.id.shuffle_wallpaper_close) {
            // Closing only sends status 2; the loader and Glide are cleaned up later, when the
            // view is detached.
            sendShuffleStatus(2, null);
        }
    }

    /**
     * asks the wallpaper list of a random category for its first page; one of its wallpapers is
     * picked when it comes.
     */
    private void shuffle() {
        // Clearing wallPaper first makes a tap on apply during loading do nothing.
        wallPaper = null;
        // INVISIBLE rather than GONE keeps the view's laid-out width, which showWallpaper uses for
        // the pivot.
        imageView.setVisibility(View.INVISIBLE);
        applyView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        showLoading();
        if (loader != null) {
            loader.release();
        }
        loader = new WallPaperLoader(getContext(),
                AppConstants.categories[random.nextInt(AppConstants.categories.length)]);
        loader.setCallback(this);
        // Only the first page of a category is ever requested.
        loader.loadPage(1);
    }

    /**
     * the loading circle turns where the shuffle button is.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // The loading view is shifted down by loadImageBottom pixels from where it was laid out.
        loadingView.setTranslationY(loadImageBottom);
    }

    @Override
    public void onLoadSuccess(List<WallPaper> wallPapers) {
        // nextInt throws if the list is empty.
        wallPaper = wallPapers.get(random.nextInt(wallPapers.size()));
        Glide.with(getContext()).load(wallPaper.imageUrl).asBitmap().centerCrop()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target; the retry button appears instead.
                        onLoadError();
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        loadingView.setVisibility(View.GONE);
                        showWallpaper();
                        // Returning false lets Glide still put the bitmap into imageView.
                        return false;
                    }
                }).into(imageView);
    }

    @Override
    public void onLoadError() {
        // Dropping the picked wallpaper means a retry starts again from a new category.
        wallPaper = null;
        loadingView.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadNoMore() {
        // An empty result is handled the same way as a failed load.
        onLoadError();
    }

    /**
     * the wallpaper grows from the shuffle button to the whole screen.
     */
    private void showWallpaper() {
        imageView.setVisibility(View.VISIBLE);
        // With the pivot at the top centre, the picture starts 20% of its size, its top at
        // loadImageBottom. Example: a 1080 px wide view starts 216 px wide and centred, then grows
        // and rises to full size at 0 over 400 ms.
        imageView.setPivotX(imageView.getWidth() / 2f);
        imageView.setPivotY(0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(imageView, "translationY", loadImageBottom, 0f),
                ObjectAnimator.ofFloat(imageView, "scaleX", 0.2f, 1f),
                ObjectAnimator.ofFloat(imageView, "scaleY", 0.2f, 1f),
                ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f));
        set.setDuration(400);
        set.start();
        // Apply is offered at once, while the animation is still running.
        applyView.setVisibility(View.VISIBLE);
    }

    /**
     * downloads the full image of the wallpaper shown and sets it as the lock-screen wallpaper.
     */
    private void applyWallpaper() {
        if (wallPaper == null || applying) {
            return;
        }
        applying = true;
        // Disabled together with the applying flag, so repeated taps cannot start a second
        // download.
        applyView.setEnabled(false);
        showLoading();
        // The wallpaper is captured so that a retry during the download does not change which one
        // is saved and reported.
        final WallPaper current = wallPaper;
        // This loads current.url, the full image, and not the imageUrl preview shown in the view.
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the bitmap keeps its source size,
        // and DiskCacheStrategy.ALL caches both the source and the result.
        Glide.with(getContext()).load(current.url).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // THREAD_POOL_EXECUTOR runs the save in parallel instead of queuing it
                        // behind other AsyncTasks on the default serial executor.
                        new WallpaperSaveTask(current).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failure resets the flag and re-enables the button, so the same
                        // wallpaper can be tried again.
                        applying = false;
                        applyView.setEnabled(true);
                        loadingView.setVisibility(View.GONE);
                        if (lockScreen != null) {
                            lockScreen.showMessage(R.string.wallpaper_load_error);
                        }
                    }
                });
    }

    /**
     * Writes the full image as a screen-sized PNG to the download dir and makes it the lock-screen
     * background with its blurred copy. The wallpaper settings take it up later
     * (LockerUtils.applyShuffleWallpaper), from SHUFFLE_WALLPAPER_FILE.
     */
    private class WallpaperSaveTask extends AsyncTask<Bitmap, Integer, Void> {

        private WallPaper wallpaper;

        WallpaperSaveTask(WallPaper wallpaper) {
            this.wallpaper = wallpaper;
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            Context context = getContext().getApplicationContext();
            ScreenInfo screenInfo = ScreenInfo.getInstance();
            String downloadPath = WallpaperFileUtils.getDownloadBackgroundFile(context, wallpaper.url);
            // The PNG has to be written first, because copyWallpaperBackground reads it from the
            // same downloadPath.
            LockerUtils.writeBitmapPng(downloadPath, params[0], screenInfo.screenWidth, screenInfo.screenHeight);
            LockerUtils.copyWallpaperBackground(downloadPath);
            LockerUtils.releaseWallpaperBitmaps(context);
            LockerUtils.applyBlurAndCache(context, null);
            AppPrefs prefs = new AppPrefs(context);
            // The prefs are written last, so SHUFFLE_WALLPAPER_FILE is set only after the file
            // steps before it have run.
            prefs.putString("SHUFFLE_WALLPAPER_FILE", downloadPath);
            prefs.putBoolean("SHUFFLE_WALLPAPER_DOWNLOADED", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so the flag and the lockScreen calls touch
            // the views from the right thread.
            applying = false;
            if (lockScreen != null) {
                lockScreen.resetWallpaper();
                lockScreen.showMessage(R.string.wallpaper_set_succeed);
            }
            sendShuffleStatus(1, wallpaper.reportUrl);
        }
    }

    /**
     * tells LockScreenManager to take the shuffle away: 1 after the wallpaper was set (it then
     * posts the download record), 2 when closed.
     */
    private void sendShuffleStatus(int status, String recordUrl) {
        Intent intent = new Intent(ACTION_SHUFFLE_WALLPAPER);
        intent.putExtra("EXTRA_ACTION_SHUFFLE_WALLPAPER", status);
        if (recordUrl != null) {
            // The extra is left out when recordUrl is null, as it is for status 2.
            intent.putExtra("EXTRA_SHUFFLE_WALLAPAPER_DOWNLOAD_RECORD_URL", recordUrl);
        }
        // Naming the package limits delivery to this app's own receivers.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }
}
