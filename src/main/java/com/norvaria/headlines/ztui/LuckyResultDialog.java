/*
 * Shows the prize the lucky-draw wheel stopped on, together with one native ad, in a custom-themed
 * dialog. The caller passes the ad loader, the ad and the prize index to setData before the dialog
 * is shown. onCreate fills the views from them and registers the ad layout with the loader, with
 * this dialog as its listener. Tapping the ad or the close button dismisses the dialog, and every
 * dismissal detaches the listener and destroys the loader.
 */
package com.norvaria.headlines.ztui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.ads.BaseAdManager;
import com.norvaria.headlines.utils.ads.LuckyDrawAd;

/**
 * 抽奖结果: the prize the wheel stopped on and the ad it won.
 */
public class LuckyResultDialog extends AlertDialog implements
        DialogInterface.OnDismissListener, BaseAdManager.AdListener {

    /**
     * Kept for resource lookups and image loading in onCreate.
     */
    private Context context;
    private LuckyDrawAd adLoader;
    private com.dorlelor.adsdk.model.BaseNativeAd nativeAd;
    /**
     * Index into R.array.lucky_prizes. It must be within the array's length, or the lookup in
     * onCreate fails.
     */
    private int prize;

    public LuckyResultDialog(Context context) {
        super(context, R.style.Theme_Custom_Dialog);
        this.context = context;
    }

    /**
     * The ad comes from adLoader, which reports its click back to this dialog; prize is the
     * wheel's stop, an index into R.array.lucky_prizes.
     */
    public void setData(LuckyDrawAd adLoader, com.dorlelor.adsdk.model.BaseNativeAd nativeAd, int prize) {
        this.adLoader = adLoader;
        this.nativeAd = nativeAd;
        this.prize = prize;
    }

    /**
     * setData must have been called first, because this reads adLoader, nativeAd and prize without
     * checking them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lucky_result);
        // The dialog is its own dismiss listener, so the close button, an ad click and a cancel
        // all end in onDismiss.
        setOnDismissListener(this);

        TextView prizeView = (TextView) findViewById(R.id.lucky_prize);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
        ImageView adImage = (ImageView) findViewById(R.id.ad_image);
        TextView titleView = (TextView) findViewById(R.id.title);
        TextView contentView = (TextView) findViewById(R.id.content);
        Button applyButton = (Button) findViewById(R.id.button_apply);
        findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        prizeView.setText(context.getResources().getStringArray(R.array.lucky_prizes)[prize]);
        titleView.setText(nativeAd.getTitle());
        contentView.setText(nativeAd.getDescription());
        applyButton.setText(nativeAd.getAdCallToAction());
        Glide.with(context).load(nativeAd.getCoverImageUrl()).into(adImage);
        // Set before registering, so a click on the registered layout comes back to onAdClicked.
        adLoader.setListener(this);
        adLoader.registerView(adLayout);
    }

    @Override
    public void onAdClicked() {
        // The check keeps dismiss, and so the loader's destroy in onDismiss, from running on a
        // dialog that is no longer shown.
        if (isShowing())
            dismiss();
    }

    /**
     * Left empty because the ad was already loaded before the dialog got it.
     */
    @Override
    public void onAdLoaded(com.dorlelor.adsdk.model.BaseNativeAd ad) {
    }

    @Override
    public void onAdError() {
    }

    /**
     * The shown ad is used up: the loader lets it go, so the next spin waits for a new one.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is cleared before destroy, so the loader no longer calls back into a closed
        // dialog.
        adLoader.setListener(null);
        adLoader.destroy();
    }
}
