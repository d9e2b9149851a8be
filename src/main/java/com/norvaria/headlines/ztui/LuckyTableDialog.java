/*
 * Shows a lucky-draw wheel that spins for five seconds while it polls a shared ad loader for a
 * native ad. onShow locks the dialog, starts the spin and the light animation, and the spin's
 * start schedules the first poll on resultHandler. Each poll either hands a found ad to a
 * LuckyResultDialog, cancels the spin and closes this dialog, or queues another poll one second
 * later. When the spin ends without an ad, polling stops, the dialog closes and a toast explains
 * why. onDismiss undoes the locked state and clears any queued poll.
 */
package com.norvaria.headlines.ztui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ads.LuckyDrawAd;
import com.norvaria.headlines.utils.image.FrameAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽奖
 */
public class LuckyTableDialog extends AlertDialog implements
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private ImageView wheelImage;

    private FrameAnimator frameAnimator;
    private ImageView lightImage;
    private ObjectAnimator spinAnimator;
    private LuckyDrawAd adLoader;
    /**
     * Rewritten by every poll, then read when the spin ends to choose the toast.
     */
    private com.dorlelor.adsdk.model.BaseNativeAd nativeAd;

    private Button goButton;

    public void setDismissListener(LuckyDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private LuckyDismissListener dismissListener;
    private Context context;

    /**
     * Built lazily at spin start and dropped once it has been shown, so the next spin gets a fresh
     * result dialog.
     */
    private LuckyResultDialog resultDialog;

    public LuckyTableDialog(Context context) {
        this(context, R.style.Theme_Custom_Dialog);
    }

    public LuckyTableDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_lucky_table);
        initViews();
        // The loader comes from a static field on the application; each poll calls getAd on it, so
        // a null loader there would throw inside the handler.
        adLoader = LockerApplication.luckyDrawAd;
    }

    private void initViews() {
        setOnDismissListener(this);
        setOnShowListener(this);
        wheelImage = findViewById(R.id.image);
        frameAnimator = new FrameAnimator();
        lightImage = findViewById(R.id.luck_light);
        List<Integer> frames = new ArrayList<>();
        frames.add(R.drawable.lucky_light_1);
        frames.add(R.drawable.lucky_light_2);
        frameAnimator.setFrames(lightImage, frames);
        goButton = findViewById(R.id.lucky_go);
    }

    public void startSpin() {
        // coef is 0, 1 or 2, so the end angle is 3600, 3720 or 3840 degrees; for coef 2, 2 * 120 +
        // 3600 = 3840, which leaves the wheel 240 degrees past its start.
        int coef = (int) (Math.random() * 3);
        // ten full turns plus a random third of a turn
        spinAnimator = ObjectAnimator.ofFloat(wheelImage,
                "rotation", 0f, coef * 120f + 3600f)
                .setDuration(5000);
        // Starts slowly, is fastest at mid-spin and slows to a stop at the end.
        spinAnimator.setInterpolator(new CircularInterpolator());
        spinAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Keeps a second spin from starting while this one runs; onDismiss enables the
                // button again.
                goButton.setEnabled(false);
                if (resultDialog == null)
                    resultDialog = new LuckyResultDialog(context);
                // Dropping any queued poll first means only one poll chain runs per spin.
                resultHandler.removeMessages(0x20000);
                resultHandler.sendEmptyMessageDelayed(0x20000, 1000);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Polling stops before dismissal so that no result dialog can appear after the
                // wheel has closed.
                resultHandler.removeMessages(0x20000);
                dismiss();

                // With no network the market error is shown; with network but no ad, the shuffle
                // notice. When a poll has found an ad, it cancels the animator, Android still
                // calls onAnimationEnd, and the non-null nativeAd means no toast appears.
                if (!NetworkUtils.isNetworkAvailable(context))
                    ToastUtils.showToast(context, R.string.error_market);
                else if (nativeAd == null)
                    ToastUtils.showToast(context, R.string.shuffle_notice);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        spinAnimator.start();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dialog can't be cancelled while the wheel spins; onDismiss makes it cancelable
        // again.
        setCancelable(false);
        startSpin();

        if (frameAnimator != null)
            frameAnimator.start(true, 120);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setCancelable(true);
        if (dismissListener != null)
            dismissListener.onLuckyDismissed();
        goButton.setEnabled(true);

        if (frameAnimator != null)
            frameAnimator.stop();
        // Removes a poll still in the queue so that none fires against a closed dialog.
        resultHandler.removeMessages(0x20000);
    }

    /**
     * Circular ease-in-out: t = 0.25 gives 0.5 * (1 - sqrt(0.75)) ≈ 0.067, t = 0.5 gives 0.5, and
     * t = 0.75 gives 0.5 * (sqrt(0.75) + 1) ≈ 0.933.
     */
    static class CircularInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float t) {
            float x = t * 2.0f;
            if (x < 1.0f) {
                return (float) (0.5 * (1.0 - Math.sqrt(1.0f - x * x)));
            }

            x -= 2.0f;
            return (float) (0.5 * (Math.sqrt(1.0f - x * x) + 1.0));
        }
    }

    public static interface LuckyDismissListener {

        public void onLuckyDismissed();
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the dialog.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x20000:
                    nativeAd = adLoader.getAd();
                    if (nativeAd != null) {
                        // Order matters: the result dialog is shown before the spin is cancelled,
                        // and cancelling fires onAnimationEnd, which also dismisses this dialog.
                        resultDialog.setData(adLoader, nativeAd, 0);
                        resultDialog.getWindow().setWindowAnimations(
                                R.style.Theme_Dialog_Anim);
                        resultDialog.show();
                        resultDialog = null;
                        spinAnimator.cancel();
                        dismiss();
                    } else {
                        // With no ad yet, the poll repeats every second until an ad arrives, the
                        // spin ends or the dialog is dismissed.
                        sendEmptyMessageDelayed(0x20000, 1000);
                    }
                    break;
            }

        }
    };

}
