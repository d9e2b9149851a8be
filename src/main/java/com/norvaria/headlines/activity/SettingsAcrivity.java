/*
 * Settings screen for the lock screen app, where each row either flips a persisted switch, opens a
 * dialog or starts another settings activity. Values live in two stores: the inherited config
 * holds the locker on/off flag, unlock style and unlock mode, while settingsStore holds the
 * display, feedback and ringtone preferences. Clicking a row only sets its SwitchButton; the
 * switch's onCheckedChanged then does the saving, so each value has one write path. Turning the
 * locker or the status-bar icon off goes through a confirmation dialog, and turning the locker off
 * may need a password or pattern check that returns through onActivityResult. The ringtone list
 * loads on a background thread, and a menu and then a single-choice picker are built from it.
 */
package com.norvaria.headlines.activity;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.lockstyle.LockHorizaontalSlideStyleActivity;
import com.norvaria.headlines.activity.lockstyle.LockVerticalSlideStyleActivity;
import com.norvaria.headlines.activity.plugin.LockPluginActivity;
import com.norvaria.headlines.activity.plugin.LockPluginCameraActivity;
import com.norvaria.headlines.activity.notification.NotificationActivity;
import com.norvaria.headlines.activity.plugin.SingleChoiceAdapter;
import com.norvaria.headlines.activity.plugin.applauncher.AppLauncherTabActivity;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.DeviceCompat;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.ztui.ViewDialog;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

import java.util.HashMap;

/**
 * 显示设置
 * 
 */
