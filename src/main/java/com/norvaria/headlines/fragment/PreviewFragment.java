/*
 * Shows one wallpaper in two stages: Glide loads a 360x640 copy into the preview view, then,
 * whether that load succeeds or fails, the full-size file is downloaded and decoded off the main
 * thread into the HD view. Progress goes out through NetworkUtils.sendBroadcast: HD success 500 ms
 * after display, HD failure together with a retry icon. A local PREVIEW_ISLOADING_ACTION broadcast
 * hides the failure layout. onDestroyView unregisters the receiver, cancels decoding, recycles the
 * bitmap and strips the view tree.
 */
package com.norvaria.headlines.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.ztui.RecyclingImageView;
import com.norvaria.headlines.ztui.materialdesign.ProgressWheel;

import java.io.File;


public class PreviewFragment extends BaseBindingFragment {

    @BindView(R.id.reload_iv)
    ImageView mReloadIv;
    @BindView(R.id.item_preview_iv)
    RecyclingImageView mPreviewIv;
    @BindView(R.id.progress_bar_layout)
    FrameLayout mLoadingFailFl;
    @BindView(R.id.item_hd_iv)
    RecyclingImageView mHDIv;
    @BindView(R.id.item_layout)
    FrameLayout mMainLayout;

    @BindView(R.id.item_progress)
    ProgressWheel mReLoadingPb;


    /**
     * The handler is bound to the looper of the thread that builds the fragment. It is passed to
     * the download target and also posts the delayed success broadcast.
     */
    private Handler handler = new Handler();

    private WallPaper wallpaper;
    private String previewUrl;
    private String originalUrl;

    /**
     * At most one decode task is kept; a newly downloaded file cancels and replaces it.
     */
    private HdImageLoadTask hdLoadTask;
    /**
     * The background decode writes this field, and onDestroyView recycles whatever it holds.
     */
    private Bitmap hdBitmap;

