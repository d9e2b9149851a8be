/*
 * Settings screen for notification preview and wake lock, backed by two boolean preferences, plus
 * a row of icons for the apps saved for notification display. The switches write the preferences
 * through onCheckedChanged, while tapping their enclosing rows toggles the switches via onClick.
 * When the notification-listener permission is missing, onResume shows a blocking dialog whose
 * cancel button closes the screen. Request code 49 is used for both app-picking screens, and any
 * return with it reloads the icon row from the cache store.
 */
package com.norvaria.headlines.activity.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.notification.NotificationAppManager;
import com.norvaria.headlines.activity.plugin.notification.NotificationTabActivity;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.RecyclingImageView;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotificationActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so it is shared by every instance of this activity; initData replaces it on each
     * creation.
     */
    private static AppPrefs notificationPrefs;
    private LayoutInflater inflater;
    /**
     * Filled by store.loadPackages together with lastUsedTimes; loadSelectedApps reuses these same
     * list objects on every reload.
     */
    private List<String> packageNames = new ArrayList<String>();
    private List<Drawable> icons = new ArrayList<Drawable>();
    private HashMap<String, Long> lastUsedTimes = new HashMap<String, Long>();

    /**
     * Only an input to loadIcons: loadSelectedApps empties it right after the icons are loaded.
     */
    private HashSet<String> selectedPackages;
    private NotificationCacheManager store;
    private NotificationAppManager appManager;
    private SwitchButton previewSwitch;
    private SwitchButton wakeLockSwitch;
    private LinearLayout selectedAppsLayout;
    private TextView selectedText, unselectedText;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        // initViews must run first, because initData reads and sets the switches and layouts that
        // it looks up.
        initViews();
        initData();

        // Logs an analytics event on each creation of this screen, including recreation after a
        // configuration change.
        StatsManager.getInstance(this).logEvent("点击进入通知中心的次数");
    }

    private void initViews() {

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        previewSwitch = findViewById(R.id.enable_notification_preview);
        wakeLockSwitch = findViewById(R.id.wake_lock);
        selectedAppsLayout = findViewById(R.id.select_show_message_apps);
        unselectedText = findViewById(R.id.unselect_message_apps_text);
        selectedText = findViewById(R.id.select_message_apps_text);

    }

    private void initData() {
        notificationPrefs = new AppPrefs(LockerApplication.getInstance());
        store = NotificationCacheManager.getInstance(getApplicationContext());
        appManager = NotificationAppManager.getInstance(LockerApplication.getInstance());

        // Needs store and appManager, so it must follow the two lines above.
        loadSelectedApps();

        // The stored value is applied before the listeners are attached below. Restoring it
        // therefore does not run onCheckedChanged, which would rewrite the preferences and set the
        // wake lock switch.
        boolean show = notificationPrefs.getBoolean("NOTIFICATION_PREVIEW", false);
        if (show) {
            previewSwitch.setChecked(true);
            findViewById(R.id.wake_lock_layout).setVisibility(View.VISIBLE);
        } else {
            previewSwitch.setChecked(false);
            findViewById(R.id.wake_lock_layout).setVisibility(View.GONE);
        }
        previewSwitch.setOnCheckedChangeListener(this);
        wakeLockSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.wake_lock_layout).setOnClickListener(this);
        findViewById(R.id.tip_message_application).setOnClickListener(this);
        findViewById(R.id.enable_notification_preview_layout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so returning from the system permission settings updates the
        // screen.
        refreshSwitches();
    }

    private void refreshSwitches() {
        boolean enableControl = LockerUtils.hasListenerPermission(NotificationActivity.this);
        // Without the permission, the switches are left as they are and only the dialog is shown.
        if (!enableControl) {
            showTipDialog();
        } else {
            wakeLockSwitch.setChecked(notificationPrefs.getBoolean("WAKE_LOCK", false));
            previewSwitch.setChecked(notificationPrefs.getBoolean("NOTIFICATION_PREVIEW", false));
        }
    }

    private void showTipDialog() {
        // Showing a dialog on a finishing activity can fail with a bad window token, so nothing is
        // shown then.
        if (isFinishing()) {
            return;
        }

        View contentView = inflater.inflate(R.layout.tip_disable_locker_dialog, null);
        TextView title = contentView.findViewById(R.id.tip_title);
        TextView content = contentView.findViewById(R.id.tip_content);
        title.setText(getString(R.string.open_message_permissioin));
        content.setText(getString(R.string.ensure_function_normal));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView).create();
        // Not cancelable, so the user must pick one of the two buttons. Cancel closes this screen
        // rather than leaving it usable without the permission.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LockerUtils.openPermissionSettings(NotificationActivity.this);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.show();
        // The buttons exist only once the dialog is shown, so they are looked up and recolored
        // after show(); before that, getButton returns null.
        Button btOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btOK.setTextColor(getResources().getColor(R.color.md_dialog_ok_button));
        Button btCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btCancel.setTextColor(getResources().getColor(R.color.tip_disable_locker_description_bg));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.enable_notification_preview:
                // Turning preview on also checks the wake lock switch; turning it off hides the
                // wake lock row and unchecks it. The WAKE_LOCK preference itself is written by the
                // wake_lock case when that switch's listener runs.
                if (isChecked) {
                    findViewById(R.id.wake_lock_layout).setVisibility(View.VISIBLE);
                    notificationPrefs.putBoolean("NOTIFICATION_PREVIEW", true);
                    StatsManager.getInstance(this).logEvent("开启通知的用户数");
                    wakeLockSwitch.setChecked(true);
                } else {
                    findViewById(R.id.wake_lock_layout).setVisibility(View.GONE);
                    notificationPrefs.putBoolean("NOTIFICATION_PREVIEW", false);
                    wakeLockSwitch.setChecked(false);
                }
                break;
            case R.id.wake_lock:
                if (isChecked) {
                    notificationPrefs.putBoolean("WAKE_LOCK", true);
                } else {
                    notificationPrefs.putBoolean("WAKE_LOCK", false);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. After request 33, both preferences follow whether the
        // listener permission is now granted; e.g. if it is still denied, both are set to false.
        if (requestCode == 33) {
            boolean enableControl = LockerUtils.hasListenerPermission(NotificationActivity.this);
            notificationPrefs.putBoolean("NOTIFICATION_PREVIEW", enableControl);
            notificationPrefs.putBoolean("WAKE_LOCK", enableControl);
            // With the permission granted, the app picker opens next under request 49, so its
            // return reloads the icon row.
            if (enableControl) {
                intent = new Intent(this, ShowNotificationActivity.class);
                startActivityForResult(intent, 49);
            }
        } else if (requestCode == 49) {
            loadSelectedApps();
        }
    }

    public void loadSelectedApps() {
        store.loadPackages(packageNames, lastUsedTimes);
        // More than five packages keeps the first six, not five, because the sixth slot becomes
        // the '...' marker in showSelectedIcons. E.g. 8 packages keep 6 names; if loadIcons
        // returns one icon for each, the row shows 5 icons and then '...'. Exactly 5 packages show
        // all 5 icons with no marker.
        if (packageNames.size() > 5) {
            List<String> subList = packageNames.subList(0, 6);
            selectedPackages = new HashSet<String>(subList);
            appManager.loadIcons(icons, selectedPackages);
        } else {
            selectedPackages = new HashSet<String>(packageNames);
            appManager.loadIcons(icons, selectedPackages);
        }
        // The set has no further use once the icons are loaded, so it is emptied here.
        if (selectedPackages.size() > 0 && selectedPackages != null) {
            selectedPackages.clear();
        }
        showSelectedIcons(icons);
    }

    private void showSelectedIcons(List<Drawable> icons) {
        // An empty icon list hides the selected row and shows the unselected text instead; the
        // loop below then adds nothing.
        if (icons == null || !(icons.size() > 0)) {
            selectedText.setVisibility(View.GONE);
            selectedAppsLayout.setVisibility(View.GONE);
            unselectedText.setVisibility(View.VISIBLE);
        } else {
            selectedAppsLayout.setVisibility(View.VISIBLE);
            selectedText.setVisibility(View.VISIBLE);
            unselectedText.setVisibility(View.GONE);
            // Removes the views from a previous load so that a reload does not append a second
            // row.
            selectedAppsLayout.removeAllViews();
        }
        for (int i = 0; i < icons.size(); i++) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 0 width passed above is replaced by the dimension resource; every slot gets the
            // same fixed size and right margin.
            layoutParams.width = (int) getResources().getDimension(R.dimen.item_select_notification_item_width);
            layoutParams.height = (int) getResources().getDimension(R.dimen.item_select_notification_item_height);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.item_select_notification_item_marginright);

            // With more than five apps the last slot shows an ellipsis instead of an icon
            if (i == icons.size() - 1 && icons.size() > 5) {
                TextView textView = new TextView(this);
                textView.setText("...");
                textView.setGravity(Gravity.BOTTOM);
                textView.setTextColor(getResources().getColor(R.color.btn_normal_not_ok));
                selectedAppsLayout.addView(textView, layoutParams);
            } else {
                RecyclingImageView imageView = new RecyclingImageView(this);
                imageView.setImageDrawable(icons.get(i));
                selectedAppsLayout.addView(imageView, layoutParams);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_notification_preview_layout:
                // A tap on the row flips the switch based on the stored preference, not on the
                // switch's own state; the switch's listener then saves the new value.
                if (notificationPrefs.getBoolean("NOTIFICATION_PREVIEW", false)) {
                    previewSwitch.setChecked(false);
                } else {
                    previewSwitch.setChecked(true);
                }
                break;
            case R.id.wake_lock_layout:
                if (notificationPrefs.getBoolean("WAKE_LOCK", false)) {
                    wakeLockSwitch.setChecked(false);
                } else {
                    wakeLockSwitch.setChecked(true);
                }
                break;
            case R.id.tip_message_application:
                // Uses the same request code as the picker in onActivityResult, so returning from
                // either one reloads the icon row.
                intent = new Intent(this, NotificationTabActivity.class);
                startActivityForResult(intent, 49);
                break;
            default:
                break;
        }
    }
}
