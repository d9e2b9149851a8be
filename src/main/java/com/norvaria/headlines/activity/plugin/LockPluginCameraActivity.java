/*
 * Shows which camera behaviour the lock screen will take, based on whether the app has usage
 * access. It also offers two buttons, one opening the usage access settings and one trying the
 * camera. The state text is refreshed in onResume, so it follows a change made in the settings
 * screen.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.helper.CameraLauncher;

/**
 * The camera plugin of the lock screen. With a password set, the lock screen opens the camera in
 * front of the password only when the app has usage access (it watches that the camera stays in
 * the foreground); without it, the password is asked first. This screen shows which of the two
 * the lock screen will do, opens the usage access settings, and tries the camera.
 */
public class LockPluginCameraActivity extends BaseActivity implements View.OnClickListener {

    private TextView stateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_plugin_camera);
        // The text is filled in onResume, which runs after onCreate and again on every return to
        // this screen.
        stateText = (TextView) findViewById(R.id.tv_plugin_camera_state);
        findViewById(R.id.btn_plugin_camera_access).setOnClickListener(this);
        findViewById(R.id.btn_plugin_camera_try).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Usage access may have been granted in the settings screen this one opened.
        stateText.setText(ForegroundAppUtils.hasUsagePermission(this)
                ? R.string.plugin_camera_over_password : R.string.plugin_camera_after_password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_plugin_camera_access:
                // Some devices have no activity for this settings action; startActivity then
                // throws ActivityNotFoundException, and the catch turns it into a toast.
                try {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } catch (Exception e) {
                    ToastUtils.showToast(this, R.string.plugin_camera_no_access_settings);
                }
                break;
            case R.id.btn_plugin_camera_try:
                // A false result means the camera could not be opened, and the user is told so.
                if (!CameraLauncher.open(this, false)) {
                    ToastUtils.showToast(this, R.string.plugin_camera_none);
                }
                break;
            default:
                break;
        }
    }
}