    /**
     * Stores the wallpaper under the key initData reads back. A fragment created without this
     * argument fails in initData.
     */
    public static PreviewFragment newInstance(WallPaper wallPaper) {
        PreviewFragment previewFragment = new PreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("WP_PREVIEW_WALLPAPER_BEAN_KEY", wallPaper);
        previewFragment.setArguments(bundle);
        return previewFragment;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PREVIEW_ISLOADING_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadingReceiver, filter);
    }


    /**
     * Hides the loading-failure layout when PREVIEW_ISLOADING_ACTION arrives. It is registered in
     * initData and unregistered in onDestroyView below.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "PREVIEW_ISLOADING_ACTION":
                    if (mLoadingFailFl.getVisibility() == View.VISIBLE) {
                        mLoadingFailFl.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.item_preview_wallpaper_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Registered on every view creation and paired with the unregister in onDestroyView, so
        // the receiver is never registered twice.
        registerReceiver();
        wallpaper = getArguments().getParcelable("WP_PREVIEW_WALLPAPER_BEAN_KEY");
        // a scaled-down copy is shown first, the full image is loaded afterwards
        previewUrl = wallpaper.url + "?w=360&h=640";
        // For a url ".../a.jpg", previewUrl is ".../a.jpg?w=360&h=640" and originalUrl stays
        // ".../a.jpg".
        originalUrl = wallpaper.url;
        loadImages();
    }

    @OnClick(R.id.reload_iv)
    public void clickReLoading() {
        // Only the HD download is retried; the spinner replaces the retry icon until it finishes
        // or fails again.
        mReloadIv.setVisibility(View.GONE);
        mReLoadingPb.setVisibility(View.VISIBLE);
        reloadHdImage();
    }

    @OnClick(R.id.item_layout)
    public void clickItem() {
        // The fragment does nothing itself on a click; the host decides through the broadcast.
        NetworkUtils.sendBroadcast(getActivity(), "PREVIEW_ITEM_CLICK_ACTION");
    }


    private void loadImages() {
        mLoadingFailFl.setVisibility(View.GONE);
        // Emptying Glide's memory cache first means the preview is not taken from memory.
        Glide.get(getActivity()).clearMemory();
        // SOURCE caching keeps the downloaded original on disk. Both listener callbacks start the
        // HD download, so a failed preview still leads to the full image.
        Glide.
                with(this).
                load(previewUrl).
                centerCrop().
                dontAnimate().
                diskCacheStrategy(DiskCacheStrategy.SOURCE).
                listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {

                        reloadHdImage();

                        // Returning false lets Glide go on with its default handling, setting the
                        // image or the error state.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                            target, boolean isFromMemoryCache, boolean isFirstResource) {


                        reloadHdImage();

                        return false;
                    }
                }).
                into(mPreviewIv);
    }

    public void reloadHdImage() {
        Glide.get(getActivity()).clearMemory();
        // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the file is fetched
        // without resizing.
        Glide.
                with(this).
                load(originalUrl).
                downloadOnly(new RequestFutureTarget<File, File>(handler, Integer.MIN_VALUE, Integer.MIN_VALUE) {


                    @Override
                    public synchronized void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                        Glide.get(getActivity()).clearMemory();
                        // Cancelling the earlier task keeps one decode in flight, so an older file
                        // cannot overwrite a newer bitmap.
                        if (hdLoadTask != null) {
                            hdLoadTask.cancel(true);
                            hdLoadTask = null;
                        }
                        hdLoadTask = new HdImageLoadTask();
                        hdLoadTask.execute(resource);
                    }

                    @Override
                    public synchronized void onLoadFailed(Exception e, Drawable
                            errorDrawable) {
                        // The failure layout shows the retry icon and hides the spinner, so
                        // clickReLoading can start the download again.
                        super.onLoadFailed(e, errorDrawable);
                        mLoadingFailFl.setVisibility(View.VISIBLE);
                        mReloadIv.setVisibility(View.VISIBLE);
                        mReLoadingPb.setVisibility(View.GONE);
                        NetworkUtils.sendBroadcast(getActivity(), "HD_IMG_LOADING_FAIL_ACTION");
                    }
                });
    }


    /**
     * As an inner class, the task reads and writes the fragment's fields and views directly.
     */
    class HdImageLoadTask extends AsyncTask<File, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(File... params) {
            BitmapFactory.Options options;
            File decodeFile = params[0];
            try {
                // If the full decode runs out of memory, it is retried with inSampleSize 2, which
                // halves each side. For example, 2160x3840 becomes 1080x1920, using a quarter of
                // the memory. An error in the second decode is not caught.
                hdBitmap = BitmapFactory.decodeFile(decodeFile.getAbsolutePath());
            } catch (OutOfMemoryError ex) {
                options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                hdBitmap = BitmapFactory.decodeFile(decodeFile.getAbsolutePath(), options);
            }
            return hdBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread and only if the task was not cancelled, so a cancel in
            // onDestroyView keeps it away from released views.
            hdBitmap = bitmap;
            mHDIv.setImageBitmap(hdBitmap);
            mLoadingFailFl.setVisibility(View.GONE);
            // Both flags on the shared wallpaper object record that the full image is now shown.
            wallpaper.hdLoaded = true;
            wallpaper.loaded = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NetworkUtils.sendBroadcast(getActivity(), "HD_IMG_LOADING_OK_ACTION");
                }
            }, 500);


        }
    }

    // detaches background callbacks and empties view groups recursively
    private void releaseView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The steps go from the receiver to the decode task to the bitmap, so no callback touches
        // the views after they are torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadingReceiver);
        if (hdLoadTask != null) {
            hdLoadTask.cancel(true);
            hdLoadTask = null;
        }
        if (hdBitmap != null && !hdBitmap.isRecycled()) {
            hdBitmap.recycle();
            hdBitmap = null;
        }

        releaseView(mMainLayout);
        Glide.get(getActivity()).clearMemory();
    }



}
