/*
 * Base class for the app's screens. onCreate builds the shared preference stores and the
 * UnlockSettings state that subclasses read, and fullScreen chooses between a tinted status bar on
 * KitKat and a transparent, edge-to-edge window. The class routes the unlock-password flow: it
 * verifies the old password before menu actions or style changes, ends set-up screens, and saves
 * the chosen UnlockSettings. After saving, it either opens device permission guidance or activates
 * the locker and broadcasts the change. The forgot-password path opens AnswerDialogFragment, and
 * the AnswerCallback implemented here finishes the screen.
 */
package com.norvaria.headlines.activity;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.applock.ApplockProtectActivity;
import com.norvaria.headlines.activity.applock.ApplockTabActivity;
import com.norvaria.headlines.activity.password.PasswordSettingActivity;
import com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.DeviceCompat;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.TintManager;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements AnswerDialogFragment.AnswerCallback {

    protected AppPrefs appPrefs;
    protected BasePrefs preferences;
    protected PrefDao config;
    protected UnlockSettings lockSettings;
    protected StatsManager statsManager;
    protected ConfigStore lockChecker;
    /**
     * Read inside onCreate, so a subclass has to set it before calling super.onCreate, for example
     * in a field initializer.
     */
    protected boolean fullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new BasePrefs(LockerApplication.getInstance());
        appPrefs = new AppPrefs(LockerApplication.getInstance());
        config = PrefDao.getInstance(LockerApplication.getInstance());
        lockSettings = UnlockSettings.getInstance(getApplicationContext());
        statsManager = StatsManager.getInstance(getApplicationContext());
        lockChecker = new ConfigStore(getApplicationContext());
        if (!fullScreen) {
            // Without fullScreen, only API 19 and 20 are changed: the status bar is made
            // translucent and TintManager draws title_bg_drak behind it. Other versions keep the
            // theme's status bar.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
                setTranslucentStatus(true);
                TintManager tintManager = new TintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setTintDrawable(getResources().
                        getDrawable(R.drawable.title_bg_drak));
            }
        } else {
            // On Lollipop and later the content is laid out behind transparent status and
            // navigation bars, so the layout has to leave room for them itself; WallpaperActivity
            // does this with spacer views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(getResources().getColor(R.color.transparent));
                w.setNavigationBarColor(getResources().getColor(R.color.transparent));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // API 19 and 20 have no bar colour setters, so translucent flags are the only way
                // to draw behind the bars.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Only this int overload is overridden, so the toolbar is set up when a layout is given by
     * resource id.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setupToolbar();
    }

    protected void setupToolbar() {
        // If the layout has no toolbar, the theme's action bar, when there is one, still gets the
        // up arrow below.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit and keeps the other window flags.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. The item is not consumed here, and super still receives
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start unlocker setting if needed.
     * @return true if start unlocker.
     */
    protected boolean startUnlockSetup() {
        // Compares the password style chosen in memory with the saved one. When they differ, it
        // opens the screen for the chosen unlockStyle with request code 1 and returns true, even
        // when no intent exists for that style. For example, saved 2 and chosen 2 return false and
        // start nothing.
        boolean needSetup = true;
        int passwordStyle = config.getInt("UNLOCK_PASSWORD_STYLE");
        if (lockSettings.unlockPasswordStyle != passwordStyle) {
            Intent intent = UnlockStyleUtils.getStyleIntent(this, lockSettings.unlockStyle);
            if (intent != null) {
                startActivityForResult(intent, 1);
            }
        } else {
            needSetup = false;
        }
        return needSetup;
    }

    /**
     * Start the password check for the saved style if needed.
     * @return true if a check was started.
     */
    protected boolean verifyUnlockPassword() {
        // Runs only when the chosen and saved password styles differ. A common style opens the
        // chosen style's screen. A digit or pattern style opens the screen for the saved
        // unlockStyle, with both verify extras set. When the saved style is none of the three,
        // nothing starts but the method still returns true.
        boolean needSetup = true;
        int passwordStyle = config.getInt("UNLOCK_PASSWORD_STYLE");
        int unlockStyle = config.getInt("UNLOCK_STYLE");
        if (lockSettings.unlockPasswordStyle != passwordStyle) {
            if (UnlockStyleUtils.isCommonStyle(passwordStyle)) {
                Intent intent = UnlockStyleUtils.getStyleIntent(this, lockSettings.unlockStyle);
                if (intent != null) {
                    startActivityForResult(intent, 1);
                }
            } else if (UnlockStyleUtils.isDigitStyle(passwordStyle)) {
                Intent intent = UnlockStyleUtils.getDigitIntent(this, unlockStyle);
                if (intent != null) {
                    intent.putExtra("verify_password", true);
                    intent.putExtra("app_verify_password", true);
                    startActivityForResult(intent, 1);
                }
            } else if (UnlockStyleUtils.isPatternStyle(passwordStyle)) {
                Intent intent = UnlockStyleUtils.getPatternIntent(this, unlockStyle);
                if (intent != null) {
                    intent.putExtra("verify_password", true);
                    intent.putExtra("app_verify_password", true);
                    startActivityForResult(intent, 1);
                }
            }
        } else {
            needSetup = false;
        }
        return needSetup;
    }

    protected void shakeView(View view) {
        if (view != null) {
            // Moves the view by -50, 0, 40 and so on in pixels, with a shrinking swing. The 11
            // values form 10 segments, so each lasts 30 ms of the 300 ms run.
            ObjectAnimator mover = ObjectAnimator.ofFloat(view, "translationX",
                    -50, 0, 40, 0, -30, 0, 20, 0, -10, 0);
            mover.setDuration(300);
            mover.setInterpolator(new LinearInterpolator());
            mover.start();
        }
    }

    /**
     * Finish activity with OK result.
     *
     */
    protected void finishWithResult(boolean showDialog) {
        if (showDialog) {
            showUnlockQuestion();
        }
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle a menu item action.
     *
     * @param position View postion.
     */
    public void handleMenuAction(int position) {
        switch (position) {
            case 1:
                startVerification(lockSettings.countValue);
                break;
            case 2:
                Intent intent = new Intent(this, PasswordSettingActivity.class);
                startActivity(intent);
                break;
            case 3:
                Intent applockIntent = null;
                if (preferences.getBoolean("APPLOCK_FRIST", true)) {
                    // The flag is cleared before the start, so the next visit goes to
                    // ApplockTabActivity even if this screen is left early.
                    preferences.putBoolean("APPLOCK_FRIST", false);
                    applockIntent = new Intent(this, ApplockProtectActivity.class);
                } else {
                    applockIntent = new Intent(this, ApplockTabActivity.class);
                }
                startActivity(applockIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Show the unlock question on first use, else save app config.
     */
    public void showUnlockQuestion() {
        // The dialog appears only while FIRST_UNLOCK_QUESTION is unset or true and an unlock style
        // is chosen. In that case saveUnlockSettings is not called here.
        if (preferences.getBoolean("FIRST_UNLOCK_QUESTION", true) && lockSettings.unlockStyle != 0) {
            if (!isFinishing()) {
                QuestionDialogFragment.newInstance(1).show(getSupportFragmentManager(), "dialog");
            }
        } else {
            saveUnlockSettings();
        }
    }

    /**
     * Writes the chosen styles, passcode time, items and name, then the wallpaper when
     * lockSettings.active is set, the background index, and the app-lock service start. It then
     * takes the device-specific step. Any exception shows save_failed, and the writes made before
     * the exception are kept.
     */
    public void saveUnlockSettings() {
        try {
            preferences.putLong("DELAY_PASSWORD_TIME ", 0L);
            config.putInt("UNLOCK_PASSWORD_STYLE", lockSettings.unlockPasswordStyle);
            config.putInt("UNLOCK_STYLE", lockSettings.unlockStyle);

            preferences.putLong("TIME_PASSCODE", lockSettings.timePasscode);
            if (lockSettings.getItems() != null) {
                lockChecker.saveItems(lockSettings.getItems());
            }

            if (!TextUtils.isEmpty(lockSettings.nameText)) {
                lockChecker.saveName(lockSettings.nameText, 0);
            }

            if (lockSettings.active) {
                saveWallpaperSettings();
            }

            // Written after saveWallpaperSettings because that method recomputes
            // currentBackgroundIndex.
            preferences.putInt("CURRENT_BACKGROUND_INDEX",
                    lockSettings.currentBackgroundIndex);

            if (config.getBoolean("APPLOCK_START")) {
                Intent intent = new Intent(this, ApplockService.class);
                startService(intent);
            }

            // MIUI always gets the guidance screen. The other MIUI check and Coolpad get it only
            // while DeviceCompat reports the permission as not enabled. Any device routed to
            // guidance skips broadcastLockerUpdate here.
            if (DeviceCompat.isMiui(this)) {
                openMiuiSettings(true);
            } else if (DeviceCompat.isMiuiBackup()
                    && !DeviceCompat.isPermissionEnabled(this)) {

                openMiuiSettings(true);
            } else if (DeviceCompat.isCoolpad()
                    && !DeviceCompat.isPermissionEnabled(this)) {
                openMiuiSettings(true);
            } else {
                broadcastLockerUpdate();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activation runs once and is guarded by ACTIVE_LOCKER_START. The preview and share broadcasts
     * go out on every save that reaches this method.
     */
    private void broadcastLockerUpdate() {
        // enable active locker
         if (!config.getBoolean("ACTIVE_LOCKER_START")) {
             config.putBoolean("ACTIVE_LOCKER_START", true);
             LockerUtils.activateLocker(LockerApplication.getInstance());
         }
        Intent intent = new Intent("com.norvaria.headlines.action.PREVIEW_LOCKER");
        sendBroadcast(intent);

        Intent shareIntent = new Intent("com.norvaria.headlines.action.SHARE");
        sendBroadcast(shareIntent);
    }

    private void openMiuiSettings(boolean showTitle) {
        Intent intent = new Intent(this, SetMIUIActivity.class);
        intent.putExtra("SHOW_TITLE", showTitle);
        startActivity(intent);
    }

    /**
     * Saves the text and colour choices, then derives a file key. The wallpaper is copied twice:
     * once scaled to the screen size into the download file, and once unchanged into the data
     * file. The new background index is the data file's position in the wallpaper list, or -1 when
     * it is not listed.
     */
    private void saveWallpaperSettings() {
        preferences.putInt("DIGIT_COLOR", lockSettings.digitColor);
        preferences.putInt("DIGIT_SHAPE_RESID", lockSettings.digitShapeResId);
        preferences.putBoolean("UNLOCK_MYNAME", lockSettings.unlockMyname);
        preferences.putInt("MYNAME_COLOR", lockSettings.mynameColor);
        preferences.putString("MYNAME_TEXT", lockSettings.mynameText);
        preferences.putInt("MYNAME_FONT", lockSettings.modeIndex);
        preferences.putBoolean("UNLOCK_MYLOVER", lockSettings.unlockMylover);
        preferences.putInt("MYLOVER_COLOR", lockSettings.myloverColor);
        preferences.putString("MYLOVER_TEXT", lockSettings.myloverText);
        preferences.putInt("MYLOVER_FONT", lockSettings.offsetValue);
        preferences.putBoolean("UNLOCK_PUZZLE", lockSettings.unlockPuzzle);
        preferences.putInt("PUZZLE_COLOR", lockSettings.puzzleColor);
        preferences.putString("PUZZLE_TEXT", lockSettings.puzzleText);
        preferences.putInt("PUZZLE_FONT", lockSettings.spanValue);
        // generate unique key
        if (TextUtils.isEmpty(lockSettings.keyText)) {
            lockSettings.keyText = WallpaperFileUtils.newBackgroundFileName();
        }
        // The key gets a leading slash before the paths are built; an empty key is first replaced,
        // so a new name N becomes "/N".
        lockSettings.keyText = "/"+ lockSettings.keyText;
        ScreenInfo screenInfo = ScreenInfo.getInstance();

        String assetsWallpaperPath = LockerUtils.getBackgroundPath(LockerApplication.getInstance());
        String destWallpaperPath = WallpaperFileUtils.getDownloadFile(this,
                lockSettings.keyText);
        String destDataFilePath = WallpaperFileUtils.getDataFile(this,
                lockSettings.keyText);

        LockerUtils.copyWallpaper(assetsWallpaperPath,
                destWallpaperPath, screenInfo.screenWidth, screenInfo.screenHeight);
        LockerUtils.copyFile(assetsWallpaperPath, destDataFilePath);

        // Cleared so the wallpaper is not copied again on the next save unless it is reselected.
        lockSettings.active = false;

        ArrayList<String> wallpapers = new ArrayList<>();
        WallpaperFileUtils.fillWallpaperList(wallpapers, this);
        lockSettings.currentBackgroundIndex = wallpapers.indexOf(destDataFilePath);
    }

    /**
     * Ends a PIN or pattern set-up screen. A caller that waits for the result saves the settings
     * itself (PasswordStyleFragment through MainActivity.onPasswordSet, the style screens on
     * request 1). Opened by startActivity, or to set a new password (PASSWORD_SET_TITLE), the
     * screen saves them here.
     */
    protected void finishSetup() {
        if (getCallingActivity() == null || getIntent().getBooleanExtra("PASSWORD_SET_TITLE", false)) {
            saveUnlockSettings();
        }
        finishWithResult(false);
    }

    /**
     * The old password was right: go on by VERIFY_TYPE (1 set-up of the selected style, 2 password
     * settings, 3 app lock: the recommended apps on the first visit, then the picker) and report OK.
     */
    protected void onVerified() {
        // An unknown or missing VERIFY_TYPE opens nothing, but the screen still reports RESULT_OK
        // and finishes.
        switch (getIntent().getIntExtra("VERIFY_TYPE", 0)) {
            case 1:
                Intent setup = UnlockStyleUtils.getStyleIntent(this, lockSettings.selectedStyle);
                if (setup != null) {
                    setup.putExtra("verify_password", false);
                    startActivity(setup);
                }
                break;
            case 2:
                startActivity(new Intent(this, PasswordSettingActivity.class));
                break;
            case 3:
                handleMenuAction(3);
                break;
            default:
                break;
        }
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The old password is forgotten on a verify screen: the security question, or the backup
     * password while no question is set.
     */
    protected void showForgotPassword() {
        AnswerDialogFragment.newInstance(TextUtils.isEmpty(appPrefs.getUnlockQuestion()) ? 1 : 0)
                .show(getSupportFragmentManager(), "answer");
    }

    /** The answer was right: the dialog opens the set-up of a new password, this screen goes. */
    @Override
    public void onAnswerVerified(int resultCode) {
        finish();
    }

    /**
     * Opens the verify screen for the given style with the request code that UnlockStyleUtils maps
     * to it. When no intent exists, nothing starts.
     */
    public void startVerification(int unlockStyle) {
        int requestCode = UnlockStyleUtils.getRequestCode(unlockStyle);
        Intent intent = UnlockStyleUtils.getStyleIntent(this, unlockStyle);
        if (intent != null) {
            intent.putExtra("verify_password", true);
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics agent is told about pause and resume so it can track sessions per screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
