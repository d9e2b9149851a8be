/*
 * Builds a cover screen for one locked app. showLockedApp reads the package name from the intent
 * and fills in the icon and label. showPasswordCell then inflates the password view that matches
 * the stored UNLOCK_STYLE and hands it that package name, so the two must run in this order. A new
 * intent for a cover that is already showing goes through onNewIntent and updates the package,
 * icon and label.
 */
package com.norvaria.headlines.activity.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.ztui.lockscreen.PasscodeLockView;

/**
 * Covers a locked app, which ApplockService names in EXTRA_PACKAGENAME, with its icon, its name
 * and the password check of the current unlock style; the right password lets the app through
 * (PasscodeLockView.unlock tells ApplockService and finishes). Back goes to the home screen, not
 * into the locked app.
 */
public class ApplockScreenActivity extends Activity {

    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_screen);
        showLockedApp(getIntent());
        showPasswordCell();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest request, not the one that
        // created the activity.
        setIntent(intent);
        showLockedApp(intent);
    }

    private void showLockedApp(Intent intent) {
        packageName = intent.getStringExtra("EXTRA_PACKAGENAME");
        ImageView icon = (ImageView) findViewById(R.id.iv_applock_icon);
        TextView name = (TextView) findViewById(R.id.tv_applock_name);
        PackageManager pm = getPackageManager();
        try {
            // Flag 0 asks for no extra metadata; only the icon and label are needed.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            icon.setImageDrawable(pm.getApplicationIcon(info));
            name.setText(getString(R.string.applock_screen_locked, pm.getApplicationLabel(info)));
        } catch (PackageManager.NameNotFoundException e) {
            // The app went away meanwhile; nothing is left to cover.
            finish();
        }
    }

    /** The unlock style's password cell, as the lock screen's password page picks it. */
    private void showPasswordCell() {
        // The checks run in a fixed order and the first match wins, so a style that more than one
        // UnlockStyleUtils test accepts gets the earlier layout.
        int style = PrefDao.getInstance(this).getInt("UNLOCK_STYLE");
        int layout;
        if (UnlockStyleUtils.isNumber(style)) {
            layout = R.layout.child_number_view;
        } else if (UnlockStyleUtils.isPictureStyle(style)) {
            layout = R.layout.child_picture_view;
        } else if (UnlockStyleUtils.isGPictureStyle(style)) {
            layout = R.layout.child_g_picture_view;
        } else if (UnlockStyleUtils.isPattern(style)) {
            layout = R.layout.child_pattern_view;
        } else if (UnlockStyleUtils.isPPicture(style)) {
            layout = R.layout.child_ppicture_view;
        } else if (UnlockStyleUtils.isMixPattern(style)) {
            layout = R.layout.child_mix_pattern_view;
        } else {
            // no password style: nothing to check
            return;
        }
        // Inflated without a parent, so the root's layout params in the XML are dropped and the
        // FrameLayout gives the view its default ones when it is added.
        PasscodeLockView cell = (PasscodeLockView) getLayoutInflater().inflate(layout, null);
        cell.setShowForgetPassword(false);
        cell.setMsgPkgname(packageName);
        ((FrameLayout) findViewById(R.id.fl_applock_password)).addView(cell);
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the launcher with a home intent started in a new task, and finish
        // drops the cover so it does not stay behind the home screen.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
