/*
 * Shows the app-lock switch and a grid of locked apps, and keeps the switch, the APPLOCK_START
 * preference and ApplockService in step. Turning the lock on needs usage access or the
 * TOPACTIVITY_PERMISSIONS fallback flag, and a unlock style that is not slide. Turning it off, or
 * adding apps, first opens a password or pattern check when one is stored. Results come back
 * through onActivityResult: code 65 from the usage-access settings, 48 from the disable check, and
 * 81 from the add check, which reloads the grid. AppListManager fills the grid and calls back
 * onLoadStarted and onAppsLoaded.
 */
package com.norvaria.headlines.activity.applock;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.activity.BaseFragment;
import com.norvaria.headlines.activity.applock.adapter.AppGridAdapter;
import com.norvaria.headlines.activity.applock.model.AppItem;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.ztui.ScrollGridView;
import com.norvaria.headlines.ztui.materialdesign.ProgressWheel;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

import java.util.ArrayList;

public class AppLockFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener ,CompoundButton.OnCheckedChangeListener, AppListManager.AppListListener {

    private static String TAG = "MainApplockFragment";

    private AppListManager appListManager;

    private ScrollView scrollView;

    private SwitchButton lockSwitch;//SwitchButton 控件

    private FrameLayout addContainer;//添加app容器

    private ProgressWheel progressWheel;//进度轮

    private TextView emptyText;//文字区域

    private Button addButton;//添加app的按钮

    private ScrollGridView appGrid;//app视图

    private AppGridAdapter appAdapter;//app的适配器

    private int unlockStyle; // current unlock style

    private int passwordStyle; // current password style

    /**
     * True from initViews until onStart(). While it is set, onCheckedChanged ignores switch changes, so
     * restoring the saved state does not start or stop the service or ask for a password.
     */
    private boolean initializing;

    public static AppLockFragment newInstance(){
        return new AppLockFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is a process-wide singleton, so its loading flag and result list are shared
        // beyond this fragment.
        appListManager = AppListManager.getInstance(LockerApplication.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater,container, R.layout.fragment_applock);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
            initializing = true;

            scrollView = view.findViewById(R.id.scroll_applock);
            scrollView.setPadding(0,0,0,(int)getResources().getDimension(R.dimen.bottom_navigation_height));
            view.findViewById(R.id.rl_applock).setOnClickListener(this);

            lockSwitch = view.findViewById(R.id.sbtn_applock);
            lockSwitch.setOnCheckedChangeListener(this);

            addContainer = view.findViewById(R.id.rl_applock_add);
            progressWheel = view.findViewById(R.id.progress_applock_add);
            emptyText = view.findViewById(R.id.tv_applock_add_empty);
            addButton = view.findViewById(R.id.btn_applock_add);
            addContainer.setOnClickListener(this);
            addButton.setOnClickListener(this);

            appAdapter = new AppGridAdapter(activity);//应用图标适配器

            appGrid = view.findViewById(R.id.gridview_applock);
            appGrid.setOnItemClickListener(this);
            appGrid.setAdapter(appAdapter);

            // The listener is set after the load starts, so this fragment gets onAppsLoaded from
            // this load but not its onLoadStarted.
            appListManager.startLoad(true);
            appListManager.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
            // From here on, switch changes go through the checks in onCheckedChanged.
            initializing = false;

            // Without usage access and without the fallback flag, the stored state is forced off
            // and the service stopped, so the switch below shows off.
            if (!ForegroundAppUtils.hasUsagePermission(activity) && ! prefs.getBoolean("TOPACTIVITY_PERMISSIONS")) {//判断用户是否赋予权限

                prefs.putBoolean("APPLOCK_START", false);
                toggleService(false);//关闭服务
            }

            lockSwitch.setChecked(prefs.getBoolean("APPLOCK_START"),false);//判断 SwitchButton 按钮的状态 ，设置applock服务是否开启
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

            if (appListManager != null) {
                // Detaches the listener so a load that finishes after destruction does not touch
                // this fragment's views.
                appListManager.setListener(null);
            }
    }

