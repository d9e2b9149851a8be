/*
 * Shows a full-screen, swipeable preview of the wallpapers held in LockerApplication.wallPapers,
 * starting at the EXTRA_POSITION index. An overlay of controls is toggled by a tap and hides
 * itself three seconds after a swipe settles. Download and apply first load the full image through
 * Glide, then WallpaperSaveTask writes it to the download folder and copies it into the private
 * background_data folder; apply also makes it the current background and finishes with RESULT_OK.
 * Share composes an image on a worker thread and hands it to the chosen app. currentPosition,
 * updated by the page listener, ties the pager to the buttons, clicks and save task, and a page's
 * actions work only once its image has loaded.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.activity.wallpaper.view.WallPaperAnimationView;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ShareImageUtil;
import com.norvaria.headlines.utils.ShareUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.ztui.LinearLayoutShare;
import com.norvaria.headlines.ztui.LockPluginCalendarView;
import com.norvaria.headlines.ztui.ViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WallpaperOnlinePreviewActivity extends AppCompatActivity implements View.OnClickListener, LinearLayoutShare.OnShareClickListener {

    private LayoutInflater inflater;
    private ViewPager viewPager;
    private ImageView downloadButton;
    private ImageView rightButton;
    private ImageView leftButton;
    private ImageView shareButton;
    private ImageView clickButton;
    private TextView titleView;
    private WallpaperPagerAdapter pagerAdapter;
    /**
     * Index of the page shown. It is set from the intent, then kept current by onPageSelected and
     * read by onClick and by the save task's onPostExecute.
     */
    private int currentPosition;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private WallpaperSaveTask saveTask;

    private BasePrefs preferences;
    private AppPrefs settings;
    private Dialog loadingDialog;

    private Dialog shareDialog;
    private RequestQueue requestQueue;

    private UnlockSettings settingsManager;
    private LockPluginCalendarView calendarView;
    private WallPaperAnimationView animationView;
    /**
     * 1.按下
     * 2.滚动
     */
    public int touchState;
    private RelativeLayout rootLayout;

    /**
     * Created on the main thread with the default constructor, so messages are handled on the main
     * looper. Message 2 is the delayed auto-hide of the controls overlay, queued when paging
     * stops.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    if(WallPaperAnimationView.showing) {
                        animationView.hide(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_preview);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);

        Intent intent = getIntent();
        List<WallPaper> wallPapers = new ArrayList<>();
        if (intent != null) {
            // A missing extra gives -1, which fails the range check below and finishes the
            // activity.
            currentPosition = intent.getIntExtra("EXTRA_POSITION", -1);

            if(LockerApplication.wallPapers != null){
                // Copies the shared list's entries, so later changes to
                // LockerApplication.wallPapers do not reach the pager adapter.
                wallPapers.addAll(LockerApplication.wallPapers);
            }
            if (currentPosition >= 0 && wallPapers != null && wallPapers.size() > currentPosition) {
                if (currentPosition >= wallPapers.size()) {
                    currentPosition = wallPapers.size() - 1;
                }

                // All views and helpers are set up only in this branch. On the finish paths they
                // stay null, which is why onDestroy and the loading helpers check for null.
                preferences = new BasePrefs(this);
                settings = new AppPrefs(LockerApplication.getInstance());
                requestQueue = RequestQueueHolder.getInstance().getRequestQueue();
                settingsManager = UnlockSettings.getInstance(this);
                inflater = LayoutInflater.from(this);

                rootLayout = (RelativeLayout) findViewById(R.id.rl);
                // The overlay is inflated into the root layout, and the title, download, share,
                // apply and arrow controls are looked up inside it rather than in the activity
                // layout.
                animationView = (WallPaperAnimationView) inflater.inflate(R.layout.child_wallpaper_detail, rootLayout, false);
                rootLayout.addView(animationView);
                animationView.init();
                viewPager = (ViewPager) findViewById(R.id.wallpaper_pager);
                titleView = (TextView) animationView.findViewById(R.id.title_tv);
                downloadButton = (ImageView) animationView.findViewById(R.id.wallpaper_download);
                shareButton = (ImageView) animationView.findViewById(R.id.wallpaper_share);
                clickButton = (ImageView) animationView.findViewById(R.id.wallpaper_click);
                rightButton = (ImageView) animationView.findViewById(R.id.wallpaper_right);
                leftButton = (ImageView) animationView.findViewById(R.id.wallpaper_left);
                calendarView = (LockPluginCalendarView) findViewById(R.id.plugin_calendar);
                calendarView.setGravity(Gravity.CENTER);

                pagerAdapter = new WallpaperPagerAdapter();
                pagerAdapter.addWallpapers(wallPapers);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentPosition);

                // One page is kept alive on each side of the current one; pages further away go
                // through destroyItem.
                viewPager.setOffscreenPageLimit(1);

                titleView.setOnClickListener(this);
                downloadButton.setOnClickListener(this);
                shareButton.setOnClickListener(this);
                clickButton.setOnClickListener(this);
                rightButton.setOnClickListener(this);
                leftButton.setOnClickListener(this);

                // Separates a tap from a swipe. DOWN sets 1, any onPageScrolled call sets 2, and
                // UP toggles the overlay only if the state is still 1. Returning false leaves the
                // event to the pager, so swiping still works.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchState = 1;
                                break;
                            case MotionEvent.ACTION_UP:
                                if(touchState == 1){
                                    if(WallPaperAnimationView.showing) {
                                        animationView.hide(false);
                                    }else{
                                        animationView.show(true);
                                    }
                                }
                                break;
                        }
                            return false;
                    }
                });

                final View loadingView = inflater.inflate(R.layout.layout_loading_large, null);
                loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                loadingDialog.setContentView(loadingView);

                // The page listener is added only after the first page is selected, so the initial
                // buttons are set here.
                updateButtons(currentPosition);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        currentPosition = position;
                        updateButtons(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // 0 is the idle scroll state. Removing pending messages first restarts the
                        // timer, so the overlay hides 3000 ms after the last swipe settles rather
                        // than after the first.
                        if(state == 0){
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2,3000);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float offset, int offsetPixels) {
                        touchState = 2;
                    }
                });

                // With no ad held, a reload happens only when canRefresh allows it. With one held,
                // the ad is reset and reloaded when NetworkUtils.isExpired reports
                // settingsManager.startTime as expired.
                if (LockerApplication.wallpaperFinishedAd.getCurrent() == null) {
                    if (LockerApplication.wallpaperFinishedAd.canRefresh()) {
                        LockerApplication.wallpaperFinishedAd.reset();
                        LockerApplication.wallpaperFinishedAd.load();
                    }
                } else {
                    if (NetworkUtils.isExpired(settingsManager.startTime)) {
                        LockerApplication.wallpaperFinishedAd.reset();
                        LockerApplication.wallpaperFinishedAd.load();
                    }
                }
            } else {
                finish();
            }

        } else {
            finish();
        }

    }

    /**
     * The download icon is hidden once this wallpaper's file exists, and a null entry counts as
     * not downloaded. Both arrows are shown, then hidden at the first and last position; middle
     * positions return early.
     */
    private void updateButtons(int position) {
        WallPaper wallPaper = pagerAdapter.getWallpapers().get(position);
        if(wallPaper != null && wallPaper.isDownloaded(this)){
            downloadButton.setVisibility(View.INVISIBLE);
        }else{
            downloadButton.setVisibility(View.VISIBLE);
        }
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        if(position != 0 && position != pagerAdapter.getWallpapers().size() - 1){
            return;
        }
        // With a single wallpaper, position 0 is also the last position, so both arrows end up
        // hidden.
        if (position == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        if (position == pagerAdapter.getWallpapers().size() - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        }
    }

    private void finishWithNewWallpaper() {
        // Clears NEW_WALLPAPER_FILE and returns RESULT_OK to the starting activity before closing.
        settings.putString("NEW_WALLPAPER_FILE", "");
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Read before the switch using currentPosition, so each action applies to the page last
        // reported by onPageSelected.
        WallPaper wallPaper = pagerAdapter.getWallpapers().get(currentPosition);
        switch (v.getId()) {
            case R.id.title_tv:
                finish();
                break;
            case R.id.wallpaper_right:
                // ViewPager clamps the index to the page range, and the arrows are hidden at the
                // ends anyway.
                viewPager.setCurrentItem(currentPosition + 1);
                break;
            case R.id.wallpaper_left:
                viewPager.setCurrentItem(currentPosition - 1);
                break;
            case R.id.wallpaper_download:
                // loaded becomes true only once instantiateItem has the page's file, so taps
                // before the image arrives do nothing.
                if(wallPaper.loaded) {
                    applyWallpaper(false);
                }
                break;
            // Same save as download, but also sets the image as the background and then finishes
            // the activity.
            case R.id.wallpaper_click:
                if(wallPaper.loaded) {
                    applyWallpaper(true);
                }
                break;
            case R.id.wallpaper_share:
                if(wallPaper.loaded) {
                    showShareDialog();
                }
                break;
        }
    }

    @Override
    public void onShareClick(final String packageName) {
        shareToApp(packageName);
    }

    @Override
    public void onFacebookShare() {
        ShareUtils.shareToFacebook(this,3);
        dismissShareDialog();
    }

    /**
     * Loads the current page at original size (Integer.MIN_VALUE is Glide's original-size marker).
     * The share dialog closes right away while the loading dialog stays up until shareBitmap
     * finishes composing or the load fails.
     */
    private void shareToApp(final String packageName) {
        showLoading();
        Glide.with(this).load(pagerAdapter.getWallpapers().get(viewPager.getCurrentItem()).url).asBitmap().into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                shareBitmap(packageName, resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                Glide.get(WallpaperOnlinePreviewActivity.this).clearMemory();
                hideLoading();
                Toast.makeText(WallpaperOnlinePreviewActivity.this, R.string.wallpaper_load_error, Toast.LENGTH_SHORT).show();
            }
        });
        dismissShareDialog();
    }

    private void shareBitmap(final String packageName, final Bitmap bitmap) {
        // Composition and sending both run on this new thread. hideLoading is posted through
        // LockerApplication.bitmapHandler rather than called here, and it is posted before the
        // share is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScreenInfo screenInfo = ScreenInfo.getInstance();
                ShareImageUtil.createShareImage(WallpaperOnlinePreviewActivity.this, screenInfo, bitmap);
                LockerApplication.bitmapHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
                String shareHeaderPath = LockerUtils.getShareHeaderPath(WallpaperOnlinePreviewActivity.this);
                // This package name is routed to shareToWechatTimeline with the share header path;
                // every other package goes through shareImageToApp.
                if ("com.tencent.mm".equals(packageName)) {
                    ShareUtils.shareToWechatTimeline(WallpaperOnlinePreviewActivity.this, shareHeaderPath);
                } else {
                    ShareUtils.shareImageToApp(WallpaperOnlinePreviewActivity.this, packageName, shareHeaderPath);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared, then a running save task is cancelled. A cancelled
        // AsyncTask does not run onPostExecute, so it will not touch views or finish the activity
        // after destruction.
        super.onDestroy();
        Glide.get(this).clearMemory();
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
            saveTask.cancel(true);
        }
        if (requestQueue != null) {
            // Drops pending download reports, which carry this tag. Nulling the queue makes
            // reportDownload skip any report that would be sent later.
            requestQueue.cancelAll("REQUEST_POST_TAG");
            requestQueue = null;
        }
        hideLoading();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(getApplicationContext()).clearMemory();
    }

    private void showLoading() {
        // Both helpers check the dialog's state first, so calling them twice or before setup has
        // no effect.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The download and data paths share one background_ file name derived from the url, for
     * example "background_sea.jpg" in both folders. The loading dialog shown here stays up until
     * the save task's onPostExecute or a load failure.
     */
    private void applyWallpaper(final boolean setAsWallpaper) {
        int position = viewPager.getCurrentItem();
        final WallPaper wallpaper = pagerAdapter.getWallpapers().get(position);
        String url = wallpaper.url;
        final String downloadPath = WallpaperFileUtils.getDownloadBackgroundFile(this, url);
        final String filePath = WallpaperFileUtils.getDataBackgroundFile(this, url);
        showLoading();
        // Integer.MIN_VALUE for both sizes requests the original image size, and
        // DiskCacheStrategy.ALL lets Glide keep the source on disk.
        Glide.with(this).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                saveTask = new WallpaperSaveTask(wallpaper, setAsWallpaper, downloadPath, filePath);
                // The thread pool executor runs this task alongside other AsyncTasks instead of
                // queueing it behind them on the serial default executor.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                Glide.get(WallpaperOnlinePreviewActivity.this).clearMemory();
                hideLoading();
                Toast.makeText(WallpaperOnlinePreviewActivity.this, R.string.wallpaper_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does the file work for download or apply off the main thread. The result is always null;
     * only the side effects matter.
     */
    private class WallpaperSaveTask extends AsyncTask<Bitmap, Integer, Void> {

        private WallPaper wallpaper;

        /**
         * wallpaperPath is the file in the download folder. dataPath is the copy in
         * background_data, which WallpaperFileUtils.listBackgroundFiles picks up by its
         * background_ prefix.
         */
        private String wallpaperPath, dataPath;

        private boolean setAsWallpaper;

        public WallpaperSaveTask(WallPaper wallpaper, Boolean setAsWallpaper, String freePhotoPath, String dataPath) {
            this.wallpaper = wallpaper;
            this.setAsWallpaper = setAsWallpaper;
            this.wallpaperPath = freePhotoPath;
            this.dataPath = dataPath;
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            if (wallpaper != null) {
                Bitmap bitmap = params[0];
                ScreenInfo screenInfo = ScreenInfo.getInstance();
                // The bitmap is written once to the download path with the screen width and
                // height, then copied, so both folders hold the same file.
                LockerUtils.writeBitmapPng(wallpaperPath, bitmap, screenInfo.width, screenInfo.height);
                LockerUtils.copyFile(wallpaperPath, dataPath);
            }
            if (setAsWallpaper) {
                // The stored background is the background_data copy, not the download path, and it
                // is saved before the helper calls that follow.
                preferences.putString("CURRENT_BACKGROUND_FILE_NAME", dataPath);
                LockerUtils.copyWallpaperBackground(wallpaperPath);
                LockerUtils.releaseWallpaperBitmaps(LockerApplication.getInstance());
                if (wallpaper != null) {
                    Bitmap bitmap = params[0];
                    LockerUtils.applyBlurAndCache(WallpaperOnlinePreviewActivity.this, bitmap);
                    LockerUtils.sendWallpaperTypeFirst(WallpaperOnlinePreviewActivity.this);
                    LockerUtils.sendWallpaperTypeThird(WallpaperOnlinePreviewActivity.this);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, so views and dialogs can be
            // updated here.
            super.onPostExecute(result);
            hideLoading();
            if (wallpaper != null) {
                downloadButton.setVisibility(View.INVISIBLE);
                // The download report is sent whenever wallpaper is non-null, for both download
                // and apply.
                reportDownload(wallpaper.reportUrl);
            }
            if (setAsWallpaper) {
                finishWithNewWallpaper();
            } else {
                // Refreshes the icons for the current page, which may differ from the saved one if
                // the user swiped while saving.
                updateButtons(currentPosition);
                ToastUtils.showToast(WallpaperOnlinePreviewActivity.this.getApplicationContext(), R.string.wallpaper_download_succeed);
            }
        }
    }

    private void reportDownload(String url) {
        // Null or empty report URLs are skipped, and both the response and errors are ignored. The
        // tag lets onDestroy cancel the request, and a null queue after destruction drops it.
        if (!TextUtils.isEmpty(url)) {
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setTag("REQUEST_POST_TAG");
            if (requestQueue != null) {
                requestQueue.add(request);
            }
        }
    }

    public class WallpaperPagerAdapter extends PagerAdapter {

        /**
         * getWallpapers returns this same list, so the positions the activity uses index it
         * directly.
         */
        private List<WallPaper> wallpapers = new ArrayList<>();

        public void addWallpapers(List<WallPaper> wallPapers) {
            if(this.wallpapers != null) {
                this.wallpapers.addAll(wallPapers);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        public List<WallPaper> getWallpapers() {
            return wallpapers;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The whole Glide memory cache is cleared each time a page is removed, not only this
            // page's image.
            Glide.get(WallpaperOnlinePreviewActivity.this).clearMemory();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = inflater.inflate(R.layout.item_wallpaper_detail, container, false);
            final ImageView imageView = (ImageView) view.findViewById(R.id.item_iv);
            view.setId(position);
            container.addView(view);

            final WallPaper wallPaper = wallpapers.get(position);

            // downloadOnly fetches the original file, which is decoded with
            // BitmapFactory.decodeFile at full resolution without sampling. Success marks the
            // wallpaper loaded, enabling download, apply and share, and shows the overlay when
            // showOnLoad is set. Failure only sets a background color and leaves loaded false.
            Glide.with(WallpaperOnlinePreviewActivity.this).load(wallPaper.url).downloadOnly(new RequestFutureTarget<File, File>(handler, Integer.MIN_VALUE, Integer.MIN_VALUE) {

                @Override
                public synchronized void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(resource.getAbsolutePath()));
                    wallPaper.loaded = true;
                    if(animationView.showOnLoad) {
                        animationView.show(true);
                    }
                }

                @Override
                public synchronized void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    imageView.setBackgroundColor(WallpaperOnlinePreviewActivity.this.getResources().getColor(R.color.wallpaper_live_background));
                }
            });

            return view;
        }
    }

    private void showShareDialog() {
        // Skipped once the activity is finishing. Each call builds a new dialog, and shareDialog
        // keeps the latest one for dismissShareDialog.
        if (!isFinishing()) {
            View view = inflater.inflate(R.layout.view_share_diy_locker, null);
            LinearLayoutShare linearLayout = (LinearLayoutShare) view.findViewById(R.id.share_layout);
            linearLayout.setOnClickShareListener(this);
            shareDialog = new ViewDialog(this, view, R.style.Theme_Custom_Dialog);
            shareDialog.show();
        }
    }

    private void dismissShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

}
