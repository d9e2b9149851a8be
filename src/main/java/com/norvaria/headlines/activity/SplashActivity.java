/*
 * Decides what the user sees at launch and then moves on to MainActivity. On a first install it
 * shows a start page whose button opens MainActivity, optionally after making a news shortcut, and
 * it seeds defaults for sound, theme, version code and install time. On later launches it shows a
 * plain splash, records an upgrade if there was one, and lets the static DelayHandler open
 * MainActivity after splashDelay. Both paths pass notificationType, which is read from the
 * launching intent at the end of onCreate and kept in a static field. Both paths also post
 * setupWallpaper's work to the application's bitmap handler.
 */
package com.norvaria.headlines.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.AppInfo;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.vungle.publisher.VunglePub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {
    /**
     * Milliseconds between onCreate on a later launch and the delayed message that opens
     * MainActivity.
     */
    private final int splashDelay = 2000;

    /**
     * Static, so DelayHandler and navigateToMain can reach it. It is set in onCreate and cleared
     * in onDestroy, which first removes any pending message 0.
     */
    private static DelayHandler delayHandler;

    /**
     * A static nested class keeps no implicit reference to SplashActivity. It reaches the activity
     * only through activityRef, so a message still in the queue does not keep a finished activity
     * from being collected.
     */
    private static class DelayHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public DelayHandler (Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected when the message arrives; then nothing
            // is started.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Message 0 is the one navigateToMain sends. It builds the same intent as the
                // start button: CLEAR_TOP, the notification type, and EXTRA_NEED_UPDATE only when
                // the type is 7. finish() takes the splash off the back stack.
                case 0:
                    Intent mainIntent = new Intent(activityRef.get(), MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("EXTRA_NOTIFICATION", notificationType);
                    if (notificationType == 7) {
                        mainIntent.putExtra("EXTRA_NEED_UPDATE", true);
                    }
                    activityRef.get().startActivity(mainIntent);
                    activityRef.get().finish();
                    break;
                default:
                    break;
            }
        }
    }

    protected BasePrefs preferences;
    protected AppPrefs soundPreferences;
    protected PrefDao lockerStateStore;

    /**
     * Static so the handler can read it. It is reset to 0 near the end of onCreate and then taken
     * from the intent. The delayed message and the start button both read it later, after that
     * assignment.
     */
    private static int notificationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, the window lays out behind the status and navigation bars and paints
        // them transparent. setStatusBarColor only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flags cleared. KitKat has no
        // bar colour API, so it falls back to translucent bars.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
            window.setNavigationBarColor(getResources().getColor(R.color.transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        LockerApplication app = (LockerApplication) getApplication();
        ChannelConfigLoader channelConfigLoader = app.getChannelConfigLoader();

        preferences = new BasePrefs(LockerApplication.getInstance());
        soundPreferences = new AppPrefs(LockerApplication.getInstance());
        lockerStateStore = PrefDao.getInstance(LockerApplication.getInstance());

        LockerUtils.saveScreenMetrics(this);
        // Created before either branch, so navigateToMain, called from the later-launch branch,
        // finds a handler and takes the delayed path.
        delayHandler = new DelayHandler(this);
        // The first launch shows the start page instead of the plain splash
        if (preferences.getBoolean("FIRST_INSTALL", true)) {
            setContentView(R.layout.activity_app_start_first);
        } else {
            setContentView(R.layout.activity_app_start);
        }
        ImageView splashImage = findViewById(R.id.splash_image);

        // FIRST_INSTALL is read again and gives the same value as above. It only becomes false at
        // the end of this branch, so the next launch takes the else path.
        if (preferences.getBoolean("FIRST_INSTALL", true)) {
            int accentColor = ViewUtils.getColorAttrOrDefault(this, R.attr.md_widget_color, getResources().getColor(R.color.title_bg_dark_higher));
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                accentColor = ViewUtils.getColorAttrOrDefault(this, R.attr.md_widget_color, accentColor);
            }
            final CheckBox newsCheckBox = findViewById(R.id.checkbox_splash_news);
            newsCheckBox.setChecked(false);
            // The news row is hidden when the channel config reports news off. The box then stays
            // unchecked, so no shortcut is made.
            if( !channelConfigLoader.isNewsSwitchOn(true) ) {
                findViewById(R.id.rl_splash_news).setVisibility(View.GONE);
            }
            ViewUtils.tintCheckBoxPair(newsCheckBox, accentColor, accentColor);

            Glide.with(this).load("file:///android_asset/wallpaper/default_wallpaper_1.png").into(splashImage);

            findViewById(R.id.ll_splash_start).setVisibility(View.VISIBLE);

            // handle click
            findViewById(R.id.btn_splash_start).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The box starts unchecked, so a shortcut is made only if the user ticks it.
                    if(newsCheckBox.isChecked()) {
                        LockerUtils.createNewsShortcut(getApplicationContext());
                    }

                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("EXTRA_NOTIFICATION", notificationType);
                    if (notificationType == 7) {
                        mainIntent.putExtra("EXTRA_NEED_UPDATE", true);
                    }
                    startActivity(mainIntent);
                    finish();
                }
            });

            // reset the unlock sound to its default
            if(soundPreferences.getBoolean("PLAY_UNLOCK_SOUND", false)) {
                // Only when the unlock sound is enabled are the ring choice and its summary text
                // set to the defaults; otherwise both keys are left as they are.
                soundPreferences.putString("SYSTEM_RING_DEFAULT_SUMMARY", getResources().getString(R.string.show_sound_default_summary_default));
                soundPreferences.putString("UNLOCK_RING", "1");
            }
            applyDefaultTheme();

            // save current version code
            preferences.putInt("VERSION_CODE", AppInfo.getVersionCode(this.getApplicationContext()));
            // UPDATE_TIME holds the wall-clock time, in milliseconds, of this first start.
            preferences.putLong("UPDATE_TIME", System.currentTimeMillis());
            preferences.putBoolean("FIRST_INSTALL", false);
        } else {
            Glide.with(this).load("file:///android_asset/splash_wallpaper_2.png").into(splashImage);

            // check if the app was upgraded
            if(AppInfo.isUpgraded(this.getApplicationContext(), preferences)){
                // When AppInfo reports an upgrade against the stored code, the new code is saved
                // so the next launch is not treated as an upgrade again. ACTIVE_LOCKER_START is
                // also set in the PrefDao store.
                preferences.putInt("VERSION_CODE", AppInfo.getVersionCode(this));
                lockerStateStore.putBoolean("ACTIVE_LOCKER_START", true);
            }
            // This path has no button: MainActivity opens by itself after splashDelay.
            navigateToMain();
        }
        // Runs on both paths; the actual work is posted to the application's bitmap handler rather
        // than done here.
        setupWallpaper();
        // handle notification intent
        notificationType = 0;
        try {
            Intent intent = getIntent();
            if(intent != null){
                // EXTRA_NOTIFICATION is read only when EXTRA_NOTIFICATION_FROM is non-empty, and
                // it defaults to 1. A from-extra without a type gives 1; no from-extra leaves 0.
                String from = intent.getStringExtra("EXTRA_NOTIFICATION_FROM");
                if(!TextUtils.isEmpty(from)) {
                    notificationType = intent.getIntExtra("EXTRA_NOTIFICATION", 1);
                }
            }
        } catch (Exception e) {
        }
        // Initialises the Vungle SDK with the id the channel config loader returns for the given
        // argument.
        VunglePub.getInstance().init(LockerApplication.getInstance(), channelConfigLoader.getVungleId("com.ztapps.lockermaster"));
    }

    /**
     * Takes the fixed entry [2][7] from both themeColors and themeAccents, so the colour and its
     * accent come from the same slot.
     */
    public void applyDefaultTheme() {
        LockerUtils.applyThemeColors(LockerApplication.getInstance(),
                AppConstants.themeColors[2][7],
                AppConstants.themeAccents[2][7]);
    }

    /**
     * Make sure a cached background is present
     */
    public void setupWallpaper()
    {

        // The decoding and blurring below run on the thread of bitmapHandler's looper, not inside
        // onCreate. They read preferences, so it must be set before this is called.
        LockerApplication.bitmapHandler.post(new Runnable() {
            @Override
            public void run() {
                // The default is installed when the background index is 0 and
                // DEFAULT_WALLPAPER_PREF is not yet the asset URI. On a first start the pref is
                // empty, so the asset is loaded, cached and recorded. On later starts the pref
                // matches, so the saved background file is decoded at screen size instead.
                if(preferences.getInt("CURRENT_BACKGROUND_INDEX", 0) == 0 && !preferences.getString("DEFAULT_WALLPAPER_PREF", "").equals("file:///android_asset/wallpaper/default_wallpaper_1.png")) {
                    loadDefaultWallpaper();
                    // Recording the URI is what sends later launches to the else branch.
                    preferences.putString("DEFAULT_WALLPAPER_PREF", "file:///android_asset/wallpaper/default_wallpaper_1.png");
                    LockerUtils.sendWallpaperTypeFirst(SplashActivity.this);
                    LockerUtils.sendWallpaperTypeThird(SplashActivity.this);
                } else {
                    Bitmap bitmap = ImageLoader.decodeBitmap(null, LockerUtils.getBackgroundPath(LockerApplication.getInstance()), ScreenInfo.getInstance().screenWidth, ScreenInfo.getInstance().screenHeight);
                    LockerUtils.applyBlurAndCache(SplashActivity.this, bitmap);
                    // Recycled only after applyBlurAndCache has used it. A null result from
                    // decodeBitmap is still passed on but is not recycled.
                    if (bitmap != null) bitmap.recycle();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing message 0 stops a pending navigation from starting MainActivity after the
        // splash is gone; the static handler is then dropped.
        if (delayHandler != null) {
            delayHandler.removeMessages(0);
        }
        delayHandler = null;
        super.onDestroy();
    }

    private void navigateToMain() {
        // onCreate sets delayHandler before calling this. Without a handler, the runOnUiThread
        // path opens MainActivity at once with the same intent.
        if(null != delayHandler)
            delayHandler.sendEmptyMessageDelayed(0, splashDelay);
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("EXTRA_NOTIFICATION", notificationType);
                    if (notificationType == 7) {
                        mainIntent.putExtra("EXTRA_NEED_UPDATE", true);
                    }
                    startActivity(mainIntent);
                    finish();
                }
            });
        }
    }

    /**
     * Load and cache the default wallpaper
     */
    private void loadDefaultWallpaper() {
        InputStream input;
        Bitmap bitmap = null;
        try {
            // strip the "file:///android_asset/" prefix to get the asset path
            input = getAssets().open("file:///android_asset/wallpaper/default_wallpaper_1.png".substring(22));
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e1) {
        }

        // bitmap stays null when the asset cannot be opened; then nothing is saved, blurred or
        // recycled.
        if(null != bitmap) {
            // Writes the asset to the same background path that setupWallpaper's else branch
            // decodes on later starts.
            LockerUtils.saveBitmapBuffered(LockerUtils.getBackgroundPath(LockerApplication.getInstance()), bitmap);
            LockerUtils.applyBlurAndCache(SplashActivity.this, bitmap);
        }
        if (bitmap != null) bitmap.recycle();
    }
}