    @Override
    public void onClick(View v) {

            switch (v.getId()) {

                case (R.id.rl_applock) :

                    // Toggles from the stored preference, not from the switch's own state, and
                    // leaves enabling and disabling to the switch's change listener.
                    if (prefs.getBoolean("APPLOCK_START")) {
                        lockSwitch.setChecked(false);
                    } else {
                        lockSwitch.setChecked(true);
                    }

                    break;

                case (R.id.rl_applock_add) :
                case (R.id.btn_applock_add) :

                    // Uses the same gate as the switch, permission first and then unlock style; 3
                    // is passed on as the VERIFY_TYPE extra.
                    unlockStyle = prefs.getInt("UNLOCK_STYLE");

                    if (!ForegroundAppUtils.hasUsagePermission(activity)  && ! prefs.getBoolean("TOPACTIVITY_PERMISSIONS")) {

                        showPermissionDialog();

                    } else if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {

                        if(activity != null) {
                            activity.showMessage(R.string.password_fingerprint_setstyle);
                        }

                    } else {

                            verifyToEnable(3);
                    }

                    break;
            }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.sbtn_applock:
                    if (!initializing) {

                        if (isChecked) {

                            unlockStyle = prefs.getInt("UNLOCK_STYLE");

                            if (! ForegroundAppUtils.hasUsagePermission(activity)&& ! prefs.getBoolean("TOPACTIVITY_PERMISSIONS")) {

                                // The switch stays on while the dialog is open; cancel turns it
                                // off, and the settings result comes back under code 65.
                                showPermissionDialog();

                            } else if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {

                                // A slide unlock style is refused: the switch is reverted and the
                                // user is told to set another style.
                                lockSwitch.setChecked(false);

                                if(activity != null) {
                                    activity.showMessage(R.string.password_fingerprint_setstyle);
                                }

                            } else {

                                toggleService(true);

                                prefs.putBoolean("APPLOCK_START", true);
                                analytics.logEvent("开启应用锁功能的用户数");
                            }

                        } else {

                            // Turning off goes through verifyToDisable, which may finish only
                            // later in onActivityResult with code 48.
                            verifyToDisable();
                        }
                    }
                    break;
            }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on any grid item passes the same gate as the add button; the position is not
            // used.
            unlockStyle = prefs.getInt("UNLOCK_STYLE");
            if (! ForegroundAppUtils.hasUsagePermission(activity)  && ! prefs.getBoolean("TOPACTIVITY_PERMISSIONS")) {

                showPermissionDialog();

            } else if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {

                if (activity != null) {
                    activity.showMessage(R.string.password_fingerprint_setstyle);
                }

            } else {
                verifyToEnable(3);
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the usage-access settings opened by showPermissionDialog; the permission is
        // read again rather than taken from resultCode.
        if (requestCode == 65) {
            if (ForegroundAppUtils.hasUsagePermission(activity)) {

                unlockStyle = prefs.getInt("UNLOCK_STYLE");

                if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {

                    lockSwitch.setChecked(false);

                    if ( activity != null) {
                        activity.showMessage(R.string.password_fingerprint_setstyle);
                    }

                } else {

                    prefs.putBoolean("APPLOCK_START", true);

                    toggleService(true);

                    ToastUtils.showToast(activity, R.string.permission_ok);
                }

            } else if (!prefs.getBoolean("TOPACTIVITY_PERMISSIONS")){

                // Reached only when permission is still missing and the fallback flag is unset;
                // with the flag set, nothing changes.
                lockSwitch.setChecked(false, false);

                ToastUtils.showToast(activity, R.string.permission_error);
            }

        } else if (requestCode == 48) {
            // The disable check passed, so the lock goes off. Any other result, such as backing
            // out, restores the lock to on, because the user had already moved the switch to off.
            if (resultCode == MainActivity.RESULT_OK) {

                prefs.putBoolean("APPLOCK_START", false);
                toggleService(false);

                lockSwitch.setChecked(false, false);

            } else {

                prefs.putBoolean("APPLOCK_START", true);
                toggleService(true);

                lockSwitch.setChecked(true,false);
            }

        } else if (requestCode == 81) {

            // Any return from the add check reloads the locked list, whatever the result code, so
            // the grid matches the lock store afterwards.
            if ( appListManager != null) {
                appListManager.startLoad(true);
                appListManager.setListener(this);
            }

        }
    }

    @Override
    public void onLoadStarted() {
        progressWheel.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        appGrid.setVisibility(View.GONE);
    }

    @Override
    public void onAppsLoaded(ArrayList<AppItem> appItems) {

        progressWheel.setVisibility(View.GONE);

        // This comes down to non-null and non-empty. Example: a null or zero-size list shows the
        // empty text and clears the adapter, and a two-item list shows the grid with both items.
        if (appItems != null && (appItems == null || appItems.size() != 0)) {

            emptyText.setVisibility(View.GONE);
            appGrid.setVisibility(View.VISIBLE);

            appAdapter.setApps(appItems);

        } else {

            emptyText.setVisibility(View.VISIBLE);

            appAdapter.clearApps();
            appGrid.setVisibility(View.GONE);
        }
    }

