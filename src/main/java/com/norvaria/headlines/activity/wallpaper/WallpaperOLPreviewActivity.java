/*
 * Copies the shared wallpaper list once in onCreate and pages through it with a ViewPager whose
 * fragments report taps and image-load results back to pageReceiver through local broadcasts.
 * currentPosition is the state every handler reads. onPageSelected updates it, and then
 * updateButtons and updateLoading refresh the arrows, the download icon and the loading strip for
 * that page. Download, set-as-wallpaper and share all go through loadOriginal, which shows
 * mLoadingFl and asks Glide for the full bitmap. Each then hands the bitmap to an AsyncTask on the
 * thread pool, whose onPostExecute hides the overlay again. onDestroy removes the receiver,
 * cancels an unfinished save and drops queued report requests.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.fragment.PreviewFragment;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ShareImageUtil;
import com.norvaria.headlines.utils.ShareUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.ztui.LockPluginCalendarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a copy of LockerApplication.wallPapers from EXTRA_POSITION, one PreviewFragment per
 * wallpaper, under the lock screen's clock and date. A tap on a page shows or hides the title and
 * bottom bars; the bottom bar downloads the wallpaper, sets it as the lock-screen background or
 * shares it. Views and clicks are bound by WallpaperOLPreviewActivity_ViewBinding.
 */
public class WallpaperOLPreviewActivity extends AppCompatActivity {

    /**
     * The pager's selected item and currentPosition are kept equal by the page-change listener
     * added in onCreate.
     */
    ViewPager mViewPaper;
    LinearLayout mTitleLl;
    LinearLayout mBottomLl;
    TextView mTitleTv;
    LockPluginCalendarView mPluginCalendarView;
    ImageView mRightIv;
    RelativeLayout mToolbarRl;
    ImageView mLeftIv;
    ImageView mDownloadIv;
    ImageView mSetWallpaperIv;
    ImageView mShareIv;
    /** Covers the screen while a wallpaper is saved, applied or made ready to share. */
    FrameLayout mLoadingFl;
    /** Shown while the current page's full image is still on its way. */
    LinearLayout mLoadingLl;

    private Unbinder unbinder;
    /**
     * A private copy, so later changes to LockerApplication.wallPapers do not shift the pages or
     * their indexes while the preview is open.
     */
    private List<WallPaper> wallPapers = new ArrayList<>();
    /**
     * Index into wallPapers of the page on screen. It starts as EXTRA_POSITION and then follows
     * onPageSelected.
     */
    private int currentPosition;
    /**
     * Only the latest save task is kept here, so onDestroy can cancel it. Share tasks are not
     * tracked.
     */
    private WallpaperSaveTask saveTask;
    private BasePrefs preferences;
    private AppPrefs settings;
    private RequestQueue requestQueue;

    /**
     * Both grids copy their list into LockerApplication.wallPapers first; position indexes it.
     */
    public static void start(Activity activity, int position) {
        Intent intent = new Intent(activity, WallpaperOLPreviewActivity.class);
        // onCreate reads this back with -1 as the default, which fails the range check and closes
        // the activity.
        intent.putExtra("EXTRA_POSITION", position);
        activity.startActivity(intent);
    }

    /**
     * The pages' broadcasts: a tap on a page, and the end of its full-size load.
     */
    private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added to the filter in onCreate reach this switch.
            switch (intent.getAction()) {
                case "PREVIEW_ITEM_CLICK_ACTION":
                    toggleBars();
                    break;
                case "HD_IMG_LOADING_OK_ACTION":
                    // Re-reads hdLoaded of the page on screen instead of relying on which page
                    // sent the broadcast.
                    updateLoading();
                    break;
                case "HD_IMG_LOADING_FAIL_ACTION":
                    // the page shows its own retry button
                    mLoadingLl.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar for as long as the preview is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wallpaper_ol_preview);
        // Binds the view fields and the click methods. Every later use of the views depends on
        // this call having run.
        unbinder = ButterKnife.bind(this);

        currentPosition = getIntent().getIntExtra("EXTRA_POSITION", -1);
        wallPapers.addAll(LockerApplication.wallPapers);
        // A position outside the list closes the preview before anything is shown.
        if (currentPosition < 0 || currentPosition >= wallPapers.size()) {
            finish();
            return;
        }
        // These are created only after the range check passes. After the early return requestQueue
        // stays null, which is why onDestroy checks it.
        preferences = new BasePrefs(this);
        settings = new AppPrefs(LockerApplication.getInstance());
        requestQueue = RequestQueueHolder.getInstance().getRequestQueue();

