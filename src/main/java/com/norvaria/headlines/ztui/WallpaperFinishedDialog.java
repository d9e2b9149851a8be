/*
 * Shown after a wallpaper is set: the dialog plays an entrance animation on an image, then polls
 * an ad controller each second for a native ad. A found ad is bound into the ad layout, as a
 * Facebook media view or a Glide-loaded cover image, and the content panel slides up by a full
 * screen height. AdHandler carries two messages: 0x20000 binds the ad, and 0x30000 releases the
 * controller, which is sent on a close click, an ad click, an ad error or the back key. onDismiss
 * clears every queued message and retry, so polling never outlives the dialog.
 */
package com.norvaria.headlines.ztui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.MediaView;
import com.dorlelor.mobileads.FacebookNativeAd;
import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ads.BaseAdManager;
import com.norvaria.headlines.utils.ads.WallpaperFinishedAd;

/**
 * 壁纸设置完成后
 */
public class WallpaperFinishedDialog extends AlertDialog implements
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener, BaseAdManager.AdListener {

    private ScreenInfo screenInfo;
    private LinearLayout contentLayout;
    private ImageView rotatingImage;
    private LinearLayout adLayout;
    private ImageView adImage;
    private MediaView adMediaView;
    private ImageView closeButton;
    private TextView titleView;
    private TextView contentView;
    private Button applyButton;

    /**
     * Has to be set through setAdController before the dialog is shown; a null controller throws
     * inside loadAd's try, the error is swallowed and no retry is queued.
     */
    private WallpaperFinishedAd adController;
    private com.dorlelor.adsdk.model.BaseNativeAd nativeAd;

    private Context context;
    private AdHandler handler;


    public WallpaperFinishedDialog(Context context) {
        this(context, R.style.Theme_Custom_Dialog);
    }


    /**
     * A single instance, so that removeCallbacks and removeCallbacksAndMessages can drop a pending
     * retry.
     */
    private final Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            loadAd();
        }
    };

    public WallpaperFinishedDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_wallpaper_set_finished_dialog);
        // The handler is built here, so the back key, close click and ad callbacks rely on
        // onCreate having run.
        handler = new AdHandler(this);
        screenInfo = ScreenInfo.getInstance();
        initViews();
    }

    private void initViews() {
        setOnDismissListener(this);
        setOnShowListener(this);
        contentLayout = findViewById(R.id.layout_wallpaper_set_finished);
        rotatingImage = findViewById(R.id.imageview);

        adLayout = findViewById(R.id.layout_ad);
        adMediaView = findViewById(R.id.ad_media_view);
        adImage = findViewById(R.id.ad_image);
        closeButton = findViewById(R.id.ad_close);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        applyButton = findViewById(R.id.button_apply);
        applyButton.setText(R.string.adbutton_text);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Queues the message that releases the ad before dismissing, since onDismiss
                // drops the messages queued after it.
                handler.sendEmptyMessage(0x30000);
                WallpaperFinishedDialog.this.dismiss();
            }
        });
    }

    public void setAdController(WallpaperFinishedAd adController) {
        this.adController = adController;
    }

    private void loadAd() {
        try {
            // A found ad triggers the bind message and drops any queued retry; no ad posts this
            // runnable again one second later, and a thrown error stops polling.
            nativeAd = adController.getAd();
            if (nativeAd != null) {
                handler.sendEmptyMessage(0x20000);
                handler.removeCallbacks(retryRunnable);
            } else {
                handler.postDelayed(retryRunnable, 1000);
            }

        } catch (Exception e) {
        } catch (OutOfMemoryError o) {

        }
    }

    @Override
    public void onAdClicked() {
        // Releases the ad controller and then closes the dialog if it is still showing.
        handler.sendEmptyMessage(0x30000);
        if (isShowing())
            dismiss();
    }

    @Override
    public void onAdLoaded(com.dorlelor.adsdk.model.BaseNativeAd ad) {

    }

    @Override
    public void onAdError() {
        // Only the controller is released; the dialog stays open.
        handler.sendEmptyMessage(0x30000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Queues the release, then passes the key on to the default dialog handling.
            handler.sendEmptyMessage(0x30000);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Cancelling is blocked until the wobble ends, and translationY is reset so a panel slid
        // away during an earlier showing comes back.
        setCancelable(false);
        contentLayout.setTranslationY(0);
        playEntranceAnimation();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (adImage != null) {
            // Recycles adImage's drawing-cache bitmap when it has one.
            Bitmap drawingCache = adImage.getDrawingCache();
            if (drawingCache != null)
                drawingCache.recycle();
        }
        // A null token removes every queued message and runnable, including the retry and any
        // pending bind or release.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Timeline: the spin starts after 600 ms and runs 600 ms, then the 500 ms wobble starts; the
     * dialog becomes cancelable again at about 1700 ms, and the first loadAd runs 1000 ms after
     * the wobble starts, at about 2200 ms.
     */
    private void playEntranceAnimation() {
        ObjectAnimator spin = ObjectAnimator.ofFloat(rotatingImage, "rotationX", 0, 360)
                .setDuration(600);
        spin.setStartDelay(600);
        spin.setInterpolator(new LinearInterpolator());

        // make image wobble
        ObjectAnimator vibrate = ObjectAnimator.ofFloat(rotatingImage, "rotationX", 0, 35, -20, 5, 0)
                .setDuration(500);
        vibrate.setInterpolator(new LinearInterpolator());

        vibrate.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Polling begins with the wobble, so an ad is only bound after the entrance
                // animation.
                handler.postDelayed(retryRunnable, 1000);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                WallpaperFinishedDialog.this.setCancelable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(spin, vibrate);
        animSet.start();
    }

    private void slideContentOut() {
        // Moves the panel up by the full screen height over 600 ms, so it ends above the screen.
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY",
                0, -screenInfo.screenHeight).setDuration(600);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                WallpaperFinishedDialog.this.setCancelable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animator.start();
    }

    private void bindAd() {
        try {
            // Any exception here stops the rest of the binding, so the listener isn't set, the
            // view isn't registered and the panel doesn't slide.
            titleView.setText(nativeAd.getTitle());
            contentView.setText(nativeAd.getDescription());
            applyButton.setText(nativeAd.getAdCallToAction());
            // The network name picks the media: "facebook" casts the ad to FacebookNativeAd and
            // uses the autoplaying media view, and any other network loads the cover image URL
            // into adImage.
            if ("facebook".equals(nativeAd.getNetworkName())) {
                FacebookNativeAd fb = (FacebookNativeAd) nativeAd;
                adMediaView.setVisibility(View.VISIBLE);
                adMediaView.setAutoplay(true);
                adMediaView.setNativeAd(fb.getNativeAd());
            } else {
                adImage.setVisibility(View.VISIBLE);
                adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context)
                        .load(nativeAd.getCoverImageUrl())
                        .into(adImage);
            }
            // Registering this dialog as listener routes ad clicks and errors to onAdClicked and
            // onAdError.
            adController.setListener(this);
            adController.registerView(adLayout);
            slideContentOut();
        } catch (Exception e) {
        } catch (OutOfMemoryError m) {

        }
    }

    private void releaseAd() {
        if (adController != null) {
            // Detaches this dialog as the listener before destroying the controller; several
            // release messages can be queued, for example a click followed by the back key, and
            // each one calls this.
            adController.setListener(null);
            adController.destroy();
        }
    }

    public static class AdHandler extends WeakHandler {

        public AdHandler(Object target) {
            super(target);
        }

        @Override
        protected void handleOwnerMessage(Object target, Message msg) {
            switch (msg.what) {
                case 0x30000:
                    // A null target means the dialog has been collected, and the message is
                    // skipped.
                    if (target == null)
                        return;
                    ((WallpaperFinishedDialog) target).releaseAd();
                    break;
                case 0x20000:
                    if (target == null)
                        return;
                    ((WallpaperFinishedDialog) target).bindAd();
                    break;
            }

        }
    }

}