    /**
     * true starts ApplockService and false stops it; callers keep APPLOCK_START in step
     * themselves.
     */
    private void toggleService(boolean isChecked) {
        if (isChecked) {//is open applock service

            Intent intent = new Intent(activity, ApplockService.class);
            activity.startService(intent);

        } else {

            Intent intent = new Intent(activity, ApplockService.class);
            activity.stopService(intent);
        }
    }

    private void showPermissionDialog() {

        // With no activity, or one that is finishing, nothing happens and the switch keeps its
        // current state.
        if (activity != null
                    && !(activity != null && activity.isFinishing())) {

            View dialogContent = mInflater.inflate(R.layout.tip_disable_locker_dialog, null);

            TextView titleTV = dialogContent.findViewById(R.id.tip_title);
            TextView contentTV = dialogContent.findViewById(R.id.tip_content);

            titleTV.setText(getString(R.string.applock_permissioin));
            contentTV.setText(getString(R.string.dialog_message));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogContent).create();
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        //有的手机此行为启动失败，报异常
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, 65);
                    } catch (Exception e) {
                        // If the settings screen cannot be opened, the fallback flag is set, and
                        // from then on every permission check in this fragment passes. The lock is
                        // then enabled at once unless the unlock style is slide.
                        prefs.putBoolean("TOPACTIVITY_PERMISSIONS",true);
                        if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {
                            if (activity != null) {
                                activity.showMessage(R.string.password_fingerprint_setstyle);
                            }
                            lockSwitch.setChecked(false);
                        } else {
                            toggleService(true);
                            prefs.putBoolean("APPLOCK_START", true);
                            analytics.logEvent("开启应用锁功能的用户数");
                        }
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel turns the switch off; this handler does not change the stored state.
                    lockSwitch.setChecked(false, false);
                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.show();

            // getButton returns the buttons only after the dialog is shown, so the colors are set
            // after show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.md_dialog_ok_button));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.tip_disable_locker_description_bg));
        }
    }

    /**
     * Asks for the stored password or pattern that matches the password style; with neither, the
     * lock is turned off at once. Example: pattern style with a saved pattern opens the pattern
     * screen under code 48, and onActivityResult completes the change.
     */
    public void verifyToDisable() {
        unlockStyle = prefs.getInt("UNLOCK_STYLE");
        passwordStyle = prefs.getInt("UNLOCK_PASSWORD_STYLE");

        if (UnlockStyleUtils.isDigitStyle(passwordStyle) && passwordManager.hasPassword()) {

            Intent simplePwdIntent = UnlockStyleUtils.getDigitIntent(getActivity(), unlockStyle);

            if (simplePwdIntent != null) {

                simplePwdIntent.putExtra("verify_password", true);
                simplePwdIntent.putExtra("CLOSE_DIYLOCKER", true);

                startActivityForResult(simplePwdIntent, 48);
            }
        } else if (UnlockStyleUtils.isPatternStyle(passwordStyle) && passwordManager.hasPattern()) {

            Intent gesturePwdIntent = UnlockStyleUtils.getPatternIntent(getActivity(), unlockStyle);

            if (gesturePwdIntent != null) {

                gesturePwdIntent.putExtra("verify_password", true);
                gesturePwdIntent.putExtra("CLOSE_DIYLOCKER", true);

                startActivityForResult(gesturePwdIntent, 48);
            }
        } else {

            prefs.putBoolean("APPLOCK_START", false);
            toggleService(false);
        }
    }


    /**
     * Works like verifyToDisable but uses code 81 and adds the VERIFY_TYPE extra; when no matching
     * password or pattern is stored, nothing happens.
     */
    public void verifyToEnable(int verifyType) {
        unlockStyle = prefs.getInt("UNLOCK_STYLE");
        passwordStyle = prefs.getInt("UNLOCK_PASSWORD_STYLE");

        if (UnlockStyleUtils.isDigitStyle(passwordStyle) && passwordManager.hasPassword()) {

            Intent simplePwdIntent = UnlockStyleUtils.getDigitIntent(getActivity(), unlockStyle);

            if (simplePwdIntent != null) {

                simplePwdIntent.putExtra("verify_password", true);
                simplePwdIntent.putExtra("VERIFY_TYPE", verifyType);

                startActivityForResult(simplePwdIntent, 81);
            }
        } else if (UnlockStyleUtils.isPatternStyle(passwordStyle) && passwordManager.hasPattern()) {

            Intent gesturePwdIntent = UnlockStyleUtils.getPatternIntent(getActivity(), unlockStyle);

            if (gesturePwdIntent != null) {

                gesturePwdIntent.putExtra("verify_password", true);
                gesturePwdIntent.putExtra("VERIFY_TYPE", verifyType);

                startActivityForResult(gesturePwdIntent, 81);

            }
        }

    }
}
