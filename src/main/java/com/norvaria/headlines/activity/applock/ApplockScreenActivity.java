package com.norvaria.headlines.activity.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;

/**
 * Covers a locked app, which ApplockService names in EXTRA_PACKAGENAME, with its icon and name.
 * Back goes to the home screen, not into the locked app.
 */
public class ApplockScreenActivity extends Activity {

    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_screen);
        showLockedApp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLockedApp(intent);
    }

    private void showLockedApp(Intent intent) {
        packageName = intent.getStringExtra("EXTRA_PACKAGENAME");
        ImageView icon = (ImageView) findViewById(R.id.iv_applock_icon);
        TextView name = (TextView) findViewById(R.id.tv_applock_name);
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            icon.setImageDrawable(pm.getApplicationIcon(info));
            name.setText(getString(R.string.applock_screen_locked, pm.getApplicationLabel(info)));
        } catch (PackageManager.NameNotFoundException e) {
            // The app went away meanwhile; nothing is left to cover.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