        // FragmentStatePagerAdapter keeps only the saved state of pages that go off screen. With
        // an offscreen limit of one, at most three page fragments are alive at once.
        mViewPaper.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PreviewFragment.newInstance(wallPapers.get(position));
            }

            @Override
            public int getCount() {
                return wallPapers.size();
            }
        });
        mViewPaper.setOffscreenPageLimit(1);
        // setCurrentItem runs before the listener is added, so the first page never passes through
        // onPageSelected. The explicit updateButtons and updateLoading calls below cover it.
        mViewPaper.setCurrentItem(currentPosition);
        mViewPaper.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateButtons();
                updateLoading();
            }
        });
        updateButtons();
        updateLoading();

        IntentFilter filter = new IntentFilter();
        filter.addAction("PREVIEW_ITEM_CLICK_ACTION");
        filter.addAction("HD_IMG_LOADING_OK_ACTION");
        filter.addAction("HD_IMG_LOADING_FAIL_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(pageReceiver, filter);
    }

    /**
     * The download icon is hidden once the wallpaper's file exists; the arrows show only where
     * there is a page to go to.
     */
    private void updateButtons() {
        WallPaper wallPaper = wallPapers.get(currentPosition);
        // INVISIBLE rather than GONE keeps each icon's space, so the bottom bar does not shift.
        // For example, with 5 wallpapers at position 0 the left arrow is hidden, and at position 4
        // the right one is hidden.
        mDownloadIv.setVisibility(wallPaper.isDownloaded(this) ? View.INVISIBLE : View.VISIBLE);
        mLeftIv.setVisibility(currentPosition > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightIv.setVisibility(currentPosition < wallPapers.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateLoading() {
        // The strip shows while hdLoaded is false. The FAIL broadcast hides it without changing
        // hdLoaded.
        mLoadingLl.setVisibility(wallPapers.get(currentPosition).hdLoaded ? View.GONE : View.VISIBLE);
    }

    /** A tap on the picture hides both bars, so only the wallpaper and the clock remain. */
    private void toggleBars() {
        // Both bars follow the toolbar's state, so they always toggle together.
        int visibility = mToolbarRl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        mToolbarRl.setVisibility(visibility);
        mBottomLl.setVisibility(visibility);
    }

    void clickTitle() {
        finish();
    }

    void clickRight() {
        // There is no bound check here. updateButtons hides the arrow at each end, and ViewPager
        // clamps the index to its page range.
        mViewPaper.setCurrentItem(currentPosition + 1);
    }

    void clickLeft() {
        mViewPaper.setCurrentItem(currentPosition - 1);
    }

    /**
     * Download, set and share need the page's full image (wallPaper.loaded); earlier taps are
     * ignored.
     */
    void clickDownload() {
        if (wallPapers.get(currentPosition).loaded) {
            // false means save to the download dir and background_data only, without changing the
            // current background.
            applyWallpaper(false);
        }
    }

    void clickWallpaper() {
        if (wallPapers.get(currentPosition).loaded) {
            applyWallpaper(true);
        }
    }

    void clickShare() {
        if (wallPapers.get(currentPosition).loaded) {
            // Integer.MIN_VALUE for width and height asks Glide 3 for the image at its original
            // size.
            loadOriginal(wallPapers.get(currentPosition).url, new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The share picture is composed on the thread pool, so that work stays off the
                    // main thread.
                    new ShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    onOriginalFailed();
                }
            });
        }
    }

    /**
     * Gets the original image from Glide's disk cache, where the page has already put it.
     */
    private void loadOriginal(String url, SimpleTarget<Bitmap> target) {
        mLoadingFl.setVisibility(View.VISIBLE);
        // asBitmap delivers a decoded Bitmap to the target on the main thread. The overlay stays
        // up until a task's onPostExecute or onOriginalFailed hides it.
        Glide.with(this).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(target);
    }

    private void onOriginalFailed() {
        mLoadingFl.setVisibility(View.GONE);
        // Clears Glide's memory cache so the decoded bitmaps are freed before the user tries
        // again.
        Glide.get(this).clearMemory();
        Toast.makeText(this, R.string.wallpaper_load_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * One URL gives two files named "background_" plus its last segment: one in the download dir,
     * one in background_data, which the local wallpapers list.
     */
    private void applyWallpaper(final boolean setAsWallpaper) {
        // The wallpaper and both paths are captured now. Swiping away while the bitmap loads still
        // saves the wallpaper that was on screen when tapped.
        final WallPaper wallpaper = wallPapers.get(currentPosition);
        final String downloadPath = WallpaperFileUtils.getDownloadBackgroundFile(this, wallpaper.url);
        final String dataPath = WallpaperFileUtils.getDataBackgroundFile(this, wallpaper.url);
        loadOriginal(wallpaper.url, new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Each tap replaces this reference, so onDestroy can cancel only the most recent
                // save.
                saveTask = new WallpaperSaveTask(wallpaper, setAsWallpaper, downloadPath, dataPath);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                onOriginalFailed();
            }
        });
    }

    /**
     * Writes the bitmap as a screen-sized PNG to the download path and copies it into
     * background_data. When applying, the copy becomes the current background: the lock-screen
     * background file is replaced, the old blurred bitmaps are dropped, the new blur is cached and
     * the lock screen is told.
     */
    private class WallpaperSaveTask extends AsyncTask<Bitmap, Integer, Void> {

        private WallPaper wallpaper;
        private String downloadPath, dataPath;
        private boolean setAsWallpaper;

        WallpaperSaveTask(WallPaper wallpaper, boolean setAsWallpaper, String downloadPath, String dataPath) {
            this.wallpaper = wallpaper;
            this.setAsWallpaper = setAsWallpaper;
            this.downloadPath = downloadPath;
            this.dataPath = dataPath;
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            ScreenInfo screenInfo = ScreenInfo.getInstance();
            // The PNG is written first and then copied, so both files hold the same screen-sized
            // image.
            LockerUtils.writeBitmapPng(downloadPath, bitmap, screenInfo.screenWidth, screenInfo.screenHeight);
            LockerUtils.copyFile(downloadPath, dataPath);
            if (setAsWallpaper) {
                // These steps run on the worker thread in this order. The two wallpaper-type
                // messages go out last, after the background file and the new blur are in place.
                preferences.putString("CURRENT_BACKGROUND_FILE_NAME", dataPath);
                LockerUtils.copyWallpaperBackground(downloadPath);
                LockerUtils.releaseWallpaperBitmaps(LockerApplication.getInstance());
                LockerUtils.applyBlurAndCache(WallpaperOLPreviewActivity.this, null);
                LockerUtils.sendWallpaperTypeFirst(WallpaperOLPreviewActivity.this);
                LockerUtils.sendWallpaperTypeThird(WallpaperOLPreviewActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only if the task was not cancelled. A cancelled save leaves
            // the overlay, the report and the toast undone.
            mLoadingFl.setVisibility(View.GONE);
            // The download is reported both for a plain download and for setting the wallpaper.
            reportDownload(wallpaper.reportUrl);
            if (setAsWallpaper) {
                settings.putString("NEW_WALLPAPER_FILE", "");
                ToastUtils.showToast(getApplicationContext(), R.string.wallpaper_set_succeed);
                // RESULT_OK tells the caller that the background changed. A plain download leaves
                // the activity's default result.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // updateButtons reads currentPosition, not this task's wallpaper. The download
                // icon therefore hides only if the user is still on the saved wallpaper's page.
                updateButtons();
                ToastUtils.showToast(getApplicationContext(), R.string.wallpaper_download_succeed);
            }
        }
    }

    /**
     * Composes the share picture (the wallpaper with the app's logos) and offers it to the apps
     * that take an image.
     */
    private class ShareTask extends AsyncTask<Bitmap, Integer, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            ShareImageUtil.createShareImage(WallpaperOLPreviewActivity.this, ScreenInfo.getInstance(), params[0]);
            // The returned path is handed to onPostExecute on the main thread, which attaches it
            // to the share intent.
            return LockerUtils.getShareHeaderPath(WallpaperOLPreviewActivity.this);
        }

        @Override
        protected void onPostExecute(String path) {
            mLoadingFl.setVisibility(View.GONE);
            Intent intent = new Intent(Intent.ACTION_SEND);
            ShareUtils.attachShareContent(WallpaperOLPreviewActivity.this, intent, path);
            // Wrapping the intent in a chooser makes the user pick the target app every time.
            startActivity(Intent.createChooser(intent, getString(R.string.wallpaper_share)));
        }
    }

    /**
     * Fire-and-forget POST to the wallpaper's reportUrl, so the server counts the download.
     */
    private void reportDownload(String url) {
        // An empty url or a missing queue skips the report silently.
        if (!TextUtils.isEmpty(url) && requestQueue != null) {
            // Both listeners are empty, so the server's answer and any error are ignored.
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // This tag lets onDestroy cancel reports that are still queued.
            request.setTag("REQUEST_POST_TAG");
            requestQueue.add(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageReceiver);
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) keeps onPostExecute from running, so no toast, result or finish follows
            // once the screen is destroyed.
            saveTask.cancel(true);
        }
        if (requestQueue != null) {
            requestQueue.cancelAll("REQUEST_POST_TAG");
        }
        unbinder.unbind();
        // Frees the full-size bitmaps this screen left in Glide's memory cache.
        Glide.get(this).clearMemory();
    }
}
