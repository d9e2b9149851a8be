/*
 * Shows a title-less window that closes itself in one of three ways: a touch anywhere on its decor
 * view, a broadcast with the hide.dismissact action, or a 4-second timer. On creation it also
 * reports the APPID extra to StatsManager when that extra is present and non-empty. The broadcast
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.norvaria.headlines.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.analytics.StatsManager;

public class UpdateActivity extends Activity {

    /**
     * Kept so onDestroy can unregister exactly the receiver registered in onCreate; null means
     * none was registered.
     */
    private DismissReceiver dismissReceiver = null;
    private Handler dismissHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is set, and this activity sets no
        // content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        IntentFilter dismissIntentFilter = new IntentFilter("com.norvaria.headlines.action.hide.dismissact");
        dismissReceiver = new DismissReceiver();
        registerReceiver(dismissReceiver, dismissIntentFilter);
        window.getDecorView().setOnTouchListener(new TouchDismissListener());
        handleAppId();
        // Whatever else happens, the window finishes 4000 ms after creation.
        dismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 4000);
    }

    private void handleAppId() {
        Bundle bundle = getIntent().getExtras();
        // With no extras, or with an empty APPID, nothing is recorded.
        if (bundle != null) {
            String appId = bundle.getString("APPID");
            if (!TextUtils.isEmpty(appId)) {
                StatsManager.recordAppId(LockerApplication.getInstance(), appId);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dismissReceiver != null) {
            // Each registerReceiver needs a matching unregister; otherwise Android reports the
            // receiver as leaked when the activity is destroyed.
            unregisterReceiver(dismissReceiver);
        }
    }

    class TouchDismissListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch event, down or move, closes the window; returning true consumes it.
            finish();
            return true;
        }
    }

    class DismissReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already admits only this action; the check also covers any other intent
            // delivered here.
            if ("com.norvaria.headlines.action.hide.dismissact".equals(intent
                    .getAction())) {
                finish();
            }
        }
    }



}