public class SettingsAcrivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Each switch mirrors one stored boolean. Its checked listener is what writes the value, so
	 * setting it from code also saves it.
	 */
	private SwitchButton activeLockerSwitch, statusBarSwitch, hideStatusBarSwitch,
			shockSwitch, batterySwitch,  wallpaperUpdateSwitch, wallpaperBlurSwitch;
	/**
	 * Row that either skips the system screen lock or opens the system password settings.
	 */
	private RelativeLayout turnOffLockRow;
	/**
	 * ringText shows the ringtone choice in use; slideModeText shows the unlock mode chosen by
	 * unlockMode.
	 */
	private TextView ringText, slideModeText;
	/**
	 * Maps a ringtone title, as shown in the picker, to its internal media id. The picker builds
	 * the preview URI and the saved SYSTEM_RING_DEFAULT value from this id.
	 */
	private HashMap<String, Integer> ringtoneIdMap = new HashMap<String, Integer>();
	/**
	 * Titles for the picker, filled on the loader's background thread. They stay null when the
	 * default notification ringtone has no usable title, and the menu then hides its "select" row.
	 */
	private String[] ringtoneTitles;
	/**
	 * ringtoneIndex and ringtoneId track the picker's current selection. The other three are
	 * cached from config in onCreate; unlockMode changes as soon as the unlock mode dialog is
	 * tapped.
	 */
	private int ringtoneIndex, ringtoneId, unlockStyle, unlockPasswordStyle, unlockMode;
	/**
	 * The preview the picker plays last; stopped by the next pick, OK or Cancel.
	 */
	private Ringtone previewRingtone;
	private LayoutInflater inflater;
	/**
	 * ringSummary is the title last confirmed in the picker and is used to preselect it.
	 * currentRingSummary is what ringText should show and also changes on the "none" and "default"
	 * menu items.
	 */
	private String ringSummary, currentRingSummary;
    /**
     * Full-screen translucent spinner shown while RingtoneLoader runs.
     */
    private Dialog loadingDialog;
    /**
     * Answers whether a digit password or a pattern has been set, which decides how disableLocker
     * asks for confirmation.
     */
    private ConfigStore unlockChecker;
	/**
	 * Static, so every instance of this activity shares it; each onCreate replaces it with a new
	 * AppPrefs on the application context.
	 */
	private static AppPrefs settingsStore;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// The inflater must be ready before initViews, which inflates the loading
		// dialog with it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built on the application instance rather than the activity, so the static field does not
		// hold this activity.
		settingsStore = new AppPrefs(LockerApplication.getInstance());
		unlockChecker = new ConfigStore(getApplicationContext());
		unlockStyle = config.getInt("UNLOCK_STYLE");
		unlockPasswordStyle = config.getInt("UNLOCK_PASSWORD_STYLE");
		// Uses the "none" summary string when no ringtone summary was ever saved.
		ringSummary = settingsStore.getString(
						"SYSTEM_RING_DEFAULT_SUMMARY",
						getResources().getString(
								R.string.show_sound_default_summary_none));
		currentRingSummary = ringSummary;
		unlockMode = config.getInt("UNLOCK_MODE");
		// Runs last, because the switches and texts read the values loaded above, for example
		// updateSlideModeText reads unlockMode.
		initViews();

	}
	
	
	
	private void initViews() {
        // Inflated with a null parent, since the dialog supplies its own window.
        View loadingView = inflater.inflate(R.layout.layout_loading_large2, null);
        loadingDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		loadingDialog.setContentView(loadingView);
        findViewById(R.id.rl_active_locker).setOnClickListener(this);
        activeLockerSwitch = findViewById(R.id.sbtn_active_locker);
        // On MIUI the locker on/off row is hidden and its switch gets no listener, so the flag
        // cannot change from this screen there.
        if (DeviceCompat.isMiui(this)) {
            findViewById(R.id.rl_active_locker).setVisibility(View.GONE);
        } else {
        	activeLockerSwitch.setChecked(config.getBoolean("ACTIVE_LOCKER_START"));
            activeLockerSwitch.setOnCheckedChangeListener(this);
        }
        
        findViewById(R.id.rl_show_icon).setOnClickListener(this);
        statusBarSwitch = findViewById(R.id.sbtn_show_icon);
        statusBarSwitch.setChecked(settingsStore.getBoolean("STATUS_BAR_NOTIFY", true));
        statusBarSwitch.setOnCheckedChangeListener(this);
        
        findViewById(R.id.rl_hide_status_bar).setOnClickListener(this);
        hideStatusBarSwitch = findViewById(R.id.sbtn_hide_status_bar);
        hideStatusBarSwitch.setChecked(settingsStore.getBoolean("HIDE_STATUS_BAR", false));
        hideStatusBarSwitch.setOnCheckedChangeListener(this);
        
        turnOffLockRow = findViewById(R.id.rl_turn_off_lock);
        turnOffLockRow.setOnClickListener(this);
        findViewById(R.id.rl_miui_setting).setOnClickListener(this);
        // The MIUI helper row is hidden by default but shown on MIUI, on devices where
        // isMiuiBackup holds, and on Coolpad. The last two checks run after the first, so they can
        // show the row again.
        if (!DeviceCompat.isMiui(this)) {
            findViewById(R.id.rl_miui_setting).setVisibility(View.GONE);
        }

        if (DeviceCompat.isMiuiBackup()) {
            findViewById(R.id.rl_miui_setting).setVisibility(View.VISIBLE);
        }

        if (DeviceCompat.isCoolpad()) {
            findViewById(R.id.rl_miui_setting).setVisibility(View.VISIBLE);
        }

        
        // 插件显示设置
        findViewById(R.id.ll_plug_time_or_date).setOnClickListener(this);
        findViewById(R.id.ll_plug_camera).setOnClickListener(this);
        findViewById(R.id.ll_plug_notification).setOnClickListener(this);
        findViewById(R.id.ll_plug_app_launch).setOnClickListener(this);
        
        findViewById(R.id.ll_plug_slide_mode).setOnClickListener(this);
        slideModeText = findViewById(R.id.tv_plug_slide_mode);
        // Needs slideModeText, so it must come after the findViewById above.
        updateSlideModeText();
        
        findViewById(R.id.ll_plug_slide).setOnClickListener(this);
        
        // 壁纸模糊
        findViewById(R.id.ll_plug_wallpaper_blur).setOnClickListener(this);
        wallpaperBlurSwitch = findViewById(R.id.sbtn_plug_wallpaper_blur);
        wallpaperBlurSwitch.setChecked(settingsStore.getBoolean("VISUAL_BLUR", true));
        wallpaperBlurSwitch.setOnCheckedChangeListener(this);

        // 震动反馈
        findViewById(R.id.ll_plug_shock).setOnClickListener(this);
        shockSwitch = findViewById(R.id.sbtn_plug_shock);
        shockSwitch.setChecked(settingsStore.getBoolean("VIBRATE_FEEDBACK", false)); 
        shockSwitch.setOnCheckedChangeListener(this);
        // 铃声
        findViewById(R.id.ll_plug_ring).setOnClickListener(this);
        ringText = findViewById(R.id.tv_plug_ring);
        ringText.setText(ringSummary);
        // 电池
        findViewById(R.id.ll_plug_battery).setOnClickListener(this);
        batterySwitch = findViewById(R.id.sbtn_plug_battery);
        batterySwitch.setChecked(settingsStore.getBoolean("BATTERY_NOTIFY", true)); 
        batterySwitch.setOnCheckedChangeListener(this);

        // 壁纸更新
        findViewById(R.id.ll_plug_wallpaper_update).setOnClickListener(this);
        wallpaperUpdateSwitch = findViewById(R.id.sbtn_plug_wallpaper_update);
        wallpaperUpdateSwitch.setChecked(settingsStore.getBoolean("WALLPAPER_NOTIFY", true)); 
        wallpaperUpdateSwitch.setOnCheckedChangeListener(this);

	}



	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles only the seven switches. The default branch comes first but still only runs for
        // ids that match no case.
        switch (buttonView.getId()) {

            default:
                break;
            case R.id.sbtn_active_locker:
                // Switching off only opens the confirmation dialog. The flag is saved later by its
                // buttons or by the password check, but the service restart below runs in both
                // branches.
                if (!isChecked) {
                    showDisableLockerDialog();
                } else {
    				config.putBoolean(
    								"ACTIVE_LOCKER_START", isChecked);
                }
                LockerUtils.restartLockScreenService(LockerApplication.getInstance());
                break;
            case R.id.sbtn_show_icon://显示通知栏
                if (isChecked) {
                    settingsStore.putBoolean("STATUS_BAR_NOTIFY", isChecked);
                    LockerUtils.restartLockScreenService(LockerApplication.getInstance());
                } else {
                    showStatusBarDialog();
                }
                break;
            // 隐藏状态栏
            case R.id.sbtn_hide_status_bar:
                settingsStore.putBoolean("HIDE_STATUS_BAR", isChecked);
                break;
            // 电池
            case R.id.sbtn_plug_battery:
            	settingsStore.putBoolean("BATTERY_NOTIFY", isChecked);
                break;
            case R.id.sbtn_plug_wallpaper_update:
                settingsStore.putBoolean("WALLPAPER_NOTIFY", isChecked);
                break;
            // 壁纸模糊
            case R.id.sbtn_plug_wallpaper_blur:
                settingsStore.putBoolean("VISUAL_BLUR", isChecked);
                break;
            // 震动反馈
            case R.id.sbtn_plug_shock:
                settingsStore.putBoolean("VIBRATE_FEEDBACK", isChecked);
                break;


        }
    }
	
	@Override
    public void onClick(View v) {
        // Each toggle row reads the stored value and sets the switch to the opposite. The switch
        // listener then saves it, so a row tap and a switch tap behave the same. For example, a
        // stored STATUS_BAR_NOTIFY of true gives setChecked(false), which opens the status bar
        // dialog.
        switch (v.getId()) {

            default:
                break;
            case R.id.rl_active_locker:
                if (config.getBoolean("ACTIVE_LOCKER_START")) {
                    activeLockerSwitch.setChecked(false);
                } else {
                    activeLockerSwitch.setChecked(true);
                    
                }
                break;
            // 显示通知栏
            case R.id.rl_show_icon:
                boolean enable = settingsStore.getBoolean("STATUS_BAR_NOTIFY", true);
                if (enable) {
                    statusBarSwitch.setChecked(false);
                } else {
                    statusBarSwitch.setChecked(true);
                }
                break;
            // 隐藏状态栏
            case R.id.rl_hide_status_bar:
                boolean enableCover = settingsStore.getBoolean("HIDE_STATUS_BAR", false);
                if (enableCover) {
                    hideStatusBarSwitch.setChecked(false);
                } else {
                    hideStatusBarSwitch.setChecked(true);
                }
                break;
            // 关闭屏幕锁
            case R.id.rl_turn_off_lock:
                // Where the device allows it, the screen lock is skipped and a notice screen keyed
                // "SKIP_SCREEN_LOCK" explains it. Otherwise the system set-password screen opens,
                // and any failure to start it, such as no activity handling the action, is dropped
                // silently.
                if (DeviceCompat.canSkipScreenLock()) {
                    DeviceCompat.skipScreenLock(this);
                    Intent intent = new Intent(SettingsAcrivity.this,
                            NoticeActivity.class);
                    intent.putExtra(
                            "EXTRA_NOTICE_KEY",
                            "SKIP_SCREEN_LOCK");
                    startActivity(intent);
                } else {
                    try {
                        startActivity(new Intent(
                                DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                    } catch (Exception e) {
                    }
                }
                break;
            case R.id.rl_miui_setting:
                openMiuiSettings(false);
                break;
            // 插件显示设置
            // 时间和日期
            case R.id.ll_plug_time_or_date:
                Intent time = new Intent(this, LockPluginActivity.class);
                time.putExtra(
                        "EXTRA_PLUGIN", 0); 
                startActivity(time);
                break;
            // 相机
            case R.id.ll_plug_camera:
                startActivity(new Intent(this, LockPluginCameraActivity.class));
                break;
            // 通知
            case R.id.ll_plug_notification:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            // 应用程序启动器
            case R.id.ll_plug_app_launch:
                startActivity(new Intent(this, AppLauncherTabActivity.class));
                break;
            // 电池
            case R.id.ll_plug_battery:
                boolean batteryEnable = settingsStore.getBoolean("BATTERY_NOTIFY", true);
                if (batteryEnable) {
                    batterySwitch.setChecked(false);
                } else {
                    batterySwitch.setChecked(true);
                }
                break;
            // 壁纸更新设置
            case R.id.ll_plug_wallpaper_update:
                boolean enableDefault = settingsStore.getBoolean("WALLPAPER_NOTIFY", true);
                if (enableDefault) {
                    wallpaperUpdateSwitch.setChecked(false);
                } else {
                    wallpaperUpdateSwitch.setChecked(true);
                }
                break;

            // 解锁方式
            case R.id.ll_plug_slide_mode:
                showUnlockModeDialog();
                break;
            // 解锁样式
            case R.id.ll_plug_slide:
                Intent slideIntent = null;
                // Mode 1 (slide up) opens the vertical style list; any other value, including 0,
                // opens the horizontal one.
                if (config.getInt("UNLOCK_MODE") == 1) {
                    slideIntent = new Intent(SettingsAcrivity.this, LockVerticalSlideStyleActivity.class);
                } else {
                    slideIntent = new Intent(SettingsAcrivity.this, LockHorizaontalSlideStyleActivity.class);
                }
                slideIntent.putExtra("EXTRA_SLIDE_SET", 4);
                startActivity(slideIntent);
                break;
            // 壁纸模糊
            case R.id.ll_plug_wallpaper_blur:
                boolean enableWallpaperBlur = settingsStore.getBoolean("VISUAL_BLUR", true);
                if (enableWallpaperBlur) {
                    wallpaperBlurSwitch.setChecked(false);
                } else {
                    wallpaperBlurSwitch.setChecked(true);
                }
                break;
            // 震动
            case R.id.ll_plug_shock:
                boolean enableShock = settingsStore.getBoolean("VIBRATE_FEEDBACK", false);
                if (enableShock) {
                	shockSwitch.setChecked(false);
                } else {
                	shockSwitch.setChecked(true);
                }
                break;
            // 铃声
            case R.id.ll_plug_ring:
                // A new loader each tap; it queries only while the title list is still null or
                // empty, so later taps reuse the earlier result.
                RingtoneLoader loader = new RingtoneLoader();
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;


        }
    }
	
	/**
	 * Not cancelable, so the user must pick one of the two buttons. The positive button carries
	 * the cancel label and turns the locker back on; the negative one carries the disable label
	 * and runs disableLocker.
	 */
	private void showDisableLockerDialog() {
    	// The dialog is not shown when the activity is finishing.
    	if (isFinishing()) {
            return;
        }
        View view = inflater.inflate(R.layout.tip_disable_locker_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(view).create();
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling saves true and restarts the service again, undoing the restart that
                // onCheckedChanged already did with the switch off.
                config.putBoolean("ACTIVE_LOCKER_START",
                        true);
                LockerUtils.restartLockScreenService(SettingsAcrivity.this);
                // Flipping the switch back also calls onCheckedChanged with true, which saves the
                // flag and restarts the service once more.
                activeLockerSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.disable_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	disableLocker();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        // Colours are set after show(), because the buttons of an AlertDialog exist only once it
        // has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
        		getResources().getColor(R.color.md_dialog_ok_button));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
        		getResources().getColor(R.color.tip_disable_locker_description_bg));
    }



	/**
	 * showTitle is forwarded as the SHOW_TITLE extra; this screen always passes false.
	 */
	private void openMiuiSettings(boolean showTitle) {
        Intent intent = new Intent(this, SetMIUIActivity.class);
        intent.putExtra("SHOW_TITLE", showTitle);
        startActivity(intent);

    }    


    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 48: password check started by disableLocker()
        if (requestCode == 48) {
            // RESULT_OK means the check passed: the locker is saved as off, a toast confirms, and
            // this screen closes. Any other result, including backing out, saves the locker as on
            // and sets the switch back.
            if (resultCode == RESULT_OK) {
            	ToastUtils.showToast(this, R.string.close_locker);
            	config.putBoolean(
                                "ACTIVE_LOCKER_START", false);
                activeLockerSwitch.setChecked(false);
                finish();
            } else {
            	config.putBoolean(
                                "ACTIVE_LOCKER_START", true);
                activeLockerSwitch.setChecked(true);
            }    
            // Runs for both results, so the lock screen service always picks up the new flag.
            LockerUtils.restartLockScreenService(LockerApplication.getInstance());
        }
    }
    
    /**
     * Shown when the status-bar icon switch goes off. The stored value changes only on the
     * "enbale" button; the other paths leave it true and put the switch back on.
     */
    private void showStatusBarDialog() {    
        View loadview = inflater.inflate(R.layout.view_show_in_statusbar, null);
        final ViewDialog dialog = new ViewDialog(this, loadview,
                R.style.Theme_Custom_Dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal, including back or outside taps, and copies the stored
                // value to the switch. If no button saved false, the switch returns to on.
                if (settingsStore.getBoolean("STATUS_BAR_NOTIFY", true)) {
                    statusBarSwitch.setChecked(true);
                } else {
                    statusBarSwitch.setChecked(false);
                }

            }
        });
        loadview.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Keeps the icon on. setChecked(true) then reaches onCheckedChanged, which
                        // saves true again and restarts the service.
                        settingsStore.putBoolean("STATUS_BAR_NOTIFY",
                                true);
                        statusBarSwitch.setChecked(true);
                        dialog.dismiss();
                    }
                });
        loadview.findViewById(R.id.enbale).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Confirms hiding the icon. The service restart makes the change take
                        // effect, and the dismiss listener then finds false stored and leaves the
                        // switch off.
                        statusBarSwitch.setChecked(false);
                        settingsStore.putBoolean("STATUS_BAR_NOTIFY",
                                false);
                        LockerUtils.restartLockScreenService(LockerApplication.getInstance());
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
    
    private void disableLocker() {
        Intent intent;
        // The check depends on the saved password style and on whether a secret of that kind
        // exists. A digit style with a password opens the digit screen, and a pattern style with a
        // pattern opens the pattern screen, each asked to verify and then close the locker.
        // Otherwise the locker turns off at once.
        if (UnlockStyleUtils.isDigitStyle(unlockPasswordStyle)
                && unlockChecker.hasPassword()) {
        	// The screen comes from unlockStyle, but which branch runs comes from
        	// unlockPasswordStyle. If no intent is returned, nothing further happens here.
        	intent = UnlockStyleUtils.getDigitIntent(this, unlockStyle);
            if (null != intent) {
                intent.putExtra("verify_password", true);
                intent.putExtra("CLOSE_DIYLOCKER", true);
                startActivityForResult(intent, 48);
            }
        } else if (UnlockStyleUtils.isPatternStyle(unlockPasswordStyle)
                && unlockChecker.hasPattern()) {
        	intent = UnlockStyleUtils.getPatternIntent(this, unlockStyle);
            if (null != intent) {
                intent.putExtra("verify_password", true);
                intent.putExtra("CLOSE_DIYLOCKER", true);
                startActivityForResult(intent, 48);
            }
        } else {
            config.putBoolean("ACTIVE_LOCKER_START",
                    false);
            // setChecked(false) also calls onCheckedChanged, which opens the disable dialog again
            // unless the switch is already off.
            activeLockerSwitch.setChecked(false);
            ToastUtils.showToast(this, R.string.close_locker);
            LockerUtils.restartLockScreenService(LockerApplication.getInstance());
        }    
    }

    /**
     * Shown by RingtoneLoader after loading, with three choices. "None" saves UNLOCK_RING "0",
     * "default" saves "1", and "select" opens the picker, which saves "2" on OK.
     */
    private void showRingtoneMenu() {
    	if (isFinishing()) {
            return;
        }
        View loadview = inflater.inflate(R.layout.view_sound_menu_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(loadview).create();
        final AlertDialog dialog = builder.show();
        loadview.findViewById(R.id.sound_menu_none).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }   
                // "None" and "default" update the stored summary and currentRingSummary but not
                // ringSummary, so the picker still preselects the last title confirmed there.
                settingsStore.putString("SYSTEM_RING_DEFAULT_SUMMARY",
                        getString(R.string.show_sound_default_summary_none));
                settingsStore.putString("UNLOCK_RING", "0");
                currentRingSummary = getString(R.string.show_sound_default_summary_none);
                ringText.setText(currentRingSummary);
            }
        });

        loadview.findViewById(R.id.sound_menu_default).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                
                settingsStore.putString("SYSTEM_RING_DEFAULT_SUMMARY",
                        getString(R.string.show_sound_default_summary_default));
                settingsStore.putString("UNLOCK_RING", "1");
                currentRingSummary = getString(R.string.show_sound_default_summary_default);
                ringText.setText(currentRingSummary);
            }
        });
        
        loadview.findViewById(R.id.sound_menu_select).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                showRingtonePicker(SettingsAcrivity.this);
            }
        });

        // With no title list the picker could not be built, so its row is hidden.
        if (ringtoneTitles == null) {
            loadview.findViewById(R.id.sound_menu_select).setVisibility(View.GONE);
        }
    }

    /**
     * Returns without a dialog if a null title comes before the one that matches ringSummary.
     */
    private void showRingtonePicker(final Context context) {
    	if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_ringtone);  
        int i = 0;
        // Finds the preselected row by title. For example, with titles ["A","B","C"] and
        // ringSummary "B" the loop stops at i = 1. With a summary like the "none" string it runs
        // to i = 3, and the check below resets that to 0.
        for (; i < ringtoneTitles.length; i++) {
            if (ringtoneTitles[i] == null) {
                return;
            }
            if (TextUtils.equals(ringSummary, ringtoneTitles[i])) {
                break;
            }
        }
        if (i >= ringtoneTitles.length) {
            i = 0;
        }
        // Set before any tap, so OK with no tap saves the preselected row.
        ringtoneIndex = i;
        builder.setSingleChoiceItems(ringtoneTitles, i, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ringtoneIndex = which;
                    Integer mediaId = ringtoneIdMap.get(ringtoneTitles[which]);
                    if (mediaId != null) {
                        ringtoneId = mediaId;
                        Uri ringUri = Uri.parse("content://media/internal/audio/media/" + mediaId);
                        // Stopping the last preview first means only one preview plays at a time.
                        if (previewRingtone != null) {
                            previewRingtone.stop();
                        }
                        previewRingtone = RingtoneManager.getRingtone(
                                context, ringUri);
                        if (previewRingtone != null) {
                            previewRingtone.play();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        // Not cancelable, so every exit goes through OK or Cancel, and both stop the preview.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the selected row. The title, its media id, UNLOCK_RING "2" and the shown
                // text are all updated together.
                ringSummary = ringtoneTitles[ringtoneIndex];
                ringtoneId = ringtoneIdMap.get(ringSummary);
                currentRingSummary = ringSummary;
                ringText.setText(ringSummary);
                settingsStore.putString("UNLOCK_RING", "2");
                settingsStore.putInt("SYSTEM_RING_DEFAULT",
                        ringtoneId);
                settingsStore.putString("SYSTEM_RING_DEFAULT_SUMMARY",
                        ringSummary);
                if (previewRingtone != null) {
                    previewRingtone.stop();
                }
                dialog.dismiss();
                
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel saves nothing and shows currentRingSummary again, so the "none" or
                // "default" choice made before opening the picker stays visible.
                ringText.setText(currentRingSummary);
                if (previewRingtone != null) {
                    previewRingtone.stop();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
        		getResources().getColor(R.color.md_dialog_ok_button));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
        		getResources().getColor(R.color.md_dialog_cancel_button));

    }
    
    /**
     * Index 0 of modes is slide right and index 1 is slide up, matching the UNLOCK_MODE values the
     * slide style row and updateSlideModeText test.
     */
    private void showUnlockModeDialog() {
    	if (isFinishing()) {
            return;
        }
        final String[] modes = new String[] {
                getResources().getString(R.string.slide_right_to_unlock),
                getResources().getString(R.string.slide_up_to_unlock)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.unlock_mode);
            final SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, modes, unlockMode, R.layout.view_single_dialog);

            builder.setSingleChoiceItems(adapter, unlockMode,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Tapping a row changes unlockMode and the adapter's highlight right away.
                        // Only OK saves it and updates the text.
                        unlockMode = which;
                        adapter.setSelected(which);
                    	adapter.notifyDataSetChanged();
                    }
                });
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                	// Runs before saving, but it reads only unlockMode, which the tap has already
                	// set.
                	updateSlideModeText();
                    // lockSettings gets the new slide type directly, alongside the UNLOCK_MODE
                    // value saved to config.
                    lockSettings.slideType = unlockMode;
                    config.putInt("UNLOCK_MODE",
                                    unlockMode);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            		getResources().getColor(R.color.md_dialog_ok_button));
    }
    private void updateSlideModeText(){
    	// Every value except 0 shows the slide-up label.
    	if (unlockMode == 0) {
            slideModeText.setText(R.string.slide_right_to_unlock);
        } else {
        	slideModeText.setText(R.string.slide_up_to_unlock);
        }
    }

    /**
     * Runs the ringtone query off the main thread behind the loading dialog, then opens the menu.
     * AsyncTask runs onPostExecute after doInBackground has finished, so the menu sees the titles
     * written on the background thread.
     */
    private class RingtoneLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Queries only while no list has been loaded. An empty array counts as not loaded.
            if (ringtoneTitles == null || (ringtoneTitles != null && ringtoneTitles.length <= 0)) {
                queryRingtoneList();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            showRingtoneMenu();
        }

        private void queryRingtoneList() {
            // The whole list is loaded only if the current default notification ringtone resolves
            // and has a non-empty title; otherwise ringtoneTitles stays null.
            Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(
                    SettingsAcrivity.this, RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(SettingsAcrivity.this, ringUri);
            if (ringtone != null && !TextUtils.isEmpty(ringtone.getTitle(SettingsAcrivity.this))) {
                // Given ringtoneIdMap, the title-to-media-id map that the picker reads when a
                // title is tapped or confirmed.
                ringtoneTitles = LockerUtils.loadNotificationRingtones(SettingsAcrivity.this, ringtoneIdMap);
            }
        }
    }

}
