/*
 * Wires the three share buttons of the inflated layout to one click handler. The handler shares to
 * Facebook, to the WeChat timeline, or through a system chooser whose intent
 * ShareUtils.attachShareContent fills. Whatever was tapped, the registered DismissDialogListener
 * is then called so the host can close the dialog.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.ShareUtils;

/**
 * The share panel of the share dialog (view_share_layout): Facebook, WeChat timeline and the
 * system chooser share the app's store link. After a tap the host is told to close the dialog.
 */
public class LinearLayoutShare extends LinearLayout implements View.OnClickListener {

    public interface DismissDialogListener {
        void dismissDialog();
    }

    /**
     * Stays null until setNotifyDismissDialogListener is called; taps still share, but nothing is
     * told to close.
     */
    private DismissDialogListener dismissDialogListener;

    public LinearLayoutShare(Context context) {
        super(context);
    }

    public LinearLayoutShare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotifyDismissDialogListener(DismissDialogListener listener) {
        dismissDialogListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain all three ids, or findViewById returns null and this
        // line throws.
        findViewById(R.id.share_facebook).setOnClickListener(this);
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        switch (v.getId()) {
            case R.id.share_facebook:
                // feature 1: the store link as text
                ShareUtils.shareToFacebook(context, 1);
                break;
            case R.id.share_wechat:
                ShareUtils.shareToWechatTimeline(context, null);
                break;
            case R.id.share_more:
                Intent intent = new Intent(Intent.ACTION_SEND);
                ShareUtils.attachShareContent(context, intent, null);
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.wallpaper_share));
                // Needed because the view's context may not be an Activity, and starting an
                // activity from another kind of context requires a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                break;
            default:
                break;
        }
        // Runs after every click, including ids the switch does not handle.
        if (dismissDialogListener != null) {
            dismissDialogListener.dismissDialog();
        }
    }
}
