/*
 * Shows a dialog that waits for the Vungle SDK to report a playable ad, showing a loading view
 * until then, and then a preview image, a description and an apply button. show() checks once; if
 * no ad is playable, showLoading queues checks one second apart through a weakly bound handler.
 * After the last failed check the timeout listener is called. Setters may run before or after the
 * views exist: the values are stored in fields that initViews applies when the dialog is first
 * created.
 */
package com.norvaria.headlines.ztui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvaria.headlines.R;
import com.vungle.publisher.VunglePub;

/**
 * 广告信息
 */
public class NotifyAdDialog extends AlertDialog implements View.OnClickListener {

    private static final int WHAT_RETRY_CHECK = 0x3e9;

    private View loadingView;
    private LinearLayout previewLayout;
    private ImageView closeButton;
    private ImageView previewImage;
    private TextView descriptionView;
    private Button applyButton;

    /**
     * Keeps a showPreview or showLoading call made before the views exist in effect, since
     * initViews reads it to set both views' visibility.
     */
    private boolean previewShown = false;

    /**
     * Reset to 0 by showLoading and raised by each check, so one loading phase allows up to nine
     * checks.
     */
    private int retryCount = 0;

    /**
     * A static handler that holds this dialog only weakly, so queued checks don't keep the dialog
     * alive.
     */
    private RetryHandler retryHandler;

    private int descriptionResId;
    private String imageUrl;
    private ApplyListener applyListener;
    private TimeoutListener timeoutListener;

    public NotifyAdDialog(Context context) {
        this(context, R.style.Theme_Custom_Dialog);
    }

    public NotifyAdDialog(Context context, int theme) {
        super(context, theme);

        retryHandler = new RetryHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_notify_ad_dialog);
        initViews();
    }

    private void initViews() {
        loadingView = findViewById(R.id.pgb_main_screen_style_load);
        loadingView.setVisibility(previewShown ? View.GONE : View.VISIBLE);

        previewLayout = findViewById(R.id.ll_notify_ad_dialog_preview);
        previewLayout.setVisibility(previewShown ? View.VISIBLE : View.GONE);

        closeButton = findViewById(R.id.iv_notify_ad_dialog_close);
        closeButton.setOnClickListener(this);

        previewImage = findViewById(R.id.iv_notify_ad_dialog_preview);
        // An empty or null URL leaves the preview image as the layout set it.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(previewImage);
        }

        descriptionView = findViewById(R.id.tv_notify_ad_dialog_desc);
        // Zero means no description was set, and the layout's text is kept.
        if (descriptionResId != 0)
            descriptionView.setText(descriptionResId);

        applyButton = findViewById(R.id.button_apply);
        applyButton.setText(R.string.vip_get);
        applyButton.setOnClickListener(this);
    }

    @Override
    public void show() {
        // super.show() runs first because the first show triggers onCreate, and the views must
        // exist before showPreview or showLoading changes their visibility.
        super.show();

        if (VunglePub.getInstance().isAdPlayable())
            showPreview();
        else
            showLoading();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops a queued check once the window is gone, so no check or timeout callback runs for a
        // dialog no longer on screen.
        retryHandler.removeMessages(WHAT_RETRY_CHECK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_notify_ad_dialog_close:
                dismiss();
                break;
            case R.id.button_apply:
                // The dialog is dismissed before the listener runs, so whatever the listener opens
                // appears without this dialog above it.
                dismiss();
                if (applyListener != null)
                    applyListener.onApply();
                break;
        }
    }

    public void setApplyListener(ApplyListener listener) {
        this.applyListener = listener;
    }

    public void setTimeoutListener(TimeoutListener listener) {
        this.timeoutListener = listener;
    }

    public void setPreviewUrl(String url) {
        imageUrl = url;
        // Before onCreate previewImage is still null, so the URL is only stored and initViews
        // loads it later.
        if (previewImage != null && !TextUtils.isEmpty(imageUrl)) {
            Glide.with(getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(previewImage);
        }
    }

    public void showPreview() {
        previewShown = true;
        if (previewLayout != null) {
            previewLayout.setVisibility(View.VISIBLE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        // Each loading phase starts with a fresh count, so an earlier timeout doesn't shorten the
        // next wait.
        retryCount = 0;
        previewShown = false;

        if (previewLayout != null)
            previewLayout.setVisibility(View.GONE);

        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        retryHandler.sendEmptyMessageDelayed(WHAT_RETRY_CHECK, 1000);
    }

    private void checkAdPlayable() {
        // With the count raised first, checks 1 to 8 each queue another one on failure, and check
        // 9 fails with retryCount = 9 > 8, which ends polling after about nine seconds.
        retryCount++;
        if (VunglePub.getInstance().isAdPlayable())
            showPreview();
        else if (retryCount <= 8)
            retryHandler.sendEmptyMessageDelayed(WHAT_RETRY_CHECK, 1000);
        else {
            // On timeout only the listener is called; the dialog stays open with the loading view
            // shown.
            if (timeoutListener != null)
                timeoutListener.onTimeout();
        }
    }

    public static class RetryHandler extends WeakHandler {

        public RetryHandler(Object target) {
            super(target);
        }

        @Override
        protected void handleOwnerMessage(Object target, Message msg) {
            // A null target means the dialog has been garbage-collected, so the message is
            // ignored.
            if (target == null)
                return;

            switch (msg.what) {
                case WHAT_RETRY_CHECK:
                    ((NotifyAdDialog)target).checkAdPlayable();
                    break;
            }
        }
    }

    public interface ApplyListener {
        public void onApply();
    }

    public interface TimeoutListener {
        public void onTimeout();
    }
}
