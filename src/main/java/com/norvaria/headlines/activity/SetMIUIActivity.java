/*
 * onCreate sets the heading's visibility from SHOW_TITLE and chooses the tip text by ROM, checking
 * MIUI before Coolpad in the same order as getPermissionIntent, so the tip describes the screen
 * the button tries first. The button then starts the first intent in a three-step fallback that
 * can be resolved. Devices that are neither MIUI nor Coolpad get the generic overlay tip.
 */
package com.norvaria.headlines.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.DeviceCompat;

/**
 * Guides the user to the permission that lets the lock screen show on MIUI and Coolpad ROMs,
 * which block windows over the lock screen in their own security apps. SHOW_TITLE is set when
 * the screen follows a finished unlock setup, and shows the "one more step" heading.
 */
public class SetMIUIActivity extends BaseActivity implements View.OnClickListener {

    /** Coolpad's security center, where floating windows are allowed. */
    private static final String COOLPAD_SECURITY_PACKAGE = "com.yulong.android.security";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_miui);

        TextView titleView = (TextView) findViewById(R.id.tv_miui_title);
        titleView.setVisibility(getIntent().getBooleanExtra("SHOW_TITLE", false)
                ? View.VISIBLE : View.GONE);

        TextView tipView = (TextView) findViewById(R.id.tv_miui_tip);
        // isMiui and isMiuiBackup are both checked, so either detection path counts as MIUI here
        // and in getPermissionIntent.
        if (DeviceCompat.isMiui(this) || DeviceCompat.isMiuiBackup()) {
            tipView.setText(R.string.miui_setting_tip);
        } else if (DeviceCompat.isCoolpad()) {
            tipView.setText(R.string.coolpad_setting_tip);
        } else {
            tipView.setText(R.string.overlay_setting_tip);
        }
        findViewById(R.id.btn_miui_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_miui_setting) {
            startActivity(getPermissionIntent());
        }
    }

    /**
     * The vendor's permission editor when the device has one, else the system overlay permission
     * screen (API 23+), else this app's details page in the system settings.
     */
    private Intent getPermissionIntent() {
        Intent intent = null;
        if (DeviceCompat.isMiui(this) || DeviceCompat.isMiuiBackup()) {
            intent = new Intent(DeviceCompat.ACTION_MIUI_PERM_EDITOR);
            // The app's own package name goes in the extra_pkgname extra of the editor intent.
            intent.putExtra("extra_pkgname", getPackageName());
        } else if (DeviceCompat.isCoolpad()) {
            // getLaunchIntentForPackage returns null when that security app is not installed, and
            // the code then falls through to the system screens.
            intent = getPackageManager().getLaunchIntentForPackage(COOLPAD_SECURITY_PACKAGE);
        }
        // The resolve check guards both vendor intents; starting one with no matching activity
        // would throw ActivityNotFoundException.
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            return intent;
        }
        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
        // ACTION_MANAGE_OVERLAY_PERMISSION exists only from API 23, so older devices go straight
        // to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        // Returned with no resolve check, as the last step of the fallback.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
    }
}
