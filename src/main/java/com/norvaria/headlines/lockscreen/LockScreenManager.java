/*
 * Runs a lock screen drawn as an overlay window, with a singleton Handler at its centre. It
 * observes screen, call, battery and package changes and adds or removes the lock screen view
 * through the WindowManager. Broadcast receivers, created by registerReceivers, feed it app
 * messages, music state, clean actions and lock-screen commands; these become headline items on
 * the lock screen and entries in the notification overlay. Delayed Handler messages add update,
 * setup and missed-call items about two seconds after the view is shown. A 500 ms polling runnable
 * hides the lock screen while an allowed app is in the foreground and shows it again when that app
 * leaves. The fields locked and lockScreen, and the overlay flags browserShown, searchShown,
 * shuffleShown and weatherShown, are shared state that every path reads, so every show and hide
 * must keep them paired.
 */
package com.norvaria.headlines.lockscreen;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.talvivia.android.browserlibrary.BrowserLauncher;
import com.talvivia.android.browserlibrary.view.BrowserViewHelper;
import com.talvivia.android.weatherviewlibrary.WeatherOverlay;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.DismissActivity;
import com.norvaria.headlines.activity.NewsActivity;
import com.norvaria.headlines.activity.plugin.applauncher.data.AppLaunchEntry;
import com.norvaria.headlines.activity.plugin.applauncher.data.AppLauncherDb;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleInfo;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.cache.ImageCache;
import com.norvaria.headlines.news.NewsUrls;
import com.norvaria.headlines.news.bean.Items_datum;
import com.norvaria.headlines.news.bean.NewsContent;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.BatteryPrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.search.SearchLayout;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.ConfigUpdater;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.MemoryUtils;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.DeviceCompat;
import com.norvaria.headlines.utils.RecentMessageQueries;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.WindowAdManager;
import com.norvaria.headlines.utils.ads.LockScreenAd;
import com.norvaria.headlines.utils.ads.BaseAdManager.AdListener;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.utils.helper.CalculatorLauncher;
import com.norvaria.headlines.utils.helper.CameraLauncher;
import com.norvaria.headlines.utils.helper.KeyguardHelper;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import com.norvaria.headlines.ztui.lockscreen.ShuffleWallpaperLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * The main lockscreen manager that handles all the basic state changes. this
 * class can be seen as the main entrance of the lockscreen.
 */
@SuppressLint("InlinedApi")
public class LockScreenManager extends Handler implements AdListener, Observer {

    /**
     * lock screen view object.
     */
    private LockScreen lockScreen;
    /**
     * layout params to be passed into the window manager.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * the lock screen manager single instance.
     */
    private static LockScreenManager instance;

    /**
     * android system package manager, used to load application labels and icons.
     */
    private PackageManager packageManager;
    /**
     * be used to inflate layouts.
     */
    private LayoutInflater inflater;

    /**
     * general locker preferences.
     */
    private BasePrefs preferences;
    /**
     * the application settings helper to extract settings.
     */
    private AppPrefs settingsHelper;

    /**
     * stores the unlock style and unlock mode settings.
     */
    private PrefDao settingsStore;
    /**
     * package the update notice points to.
     */
    private String updateLink;
    /**
     * update notice interval that is passed to the update check.
     */
    private int updateNoticeInterval;

    private BatteryPrefs batteryPrefs;

    private ScreenInfo screenInfo;
    /**
     * tells whether the pattern and circle unlock styles can be used.
     */
    private ConfigStore passwordHelper;

    private UnlockSettings unlockSettings;
    /**
     * used to play unlock sound.
     */
    private SoundPool soundPool;
    /**
     * used to record unlock sound resource id.
     */
    private int unlockSoundId;
    /**
     * used to handle stats events.
     */
    private StatsManager eventCounter;
    /**
     * the time the update notice was last shown.
     */
    private long updateNoticeTime;
    /**
     * handles the clean and memory usage actions.
     */
    private CleanReceiver cleanReceiver;
    /**
     * loads the charge ads shown on the lock screen.
     */
    public static LockScreenAd lockScreenAd;
    /**
     * screen on status.
     */
    private boolean screenOn;
    /**
     * the application launcher entries.
     */
    public static ArrayList<AppLaunchEntry> appItems = new ArrayList<AppLaunchEntry>();
    /**
     * whether the lock screen is currently added to the window.
     */
    private boolean locked;

    /**
     * Read from settings on every showLockScreen and forced back to 0 when the chosen style has no
     * stored secret. The slide and picture styles fall back when no pattern is saved, and the
     * circle style falls back when no password is saved.
     */
    private int unlockStyle;

    /**
     * Read on every showLockScreen. A common password style, or an unexpired password delay, lets
     * tryUnlock, the camera action and the calculator action open their target directly instead of
     * asking the lock screen view to unlock.
     */
    private int passwordStyle;

    private int mainScreenStyle;
    /**
     * what mode the lock screen is currently on.
     */
    private int unlockMode;
    /**
     * indicates whether we need to reset the wallpaper.
     */
    private boolean wallpaperReset = true;

    /**
     * Set by CHANGE_WALLPAPER types 1000000 and 1000001 while unlocked and cleared by type
     * 1000002. As a result the blurred wallpaper is rebuilt at most once after each release of the
     * cached wallpaper bitmaps.
     */
    private boolean wallpaperRefresh = true;
    /**
     * whether the device has a navigation bar.
     */
    private boolean hasNavigationBar = false;
    /**
     * whether we are currently on the phone.
     */
    private boolean inCall;
    /**
     * debug tag identifier.
     */
    private static final String TAG = "LockScreenManager";
    /**
     * the lock screen was hidden because of a phone call and must be shown again.
     */
    private boolean callPending;
    /**
     * music metadata receiver.
     */
    private MusicReceiver musicReceiver;
    /**
     * the last battery status reported by the battery helper.
     */
    private int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * current track artist and title.
     */
    private String artistName, trackTitle;
    /**
     * incoming message listener.
     */
    private MessageReceiver messageReceiver;
    /**
     * whether there is a music playing.
     */
    private boolean musicPlaying;
    /**
     * the context the manager was created with.
     */
    private Context context;
    /**
     * get the foreground activity.
     */
    private ActivityManager activityManager;
    /**
     * the window manager that holds the lock screen window.
     */
    private WindowManager windowManager;
    /**
     * single instance lock object.
     */
    private static final Object instanceLock = new Object();
    /**
     * message that destroys the current ad.
     */
    private static final int DESTROY_LOCKSCREEN_AD = 1000004;
    /**
     * action that is posted when the update message needs to be displayed.
     */
    private static final int DISPLAY_UPDATE_MESSAGE = 1000001;
    /**
     * action that is posted to display the latest missed call.
     */
    private static final int DISPLAY_MISSED_CALLS = 1000000;

    /**
     * action that is posted to display the set up messages.
     */
    private static final int DISPLAY_SET_MESSAGE = 1000002;
    /**
     * loads and removes the application launcher entries.
     */
    private AppLauncherDb appLauncherStore;

    /**
     * action that is posted to display the notification permission message.
     */
    private static final int DISPLAY_SET_NOTIFICATION = 1000005;

    /**
     * stores notifications from all incoming notification events.
     */
    private NotificationCacheManager notificationStore;
    /**
     * keeps the messages shown to the user.
     */
    private NotificationOverlay notificationCenter;
    /**
     * listens to the lock screen actions.
     */
    private ActionReceiver actionReceiver;
    /**
     * whether the last message came from the phone application.
     */
    private boolean phoneNotice = false;
    /**
     * the news browser view.
     */
    private FrameLayout browserView;

    /**
     * Guards showNewsBrowser against adding a second browser window. It is set only when the
     * browser view is added and cleared only in hideNewsBrowser.
     */
    private boolean browserShown;

    /**
     * Cleared when a charge ad broadcast is sent in the multi_show_ads mode. It is set again by
     * any battery status other than charging, so that mode sends at most one ad request per
     * charging session.
     */
    private boolean chargeAdAllowed = true;
    /**
     * the news item object that is currently being loaded.
     */
    private Items_datum newsItem;
    /**
     * provides searchable search layout box for user interaction.
     */
    private SearchLayout searchLayout;
    /**
     * wallpaper shuffle layout.
     */
    private ShuffleWallpaperLayout shuffleLayout;

    /**
     * True only while shuffleLayout is attached inside the lock screen view. It is cleared only by
     * hideShuffleWallpaper.
     */
    private boolean shuffleShown;

    /**
     * True from the moment the search layout is added until removeSearch. hideSearchInput hides
     * the input but leaves this flag set.
     */
    private boolean searchShown;

    /**
     * The weather window, added straight to the WindowManager with overlay params. It is separate
     * from the lock screen window and is removed only by hideWeatherOverlay.
     */
    private WeatherOverlay weatherOverlay;

    /**
     * Opens and closes the calculator helper that is used while the calculator runs on top of a
     * hidden lock screen.
     */
    private CalculatorLauncher calculatorLauncher;

    /**
     * Keeps showWeatherOverlay from adding a second weather window. It is cleared together with
     * weatherOverlay.
     */
    private boolean weatherShown;

    /**
     * Its getMode value, the current audio mode (normal, ringtone, in call or in communication),
     * decides whether ad mode is activated or the lock screen is shown.
     */
    private AudioManager audioManager;

    /**
     * Shared ad-mode state. While it is active, screen-off does not show the lock screen, and
     * screen-on removes the lock screen at once.
     */
    private AdModeHandler adModeHandler;
    /**
     * wakes the screen when a message arrives.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * returns a lockScreenManager instance object.
     */
    public static LockScreenManager getInstance(Context context) {
        /**
         * make this function thread safe.
         */
        synchronized (instanceLock) {
            // Lazy creation under instanceLock, so the context passed on the first call is kept
            // for the life of the process and later contexts are ignored. The implicit no-argument
            // Handler constructor binds the object to the Looper of the thread making that first
            // call, so every posted runnable and message runs on that thread.
            if (instance == null) {
                instance = new LockScreenManager(context);
            }
            /**
             * finally returns an instance object of lock screen manager.
             */
            return instance;
        }
    }

    /**
     * load a lock screen by its layout id and add it.
     */
    @SuppressLint("RtlHardcoded")
    public boolean inflateLockScreen(int layoutId) {
        /**
         * create a lock screen view object according to a certain layout.
         */
        LockScreen lockScreen = (LockScreen) inflater.inflate(layoutId, null);
        /**
         * make sure the lock screen is not null.
         */
        if (lockScreen != null) {
            /**
             * assign the lockScreen object to a lockscreen instance.
             */
            this.lockScreen = lockScreen;
            /**
             * make sure the window params contain what is necessary to display
             * the lock screen.
             */
            setupWindowParams(lockScreen);
            // Returning true tells showLockScreen that lockScreen and layoutParams are both ready,
            // so the view can be added to the window right away.
            return true;
        } else {
            /**
             * make sure the lockScreen instance does not contain anything.
             */
            this.lockScreen = null;
            // On a null inflate, showLockScreen adds nothing to the window and locked stays false.
            return false;
        }
    }

    /**
     * creates the needed window params for the lock screen window.
     */
    private void setupWindowParams(View lockScreen) {
        // A new LayoutParams is built on every call. This lets refreshLockScreen pick up a changed
        // HIDE_STATUS_BAR setting after the weather, browser or clean windows close.
        layoutParams = new LayoutParams();
        // The lock screen window is held in portrait whatever the device orientation.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // if hide status bar
        if (settingsHelper.getBoolean("HIDE_STATUS_BAR", false)) {
            // windows of the system types are refused to apps from Android O; the overlay type takes their place
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR;
            /**
             * check that the android version is at least KitKat.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                /**
                 * implement a fully immersive experience.
                 */
                layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                // Before KitKat there are no immersive system UI flags, so full-screen window
                // flags are set in this branch instead.
                layoutParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }
        } else {
            // Without status bar hiding, the same Android O rule picks the overlay type; older
            // versions use the alert window type here instead of the error type.
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT;
            /**
             * check if the device is KitKat and has a navigation bar.
             */
            if (hasNavigationBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // In this branch the immersive flags go onto the view through
                // setSystemUiVisibility rather than into layoutParams.
                applyImmersiveFlags(lockScreen);
            } else {
                layoutParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // Above API 18, that is from KitKat on, dim-behind is added on top of the
                // full-screen flags.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    layoutParams.flags = layoutParams.flags | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_DIM_BEHIND;
                }
            }
        }
        // the final flags replace the ones set above
        layoutParams.flags = LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // A 32-bit format with alpha lets translucent parts of the lock screen show what lies
        // beneath.
        layoutParams.format = PixelFormat.RGBA_8888;
        /**
         * make sure we can make use of the entire screen dimensions.
         */
        layoutParams.width = LayoutParams.MATCH_PARENT;
        // With the TOP|LEFT gravity set above, MATCH_PARENT in both directions makes the window
        // cover the whole screen from the top-left corner.
        layoutParams.height = LayoutParams.MATCH_PARENT;
        // The animation style the window manager plays when this window is added and removed.
        layoutParams.windowAnimations = R.style.Theme_LockScreen_Anim;
    }

    /**
     * Sets layout-stable, hide-navigation and full-screen flags on the view itself. It is called
     * only from the KitKat-and-navigation-bar branch of setupWindowParams, so on that path the
     * sticky immersive flag is the one added.
     */
    private void applyImmersiveFlags(View lockScreen) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            // The low-profile flag only dims the system bars; it is the pre-KitKat substitute for
            // sticky immersive.
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // A null view is tolerated, and the flags are then simply not applied.
        if (lockScreen != null) {
            /**
             * apply the custom system ui flags to the lock screen window.
             */
            lockScreen.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * removes the launcher entries whose packages are no longer available.
     */
    public void cleanAppItems() {

        /**
         * load and check the entries in a background thread.
         */
        new Thread(new Runnable() {
            // Runs on a fresh thread, so the constructor returns without waiting for the database
            // load and the package lookups.
            @Override
            public void run() {
                // Fills the shared static appItems list from the launcher store before it is
                // filtered.
                appLauncherStore.loadApps(appItems);
                // The list is walked from the end so that remove(i) never shifts an entry that has
                // not been visited yet. With three entries, removing index 2 still leaves indices
                // 1 and 0 valid.
                for (int i = appItems.size() - 1; i >= 0; i--) {
                    AppLaunchEntry appItem = appItems.get(i);
                    // An entry is dropped when its package is no longer available or is one of
                    // LockerUtils.launcherPackages. removeUninstalledApps applies only the first
                    // of these tests.
                    if (!LockerUtils.isPackageAvailable(context, appItem.packageName) || LockerUtils.launcherPackages.contains(appItem.packageName)) {
                        // Removing from the list and from the store together keeps the next
                        // loadApps from bringing the entry back.
                        appItems.remove(i);
                        /**
                         * remove the entry from the store too.
                         */
                        appLauncherStore.removeApp(appItem.packageName);
                    }
                }

            }

        }).start();
    }

    /**
     * initializes the helpers and registers the state observers.
     */
    private LockScreenManager(Context context) {
        // The stored context is used by every receiver, query, sound and window call for the life
        // of the singleton.
        this.context = context;
        packageManager = context.getPackageManager();
        inflater = LayoutInflater.from(context);
        eventCounter = StatsManager.getInstance(context);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationCenter = NotificationOverlay.getInstance(context);
        settingsStore = PrefDao.getInstance(context);
        // preferences is built again on each showLockScreen, so the update and delay settings are
        // read through a new BasePrefs object every time the lock screen appears.
        preferences = new BasePrefs(LockerApplication.getInstance());
        settingsHelper = new AppPrefs(context);
        batteryPrefs = BatteryPrefs.getInstance(context);
        /**
         * save the current screen dimensions.
         */
        LockerUtils.saveScreenMetrics(context);
        // Fills LockerUtils.launcherPackages. cleanAppItems, started below, and both message
        // receivers read it, so it must be loaded first.
        LockerUtils.loadLauncherPackages(context);
        screenInfo = ScreenInfo.getInstance();
        passwordHelper = new ConfigStore(context);
        unlockSettings = UnlockSettings.getInstance(context);
        // One stream on the ring audio stream. The sound id loaded next is what playUnlockSound
        // plays for unlock ring type "1".
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        /**
         * load the unlock sound.
         */
        unlockSoundId = soundPool.load(context, R.raw.unlocker, 1);
        // The ad object is a process-wide singleton kept in a public static field. setListener
        // then routes its load, click and error callbacks to this manager.
        lockScreenAd = LockScreenAd.getInstance(LockerApplication.getInstance());
        lockScreenAd.setListener(this);
        appLauncherStore = AppLauncherDb.getInstance(LockerApplication.getInstance());
        notificationStore = NotificationCacheManager.getInstance(LockerApplication.getInstance());
        // Started only after appLauncherStore and the launcher packages are set, because its
        // thread reads both.
        cleanAppItems();
        /**
         * observe the screen, phone, battery and package states.
         */
        ScreenStateHelper.getInstance(context).addObserver(this);
        PhoneStateHelper.getInstance(context).addObserver(this);
        BatteryHelper.getInstance(context).addObserver(this);
        PackageMonitor.getInstance(context).addObserver(this);
        // setupWindowParams reads this on the first showLockScreen, so it has to be known before
        // the lock screen is first inflated.
        hasNavigationBar = LockerUtils.hasNavigationBar(context);
        // adModeHandler must exist before the first screen event, because update reads it on every
        // screen change.
        adModeHandler = AdModeHandler.getInstance(context);
        calculatorLauncher = CalculatorLauncher.getInstance();
    }

    /**
     * handles the messages posted to this manager.
     */
    @Override
    public void handleMessage(Message msg) {
        // Messages are sent by this class with delays of 0 to 2000 ms. Each case re-checks
        // lockScreen because the lock screen may have been hidden while the message waited.
        super.handleMessage(msg);
        /**
         * checks which message was sent.
         */
        switch (msg.what) {
            // Sent from hideLockScreen, onAdError and the LOCKSCREEN_AD broadcast with type
            // 1000000, so ad destruction always happens on the handler's thread.
            case DESTROY_LOCKSCREEN_AD:
                /**
                 * destroy the current ad.
                 */
                lockScreenAd.destroy();
                break;
            // Queued two seconds after the lock screen returns from a call. The call log query
            // runs on a new thread, and the result is posted back so that the view is only touched
            // on the handler's thread.
            case DISPLAY_MISSED_CALLS:
                /**
                 * query the latest missed call in a background thread.
                 */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result, meaning no missed call, is ignored in the posted
                        // runnable.
                        final HeadlineItem headlineItem = RecentMessageQueries.getLatestMissedCall(context);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (headlineItem != null) {
                                    try {
                                        // Checked after the query finishes because the lock screen
                                        // can be hidden while the query runs, for example by an
                                        // unlock during those seconds.
                                        if (lockScreen != null) {
                                            headlineItem.setIcon(context.getResources()
                                                    .getDrawable(R.drawable.android_phone));
                                            /*
                                             * add the missed call item to the lock screen.
                                             */
                                            lockScreen.addHeadline(headlineItem);
                                            // The missed call goes into the notification overlay
                                            // as well, so it survives after the lock screen is
                                            // hidden.
                                            notificationCenter.addNotification(headlineItem);
                                        }
                                    } catch (Exception e) {
                                        // A failure while loading the icon or adding the item is
                                        // only logged, and that missed call is not shown.
                                        Logger.debug(TAG, "" + e.getMessage());
                                    }
                                }
                            }

                        });
                    }
                }).start();
                break;
            // Queued two seconds after showLockScreen adds the view when
            // LockerUtils.shouldShowUpdate agrees. The stored notice time written below is what
            // the next shouldShowUpdate call receives.
            case DISPLAY_UPDATE_MESSAGE:
                if (lockScreen != null) {
                    /**
                     * add the update message to the main lock screen.
                     */
                    HeadlineItem headlineItem = new HeadlineItem();
                    headlineItem.setTimestamp(System.currentTimeMillis());
                    headlineItem.setTitle(context.getString(R.string.update_title));
                    headlineItem.setText(context.getString(R.string.move_update));
                    // A random id means repeated update notices never share an id with each other
                    // or with app messages.
                    headlineItem.setUniqueId(UUID.randomUUID().toString());
                    // The package name carried by this item is the update link read from
                    // preferences in showLockScreen.
                    headlineItem.setPackageName(updateLink);
                    headlineItem.setIcon(context.getResources().getDrawable(R.drawable.update_icon_big));
                    lockScreen.addHeadline(headlineItem);
                    notificationCenter.addNotification(headlineItem);
                    /**
                     * update the time that the update notice was shown.
                     */
                    preferences.putLong("UPDATE_LOCKER_NOTICE_TIME", System.currentTimeMillis());
                }
                break;
            // The two setup items go to the lock screen only, not to notificationCenter. Clearing
            // SET_UP_MESSAGE (default true) afterwards means they are added once, on the first
            // show where the key is still unset.
            case DISPLAY_SET_MESSAGE:
                if (lockScreen != null) {
                    /**
                     * add the first set up message to the main screen.
                     */
                    HeadlineItem headlineItem = new HeadlineItem();
                    headlineItem.setTimestamp(System.currentTimeMillis());
                    headlineItem.setTitle(context.getString(R.string.set_message_left_title));
                    headlineItem.setText(context.getString(R.string.set_message_left_context));
                    headlineItem.setUniqueId(UUID.randomUUID().toString());
                    // Both setup items point at the splash activity by class name, so the same
                    // target is used whichever of the two is chosen.
                    headlineItem.setPackageName("com.norvaria.headlines.activity.SplashActivity");
                    headlineItem.setIcon(context.getResources().getDrawable(R.drawable.set_message_left_icon));
                    lockScreen.addHeadline(headlineItem);
                    /**
                     * add the second set up message to the main screen.
                     */
                    HeadlineItem headlineItemRight = new HeadlineItem();
                    headlineItemRight.setTimestamp(System.currentTimeMillis());
                    headlineItemRight.setTitle(context.getString(R.string.set_message_right_title));
                    headlineItemRight.setText(context.getString(R.string.set_message_right_context));
                    headlineItemRight.setUniqueId(UUID.randomUUID().toString());
                    headlineItemRight.setPackageName("com.norvaria.headlines.activity.SplashActivity");
                    headlineItemRight.setIcon(context.getResources().getDrawable(R.drawable.set_message_right_icon));
                    lockScreen.addHeadline(headlineItemRight);
                    // Cleared only when lockScreen existed, so a lock screen hidden during the two
                    // second delay lets the next show try again.
                    preferences.putBoolean("SET_UP_MESSAGE", false);
                }
                break;
            // Adds the permission prompt only while the notification listener permission is
            // missing.
            case DISPLAY_SET_NOTIFICATION:
                if (lockScreen != null) {
                    if (!LockerUtils.hasListenerPermission(context)) {
                        /**
                         * add a notification permission message.
                         */
                        HeadlineItem headlineItemNotification = new HeadlineItem();
                        headlineItemNotification.setTimestamp(System.currentTimeMillis());
                        headlineItemNotification.setTitle(context.getString(R.string.set_message_title));
                        headlineItemNotification.setText(context.getString(R.string.set_message_context));
                        headlineItemNotification.setUniqueId(UUID.randomUUID().toString());
                        headlineItemNotification.setPackageName("set.message");
                        headlineItemNotification.setIcon(context.getResources()
                                .getDrawable(R.drawable.set_message_icon));
                        // Message type 2 marks the permission prompt among the headline types used
                        // here: 1 for ads, 3 for weather, 4 for memory clean, 5 for wallpaper, 6
                        // for style and 7 for news.
                        headlineItemNotification.setMessageType(2);
                        lockScreen.addHeadline(headlineItemNotification);
                        notificationCenter.addNotification(headlineItemNotification);
                    }
                    // Cleared even when the permission is already granted, so the check runs once
                    // per install as long as a lock screen existed at that moment.
                    preferences.putBoolean("SET_UP_NOTIFYCATION", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * watches for screen, phone, battery and package changes.
     *
     * @param o   observable object
     * @param arg arguments for the changes.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The observable is told apart by its class, and arg is cast to the type each helper
        // passes: Boolean for screen and call state, BatteryStatus for the battery.
        if (o instanceof ScreenStateHelper) {
            /**
             * the current screen on state.
             */
            screenOn = (Boolean) arg;
            /**
             * show the lock screen when the screen turns off, unless the user is
             * on the phone.
             */
            if (!screenOn && !inCall && !adModeHandler.isActive()) {
                // Showing at screen-off means the lock screen is already in place the next time
                // the screen turns on.
                showLockScreen();
            }

            /**
             * remember to show the lock screen again after the call.
             */
            if (inCall && locked) {
                // Screen changes during a call only set callPending. The phone branch then shows
                // the lock screen again once the call ends.
                callPending = true;
            }

            // For screen-on, the locked and unlocked cases differ. When locked, the lock screen
            // may be removed at once or 100 ms later; when unlocked, ad mode or the lock screen is
            // decided after 100 ms.
            if (screenOn) {
                if (locked) {
                    // When KeyguardHelper wants the keyguard released for the current foreground
                    // package, the overlay is removed first and the keyguard is then released.
                    if (KeyguardHelper.shouldReleaseKeyguard(LockerUtils.getForegroundPackage(context))) {
                        hideLockScreen();
                        KeyguardHelper.releaseKeyguard(context);
                    } else {
                        // With ad mode already active the lock screen goes away immediately.
                        // Otherwise the decision waits 100 ms so that the audio mode has settled.
                        if (adModeHandler.isActive()) {
                            hideLockScreen();
                        } else {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // AudioManager.getMode returns the audio mode, not the ringer
                                    // mode; AdModeHandler.isNormalMode tests that value.
                                    int ringerMode = audioManager.getMode();
                                    if (AdModeHandler.isNormalMode(ringerMode)) {
                                        hideLockScreen();
                                        adModeHandler.activate();
                                    }
                                }
                            }, 100);
                        }
                    }

                    /**
                     * the lockscreen was awakened.
                     */
                    if (lockScreen != null) {
                        // After the immediate hides above, lockScreen is already null and this is
                        // skipped. With the 100 ms delayed path it still runs before the hide.
                        lockScreen.onScreenOn();
                    }
                } else {
                    // Unlocked screen-on: after 100 ms, a normal audio mode turns ad mode on.
                    // Otherwise the lock screen is shown, unless a call or ad mode is active.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int ringerMode = audioManager.getMode();
                            if (AdModeHandler.isNormalMode(ringerMode)) {
                                adModeHandler.activate();
                            } else if (!inCall && !adModeHandler.isActive()) {
                                showLockScreen();
                            }
                        }
                    }, 100);
                }
            } else {
                // Only a shown lock screen receives onScreenOff and can send the charge ad
                // request.
                if (locked) {
                    if (lockScreen != null) {
                        lockScreen.onScreenOff();
                    }

                    /**
                     * check if the battery charge ad is enabled.
                     */
                    if (preferences.getBoolean("show_charge_ad", false)) {
                        /**
                         * check if the battery is charging.
                         */
                        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                            // With multi_show_ads, chargeAdAllowed limits the request to one per
                            // charging session. Without it, NetworkUtils.isTimeElapsed on the
                            // stored BATTERY_ADS_TIME limits it, and the new time is stored before
                            // the broadcast goes out.
                            if (preferences.getBoolean("multi_show_ads", false)) {
                                /**
                                 * request the ad only once per charge.
                                 */
                                if (chargeAdAllowed) {
                                    chargeAdAllowed = false;
                                    // Handled by ActionReceiver's LOCKSCREEN_AD branch, where type
                                    // 1000001 destroys the current ad and loads a new one.
                                    Intent adIntent = new Intent("com.norvaria.headlines.action.LOCKSCREEN_AD");
                                    adIntent.putExtra("CHANGE_WALLPAPER_TYPE", 1000001);
                                    context.sendBroadcast(adIntent);
                                }
                            } else {
                                if (NetworkUtils.isTimeElapsed(preferences.getLong("BATTERY_ADS_TIME", 0L))) {
                                    preferences.putLong("BATTERY_ADS_TIME", System.currentTimeMillis());
                                    Intent adIntent = new Intent("com.norvaria.headlines.action.LOCKSCREEN_AD");
                                    adIntent.putExtra("CHANGE_WALLPAPER_TYPE", 1000001);
                                    context.sendBroadcast(adIntent);
                                }
                            }
                        }
                    }
                }
                // On every screen-off, whether locked or not, the audio mode read 100 ms later is
                // handed to adModeHandler.updateMode.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int ringerMode = audioManager.getMode();
                        adModeHandler.updateMode(ringerMode);
                    }

                }, 100);
            }
        } else if (o instanceof PhoneStateHelper) {
            // A local of the same name shadows the field. this.inCall below is the field that the
            // screen branch reads.
            boolean inCall = (Boolean) arg;
            /**
             * if the user is on the phone right now.
             */
            if (inCall) {
                this.inCall = true;
                // Only a shown lock screen is hidden here. callPending records that it must come
                // back when the call ends.
                if (locked) {
                    callPending = true;
                    /**
                     * hide the lock screen during the call.
                     */
                    hideLockScreen();
                }
            } else {
                this.inCall = false;
                /**
                 * the lock screen was hidden by the call.
                 */
                if (callPending) {
                    // Shown again whenever callPending was set, whether by this branch or by a
                    // screen change during the call.
                    showLockScreen();
                    /**
                     * show the last missed call if preview is enabled.
                     */
                    if (!phoneNotice && settingsHelper.getBoolean("NOTIFICATION_PREVIEW", false)) {
                        // The two second delay lets the call log be written before the query runs.
                        sendEmptyMessageDelayed(DISPLAY_MISSED_CALLS, 2000);
                    }
                    // Cleared after use, so a later call that starts while unlocked does not
                    // re-show the lock screen.
                    callPending = false;
                }

            }
        } else if (o instanceof BatteryHelper) {
            BatteryHelper.BatteryStatus status = (BatteryHelper.BatteryStatus) arg;
            // Kept for the screen-off charge ad check, which only acts while the status is
            // charging.
            batteryStatus = status.status;
            // Any status other than charging, for example full or discharging, allows one more
            // charge ad in the multi_show_ads mode.
            if (status.status != BatteryManager.BATTERY_STATUS_CHARGING) {
                /**
                 * allow charge ad indicator.
                 */
                chargeAdAllowed = true;
            }
            // Only a shown lock screen receives the battery update; the view reads the new status
            // passed to it.
            if (locked && status != null) {
                lockScreen.updateBattery(status);
            }
        } else if (o instanceof PackageMonitor) {
            /**
             * remove any uninstalled packages.
             */
            removeUninstalledApps();
        }
    }

    /**
     * shows the lock screen if it is enabled and not already showing.
     */
    public void showLockScreen() {
        // MIUI never gets the overlay. On the MIUI-backup and Coolpad checks it is shown only when
        // DeviceCompat.isPermissionEnabled reports true, and other devices pass straight through.
        if (!DeviceCompat.isMiui(context) && (!DeviceCompat.isMiuiBackup() || DeviceCompat.isPermissionEnabled(context)) && (!DeviceCompat.isCoolpad() || DeviceCompat
                .isPermissionEnabled(context))) {
            /**
             * make sure the locker is enabled.
             */
            if (settingsStore.getBoolean("ACTIVE_LOCKER_START")) {
                /**
                 * stop watching the foreground activity.
                 */
                allowedPackages.clear();
                // Stopping the foreground watch first keeps the polling runnable from hiding the
                // lock screen that is about to appear.
                pollingStarted = false;
                activityOpen = false;
                removeCallbacks(topActivityChecker);
                preferences = new BasePrefs(LockerApplication.getInstance());
                // Update link and timing are read on every show. The defaults are link
                // com.norvaria.headlines, interval 12 and time 0.
                updateLink = preferences.getString("update_link", "com.norvaria.headlines");
                updateNoticeInterval = preferences.getInt("update_notice", 12);
                updateNoticeTime = preferences.getLong("UPDATE_LOCKER_NOTICE_TIME", 0L);
                unlockStyle = settingsStore.getInt("UNLOCK_STYLE");
                mainScreenStyle = settingsStore.getInt("MAIN_SCREEN_STYLE");
                passwordStyle = settingsStore.getInt("UNLOCK_PASSWORD_STYLE");
                // unlockMode indexes AppConstants.lockLayouts when the view is inflated, so it
                // must be a valid index into that array.
                unlockMode = settingsStore.getInt("UNLOCK_MODE");
                /*
                 * fall back to the default style when the chosen one can not be used.
                 */
                if (UnlockStyleUtils.isSlideStyle(unlockStyle) || UnlockStyleUtils.isPictureStyle(unlockStyle)) {
                    // The two fallbacks are checked one after the other. A circle style with no
                    // stored password, for example, becomes style 0, which later shows are checked
                    // against again.
                    if (!passwordHelper.hasPattern()) {
                        unlockStyle = 0;
                    }
                }

                if (UnlockStyleUtils.isCircleStyle(unlockStyle)) {
                    if (!passwordHelper.hasPassword()) {
                        unlockStyle = 0;
                    }
                }

                // When already locked, no second view is added; DismissActivity is restarted only
                // while the screen is off.
                if (!locked) {
                    /**
                     * record the unlock time only when a password delay is set
                     * and the password style is not used.
                     */
                    if (preferences.getLong("DELAY_PASSWORD_TIME ", 0L) == 0L) {
                        // The key includes a trailing space, and tryUnlock and the camera and
                        // calculator branches read the same string. Storing 0 starts no delay
                        // window.
                        preferences.putLong("UNLOCK_TIME", 0L);
                    } else if (UnlockStyleUtils.isCommonStyle(passwordStyle)) {
                        preferences.putLong("UNLOCK_TIME", 0L);
                    } else {
                        // Storing the current time starts the window that
                        // NetworkUtils.isWithinDelay measures against DELAY_PASSWORD_TIME in
                        // tryUnlock.
                        preferences.putLong("UNLOCK_TIME", System.currentTimeMillis());
                    }
                    // Started before the view is inflated, with false for a fresh lock and the
                    // current screen state.
                    DismissActivity.start(context, false, screenOn);
                    // inflate the layout of the selected unlock mode.
                    boolean inflateSuccess = inflateLockScreen(AppConstants.lockLayouts[unlockMode]);
                    if (inflateSuccess) {
                        // Adding the same view twice makes the WindowManager throw. locked, set
                        // right after, keeps this path from running again until hideLockScreen
                        // clears it.
                        windowManager.addView(lockScreen, layoutParams);
                        locked = true;
                        // The update, setup and permission items are all delayed two seconds and
                        // land in handleMessage, which drops them if the lock screen is gone by
                        // then.
                        if (LockerUtils.shouldShowUpdate(context, preferences, updateLink, updateNoticeTime, updateNoticeInterval)) {
                            sendEmptyMessageDelayed(DISPLAY_UPDATE_MESSAGE,
                                    2000);
                        }

                        if (preferences.getBoolean("SET_UP_MESSAGE", true)) {
                            sendEmptyMessageDelayed(DISPLAY_SET_MESSAGE, 2000);
                        }

                        if (preferences.getBoolean("SET_UP_NOTIFYCATION", true)) {
                            sendEmptyMessageDelayed(DISPLAY_SET_NOTIFICATION, 2000);
                        }
                    }
                } else {
                    if (!screenOn) {
                        DismissActivity.start(context, true, screenOn);
                    }
                }
            }
        }
    }

    /**
     * applies new window params to the lock screen window.
     */
    public void refreshLockScreen() {
        // Rebuilds the params and applies them with updateViewLayout. It is called after the
        // weather, browser and clean windows close, so the lock screen gets its full-screen flags
        // back.
        if (lockScreen != null) {
            setupWindowParams(lockScreen);
            windowManager.updateViewLayout(
                    lockScreen, layoutParams);

        }
    }

    /**
     * removes the lock screen view that is currently being shown to the user.
     */
    public void hideLockScreen() {
        /**
         * make sure the lockscreen is already initialized.
         */
        if (lockScreen != null) {
            /**
             * play the unlock sound of the lock screen.
             */
            playUnlockSound();
            // Sound and DismissActivity.hide come before the view is removed, and the search input
            // is hidden first so it does not stay open after the lock screen window is gone.
            DismissActivity.hide(context);
            /**
             * hide the search input.
             */
            hideSearchInput();
            // The notification overlay is hidden together with the lock screen;
            // refreshNotifications shows it again.
            notificationCenter.hide();
            /**
             * remove the lock screen view from the window.
             */
            windowManager.removeView(lockScreen);
            /**
             * reset the wallpaper if it was changed while locked.
             */
            if (!wallpaperReset) {
                // wallpaperReset is false only when a CHANGE_WALLPAPER broadcast arrived while
                // locked. The wallpaper work put off at that time is done here, after the view has
                // left the window.
                wallpaperReset = true;
                if (lockScreen != null) {
                    lockScreen.resetWallpaper();
                }
                // The cached wallpaper bitmaps are released before the blur is rebuilt with
                // applyBlurAndCache.
                LockerUtils.releaseWallpaperBitmaps(context);
                LockerUtils.applyBlurAndCache(context, null);
            }
            /**
             * removes all the items that seem to be uninstalled recently.
             */
            if (!settingsHelper.getBoolean("MANU_INIT_APPS", false)) {
                // The MANU_INIT_APPS setting (default false) turns the cleanup of uninstalled
                // launcher entries off when true.
                removeUninstalledApps();
            }
            /**
             * destroy the current ad.
             */
            sendEmptyMessage(DESTROY_LOCKSCREEN_AD);
            /**
             * make sure the set ad refresh is cancelled.
             */
            cancelAdRefresh();
            // lockScreen set to null and locked set to false together mark the unlocked state that
            // showLockScreen, the observers and the receivers test.
            lockScreen = null;
            locked = false;
            // A stats event is logged once for every hide of a shown lock screen.
            eventCounter.logEvent("\u6bcf\u5929\u89e3\u9501\u7684\u6b21\u6570");
            // Queued shuffle download records are dropped once the lock screen is gone.
            cancelShuffleRequests();
        }
    }

    /**
     * try unlocking the screen with the given package.
     */
    public void tryUnlock(String pkgName) {
        /**
         * without password style and delay, let the lock screen handle it;
         * otherwise unlock directly.
         */
        if (!UnlockStyleUtils.isCommonStyle(passwordStyle) && !NetworkUtils.isWithinDelay(preferences.getLong
                ("UNLOCK_TIME", 0L), preferences.getLong("DELAY_PASSWORD_TIME ", 0L))) {
            // On this path an absent lock screen means the request is dropped silently.
            if (lockScreen != null) {
                lockScreen.tryUnlock(pkgName);
            }
        } else {
            // Opens the package through LockerUtils.dispatchPackageAction and removes the lock
            // screen without any password check.
            unlockWithPackage(pkgName);
        }
    }

    public void resumeLockScreen() {
        if (lockScreen != null) {
            lockScreen.resumeView();
        }
    }

    /**
     * The animation is stopped before resetView, so the view is reset without a running animation.
     */
    public void resetLockScreen() {
        if (lockScreen != null) {
            stopLockScreenAnimation();
            lockScreen.resetView();
        }
    }

    /**
     * relays the message package name to the lock screen.
     */
    public void setMessagePackage(String messagePackage) {
        if (lockScreen != null) {
            lockScreen.setMsgPkgname(messagePackage);
        }
    }

    public void stopLockScreen() {
        if (lockScreen != null) {
            lockScreen.stopView();
        }
    }

    /**
     * shows a message on the active lockscreen, by the message id.
     */
    public void showMessageResource(int id) {
        if (lockScreen != null) {
            lockScreen.showMessage(id);
        }
    }

    public void setBackgroundBlur(boolean blur) {
        if (lockScreen != null) {
            lockScreen.setBackgroundBlurView(blur);
        }
    }

    /**
     * unregisters all broadcast receivers.
     */
    public void releaseReceivers() {
        // Each receiver is set to null after unregistering. A second releaseReceivers call then
        // skips it, and registerReceivers creates a fresh one.
        if (actionReceiver != null) {
            actionReceiver.unregister();
            actionReceiver = null;
        }
        if (musicReceiver != null) {
            musicReceiver.unregister();
            musicReceiver = null;
        }
        if (cleanReceiver != null) {
            cleanReceiver.unregister();
            cleanReceiver = null;
        }
        if (messageReceiver != null) {
            messageReceiver.unregister();
            messageReceiver = null;
        }
    }

    /**
     * creates and registers the broadcast receivers.
     */
    public void registerReceivers() {
        // The null checks make repeated registerReceivers calls register each receiver only once.
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver();
            actionReceiver.register();
        }
        if (musicReceiver == null) {
            musicReceiver = new MusicReceiver();
            musicReceiver.register();
        }
        if (cleanReceiver == null) {
            cleanReceiver = new CleanReceiver();
            cleanReceiver.register();
        }
        if (messageReceiver == null) {
            messageReceiver = new MessageReceiver();
            messageReceiver.register();
        }
    }

    public void refreshNotifications() {
        if (notificationCenter != null) {
            notificationCenter.show();
        }
    }

    public void showWeatherOverlay(Context context) {
        // weatherShown keeps a second window from being added while one is open.
        if (!weatherShown) {
            // WEATHER_UNIT 0 gives displayMode 1, 1 gives 2, and any other value also gives 1.
            int unit = preferences.getInt("WEATHER_UNIT", 0);
            int displayMode = 1;
            if (0 == unit) {
                displayMode = 1;
            } else {
                displayMode = 1 == unit ? 2 : 1;
            }
            WeatherOverlay.setAdConfig(0, 0, "YOUR_PLACEMENT_ID_1", "YOUR_PLACEMENT_ID_2");
            weatherOverlay = WeatherOverlay.create(context, displayMode);
            // A null overlay leaves weatherShown false, so a later call tries again.
            if (weatherOverlay != null) {
                weatherShown = true;
                // Added as its own window with LockerUtils overlay params, above the lock screen
                // window.
                windowManager.addView(weatherOverlay, LockerUtils.createOverlayLayoutParams());
                weatherOverlay.setOnWeatherViewClickListener(new WeatherOverlay.OnWeatherViewClickListener() {
                    @Override
                    public void onSettingClick() {
                        // The settings click closes the overlay and then goes through tryUnlock,
                        // so the password rules still decide whether the weather settings open
                        // directly.
                        hideWeatherOverlay();
                        tryUnlock("com.norvaria.headlines.activity.plugin.WeatherSettingActivity");
                    }

                    @Override
                    public void onClose() {
                        hideWeatherOverlay();
                    }
                });
            }
        }
    }

    private void hideWeatherOverlay() {
        if (null != weatherOverlay) {
            // The flag and the field are cleared together, and the lock screen params are applied
            // again once the overlay window is gone.
            weatherShown = false;
            windowManager.removeView(weatherOverlay);
            weatherOverlay = null;
            refreshLockScreen();
        }
    }

    /**
     * shows the given url inside a browser view.
     *
     * @param url    the url to show.
     * @param title the title page.
     */
    public synchronized void showNewsBrowser(final String url, final String title) {
        // synchronized together with the browserShown guard, so concurrent calls add only one
        // browser window.
        if (!browserShown) {
            BrowserLauncher.init(context);
            browserView = (FrameLayout) inflater.inflate(R.layout.layout_news_browser, null);
            browserView.setBackgroundColor(Color.WHITE);
            // attach is posted 10 ms later on this handler, so it runs after the view has been
            // added to the window below.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    /**
                     * load the page, the listener closes the browser.
                     */
                    BrowserViewHelper.attach(context, browserView, url, title, new BrowserCloseListener());
                }
            }, 10);
            if (browserView != null) {
                // The view uses a hardware layer while shown; hideNewsBrowser switches it back to
                // a software layer before detaching.
                browserView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                browserShown = true;
                // Focusable in touch mode, so the window can receive the back key handled next.
                browserView.setFocusableInTouchMode(true);
                browserView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Back is consumed: it closes the browser, and if the search layout is
                        // still attached, that layout becomes focusable again so back then reaches
                        // it.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            /**
                             * back press closes the browser.
                             */
                            if (browserShown) {
                                hideNewsBrowser();
                            }
                            if (searchShown && searchLayout != null) {
                                // bring search window into focus
                                searchLayout.setFocusableInTouchMode(true);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // A separate window above the lock screen, which stays added underneath.
                windowManager.addView(browserView, LockerUtils.createOverlayLayoutParams());
            }
        }
    }

    /**
     * hides the current visible news browser.
     */
    private void hideNewsBrowser() {
        if (browserView != null) {
            // Layer type, helper detach and window removal come in that order, before the fields
            // are cleared and the lock screen params are applied again.
            browserView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            BrowserViewHelper.detach(browserView);
            windowManager.removeView(browserView);
            browserView = null;
            browserShown = false;
            refreshLockScreen();
        }
    }

    /**
     * display the shuffle wallpaper layout
     */
    private void showShuffleWallpaper(int loadImageBottom) {
        // The shuffle layout is added inside the lock screen view, not as a window, and
        // shuffleShown keeps it from being added twice.
        if (!shuffleShown) {
            shuffleLayout = (ShuffleWallpaperLayout) inflater.inflate(R.layout.layout_shuffle_wallpaper, null);
            // With no lock screen the inflated layout is thrown away and shuffleShown stays false.
            if (shuffleLayout != null && lockScreen != null) {
                shuffleShown = true;
                // loadImageBottom comes from the EXTRA_ACTION_SHUFFLE_IMAGE_TOP extra of the
                // SHUFFLE_WALLPAPER broadcast.
                shuffleLayout.setLoadImageBottom(loadImageBottom);
                shuffleLayout.setLockScreen(lockScreen);
                lockScreen.addView(shuffleLayout);
            }
        }
    }

    /**
     * hide the shuffle wallpaper layout.
     */
    private void hideShuffleWallpaper() {
        // With no lock screen nothing is removed, and shuffleShown keeps its value.
        if (shuffleLayout != null && lockScreen != null) {
            lockScreen.removeView(shuffleLayout);
            shuffleLayout = null;
            shuffleShown = false;
        }
    }

    /**
     * shows a search view to search the web.
     */
    public synchronized void showSearch(String hint) {
        // synchronized, and guarded by searchShown, so only one search layout exists at a time.
        if (!searchShown) {
            searchLayout = (SearchLayout) inflater.inflate(R.layout.layout_search_screen, null);
            if (searchLayout != null && lockScreen != null) {
                searchShown = true;
                // The layout starts fully transparent and gets its title before it is attached.
                // showSearch is called only after the view is in the lock screen.
                searchLayout.setAlpha(0);
                searchLayout.setTitle(hint);
                searchLayout.setFocusableInTouchMode(true);
                searchLayout.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Back only hides the input. The layout stays in the lock screen until
                            // removeSearch runs.
                            if (searchShown) {
                                hideSearchInput();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                lockScreen.addView(searchLayout);
                searchLayout.showSearch();
            }
        }
    }

    /**
     * hides the search layout input window prompt
     */
    public void hideSearchInput() {
        // Hides the input but keeps the layout and searchShown. hideLockScreen calls this before
        // removing the window.
        if (searchLayout != null) {
            searchLayout.hideSearch();
        }
    }

    /**
     * remove the search layout.
     */
    public void removeSearch() {
        // Tells the lock screen to hide its search view and stops its animation before the layout
        // is detached and the flag cleared.
        if (searchLayout != null && lockScreen != null) {
            lockScreen.hideSearchView();
            stopLockScreenAnimation();
            lockScreen.removeView(searchLayout);
            searchLayout = null;
            searchShown = false;
        }
    }

    public void refreshSearchView() {
        if (lockScreen != null) {
            lockScreen.onSearchUpdate();
        }
    }

    /**
     * returns the lock screen search title, if any.
     */
    public String getSearchTitle() {
        // An empty string is returned when no lock screen exists, never null.
        if (lockScreen != null) {
            return lockScreen.getSearchTitle();
        }
        return "";
    }

    /**
     * starts watching the foreground activity for the given packages.
     */
    public void startActivityWatch(List<String> packages) {
        // pollingStarted keeps a second call from starting a second polling loop. The first check
        // runs after 500 ms.
        if (!pollingStarted) {
            pollingStarted = true;
            allowedPackages.clear();
            allowedPackages.addAll(packages);
            postDelayed(topActivityChecker, 500);
        }
    }

    /**
     * stops watching the foreground activity.
     */
    public void stopActivityWatch() {
        // The list and flags are reset and any pending check is removed. showLockScreen does the
        // same when the locker is active.
        pollingStarted = false;
        activityOpen = false;
        allowedPackages.clear();
        removeCallbacks(topActivityChecker);
    }

    /**
     * opens the given package and hides the lock screen.
     */
    private void unlockWithPackage(String pkgName) {
        // extraParam keeps whatever value was last set, by a message click or a plugin unlock, and
        // is sent along with the package.
        LockerUtils.dispatchPackageAction(context, pkgName, extraParam);
        hideLockScreen();
    }

    /**
     * a shortcut for hiding the lock screen.
     */
    private void hideAfterDelay(long delay) {
        // Posted on this handler. The 500 ms used by the camera and calculator branches lets the
        // opened app come up before the overlay disappears.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLockScreen();
            }
        }, delay);
    }

    /**
     * removes the launcher entries whose packages are no longer available.
     */
    private void removeUninstalledApps() {
        // Runs on LockerApplication.bitmapHandler's thread. It walks appItems backwards like
        // cleanAppItems but keeps launcher packages.
        LockerApplication.bitmapHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    appLauncherStore.loadApps(appItems);
                    for (int i = appItems.size() - 1; i >= 0; i--) {
                        AppLaunchEntry appItem = appItems.get(i);
                        /*
                         * make sure the selected application is still available.
                         */
                        if (!LockerUtils.isPackageAvailable(context, appItem.packageName)) {
                            appItems.remove(i);
                            appLauncherStore.removeApp(appItem.packageName);
                        }
                    }

                } catch (final Exception e) {
                    // A failing load or removal is only logged, and the loop stops at that entry.
                    Logger.debug(TAG, "" + e.getMessage());
                }
            }
        });

    }

    /**
     * a message receiver that shows and removes the messages on the lock screen.
     */
    private class MessageReceiver extends BroadcastReceiver {
        /**
         * register this receiver for the message actions.
         */
        public MessageReceiver register() {
            // Five actions share one receiver. onReceive tells them apart by comparing the action
            // string.
            IntentFilter messageFilter = new IntentFilter();
            /**
             * a new message was added and must be displayed.
             */
            messageFilter.addAction("com.norvaria.headlines.action.SHOW_APP_MESSAGE");
            /**
             * a message was removed and we must remove it too.
             */
            messageFilter.addAction("com.norvaria.headlines.action.DELETE_APP_MESSAGE");
            /**
             * a message item was clicked.
             */
            messageFilter.addAction("com.norvaria.headlines.action.MESSAGE_ITEM_CILICK");
            messageFilter.addAction("com.norvaria.headlines.action.ACTION_TIMER_MESSAGE");
            messageFilter.addAction("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE");
            // Registered on the manager's context without a broadcast permission, unlike
            // ActionReceiver.
            context.registerReceiver(this, messageFilter);
            return this;
        }

        /**
         * unregister the current broadcast receiver.
         */
        public void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent != null) {
                // The EXTRA_PKGNAME extra is read once. It is used for the launcher and
                // messaging-app filters and for routing clicks.
                String messagePkName = intent.getStringExtra("EXTRA_PKGNAME");
                if ("com.norvaria.headlines.action.SHOW_APP_MESSAGE".equals(intent.getAction())) {
                    try {
                        HeadlineItem headlineItem = new HeadlineItem();
                        // A missing type is 0, which goes to the app-message branch.
                        int type = intent.getIntExtra("EXTRA_MESSAGE_TYPE", 0);
                        String currentTitle;
                        String currentText;
                        Drawable currentDrawable;
                        String currentUniqueId;
                        String currentPackage;

                        // Weather messages return early, adding nothing, when WEATHER_NOTIFY is
                        // off (default on) or no weather is cached.
                        if (type == 3) {
                            if (!settingsHelper.getBoolean("WEATHER_NOTIFY", true)) {
                                return;
                            }
                            ImageCache weather = LockerApplication.currentWeather;
                            if (weather == null) {
                                return;
                            }
                            currentTitle = context.getString(R.string.message_weather_title, weather.getCityName(), weather.getTemperature());
                            currentText = context.getString(R.string.message_check_more_text);
                            currentDrawable = context.getResources().getDrawable(weather.getIconResId());
                            // The fixed ids for types 3, 5 and 6 give every item of one kind the
                            // same id, so removal by id reaches all of them.
                            currentUniqueId = "KEY_MESSAGE_WEATHER";
                            currentPackage = "com.norvaria.headlines.action.PACKAGE_CHECK_MORE_WEATHER";

                        } else if (type == 5) {
                            currentTitle = context.getString(R.string.message_wallpaper_updated_title);
                            currentText = context.getString(R.string.message_check_more_text);
                            currentDrawable = context.getResources().getDrawable(R.drawable.notification_wallpaper_big);
                            currentUniqueId = "KEY_WALLPAPER_UPDATED";
                            currentPackage = "com.norvaria.headlines.action.PACKAGE_CHECK_MORE_WALLPAPER";

                        } else if (type == 6) {
                            currentTitle = context.getString(R.string.message_style_updated_title);
                            currentText = context.getString(R.string.message_check_more_text);
                            currentDrawable = context.getResources().getDrawable(R.drawable.notification_style_big);
                            currentUniqueId = "KEY_MAIN_SCREEN_STYLE_UPDATED";
                            currentPackage = "com.norvaria.headlines.action.PACKAGE_CHECK_MORE_MAIN_SCREEN_STYLE";
                        } else {
                            // From Jelly Bean MR2 on, title, text and id come from extras. The
                            // notification key (Lollipop and later) and notification id are kept
                            // too.
                            if (LockerUtils.isJellyBeanMr2OrLater()) {
                                currentTitle = intent.getStringExtra("EXTRA_TITLE");
                                currentText = intent.getStringExtra("EXTRA_CONTENT_TEXT");
                                currentUniqueId = intent.getStringExtra("EXTRA_PKGNAME_ID");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    headlineItem.setNotificationKey(intent.getStringExtra("EXTRA_KEY"));
                                }
                                headlineItem.setNotificationId(intent.getIntExtra("EXTRA_ID", 0));
                                /*
                                 * get the current message package name.
                                 */
                                currentPackage = intent.getStringExtra("EXTRA_PKGNAME");
                            } else {
                                /*
                                 * get the current message package name.
                                 */
                                currentPackage = intent.getStringExtra("EXTRA_PKGNAME");
                                // getApplicationInfo throws NameNotFoundException for an unknown
                                // package. The outer catch then logs it, and the message is
                                // dropped.
                                ApplicationInfo ai = packageManager.getApplicationInfo(currentPackage, 0);
                                /*
                                 * use the application label when the message has no title.
                                 */
                                currentTitle = TextUtils.isEmpty(intent.getStringExtra("EXTRA_TITLE"))
                                        ? ai.loadLabel(packageManager).toString() : intent.getStringExtra("EXTRA_TITLE");
                                currentText = intent.getStringExtra("EXTRA_CONTENT_TEXT");
                                // Before Jelly Bean MR2 the package name is the unique id, so a
                                // package's messages share one id.
                                currentUniqueId = currentPackage;
                            }
                            // com.android.mms uses a bundled icon. It is the only branch that
                            // leaves phoneNotice unchanged.
                            if ("com.android.mms".equals(currentPackage)) {
                                /* for android messages. */
                                currentDrawable = context.getResources().getDrawable(R.drawable.android_mms);
                            } else {
                                // Reset on every non-mms app message, so phoneNotice is true only
                                // when the latest such message came from com.android.phone.
                                phoneNotice = false;
                                if ("com.android.phone".equals(currentPackage)) {
                                    phoneNotice = true;
                                }
                                // The bitmap extra is stored in addition to the icon. The icon
                                // still comes from the package, and getApplicationIcon also throws
                                // for unknown packages.
                                if (intent.getParcelableExtra("EXTRA_ICON_BITMAP") != null) {
                                    headlineItem.setBitmap(intent.getParcelableExtra("EXTRA_ICON_BITMAP"));
                                }
                                currentDrawable = packageManager.getApplicationIcon(currentPackage);
                            }
                        }
                        headlineItem.setTimestamp(System.currentTimeMillis());
                        headlineItem.setTitle(currentTitle);
                        headlineItem.setText(currentText);
                        headlineItem.setUniqueId(currentUniqueId);
                        headlineItem.setPackageName(currentPackage);
                        headlineItem.setIcon(currentDrawable);
                        /* which kind of message is it. */
                        headlineItem.setMessageType(type);
                        // Items without both title and text are dropped entirely. The others
                        // always reach notificationCenter, but reach the lock screen only when
                        // messages are allowed, the sender is not a launcher and it is listed in
                        // messagingApps.
                        if (!TextUtils.isEmpty(headlineItem.getTitle()) && !TextUtils.isEmpty(headlineItem.getText())) {
                            if (LockerUtils.isMessageAllowed()) {
                                if (!LockerUtils.launcherPackages.contains(messagePkName)) {
                                    if (LockScreenService.messagingApps.contains(messagePkName)) {
                                        if (lockScreen != null) {
                                            // The wake lock is taken just before the headline is
                                            // added, so an arriving message can light a dark
                                            // screen.
                                            acquireWakeLock();
                                            lockScreen.addHeadline(headlineItem);
                                        }
                                    }
                                }
                            }
                            notificationCenter.addNotification(headlineItem);
                            // The unread count of the notification overlay becomes the lock
                            // screen's wallpaper index.
                            setWallpaperIndex(NotificationOverlay
                                    .unreadCount);
                        }

                    } catch (Exception e) {
                        Logger.debug(TAG, "" + e.getMessage());
                    }

                } else if ("com.norvaria.headlines.action.DELETE_APP_MESSAGE".equals(intent.getAction())) {
                    // The same launcher and messaging-app filters guard removal from the lock
                    // screen. The overlay removal by unique id always happens.
                    try {
                        String currentPkg = intent.getStringExtra("EXTRA_PKGNAME");
                        String uniqueId = intent.getStringExtra("EXTRA_PKGNAME_ID");
                        if (!LockerUtils.launcherPackages.contains(currentPkg)) {
                            if (LockScreenService.messagingApps.contains(currentPkg)) {
                                if (lockScreen != null) {
                                    lockScreen.removeNotice(uniqueId, true);
                                }
                            }
                        }
                        notificationCenter.removeNotificationsByPackage(uniqueId, true);
                        setWallpaperIndex(NotificationOverlay.unreadCount);
                        /* the memory clean message also has a status bar notification. */
                        if ("com.norvaria.headlines-1001".equals(uniqueId)) {
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nm != null) {
                                nm.cancel(1001);
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "" + e.getMessage());
                    }

                } else if ("com.norvaria.headlines.action.MESSAGE_ITEM_CILICK".equals(intent.getAction())) {
                    // News items from loadNews carry PACKAGE_RIGHT_SCREEN. From Lollipop on they
                    // open with BrowserLauncher, and before that in the overlay browser. Both use
                    // the last loaded newsItem, and the lock screen view then resumes.
                    if ("com.norvaria.headlines.action.PACKAGE_RIGHT_SCREEN".equals(messagePkName)) {
                        if (lockScreen != null) {
                            if (newsItem != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    BrowserLauncher.open(context.getApplicationContext(), newsItem.getUrl(), newsItem.getTitle());
                                } else {
                                    showNewsBrowser(newsItem.getUrl(), newsItem.getTitle());
                                }
                            }
                            lockScreen.resumeView();
                        }
                    } else if ("com.norvaria.headlines.action.PACKAGE_CHECK_MORE_WEATHER".equals(messagePkName)) {
                        if (lockScreen != null) {
                            lockScreen.resumeView();
                        }
                    } else if ("com.norvaria.headlines.action.PACKAGE_CLEAN_MOBILE".equals(messagePkName)) {
                        Intent cleanIntent = new Intent("com.norvaria.headlines.action.CLEAN_MOBILE");
                        cleanIntent.putExtra("EXTRA_CLEAN_DISPLAY_SAVE_BATTERY", true);
                        context.sendBroadcast(cleanIntent);
                    } else {
                        // EXTRA_SECOND_PARAMETER replaces extraParam only when it is non-empty.
                        // tryUnlock then opens the package directly or through the lock screen's
                        // own unlock.
                        if (!TextUtils.isEmpty(intent.getStringExtra("EXTRA_SECOND_PARAMETER"))) {
                            extraParam = intent.getStringExtra("EXTRA_SECOND_PARAMETER");
                        }
                        tryUnlock(messagePkName);
                    }
                    /* plugin timer action message. */
                } else if ("com.norvaria.headlines.action.ACTION_TIMER_MESSAGE".equals(intent.getAction())) {
                    // A missing or non-matching extra gives null, and nothing is shown.
                    CoupleInfo coupleInfo = (CoupleInfo) intent.getSerializableExtra("PLUGIN_TIMER_DATA");
                    if (coupleInfo != null) {
                        HeadlineItem headlineItem = new HeadlineItem();
                        headlineItem.setTimestamp(System.currentTimeMillis());
                        headlineItem.setTitle(context.getString(R.string.app_name));
                        headlineItem.setText(coupleInfo.description);
                        // The id keeps the app prefix with the timer id, the same pattern the news
                        // and memory items use.
                        headlineItem.setUniqueId("com.norvaria.headlines-" + coupleInfo.id);
                        headlineItem.setNotificationKey("com.norvaria.headlines-" + coupleInfo.id);
                        headlineItem.setNotificationId(coupleInfo.id);
                        headlineItem.setPackageName("com.norvaria.headlines.activity.plugin.timer.TimerActivity");
                        headlineItem.setIcon(context.getResources().getDrawable(R.drawable.icon));
                        // noticeType 1 goes to the lock screen while one is shown. Any other case
                        // posts a system notification whose id is the timer id, and the pending
                        // intent uses that id as request code.
                        if (lockScreen != null && coupleInfo.noticeType == 1) {
                            acquireWakeLock();
                            lockScreen.addHeadline(headlineItem);
                        } else {
                            LockerUtils.showNotification(context, context.getString(R.string.app_name), coupleInfo.description, coupleInfo.id, createTimerPendingIntent(coupleInfo));
                        }
                        // The overlay receives the item in both cases.
                        notificationCenter.addNotification(headlineItem);
                    }
                    /* plugin news action message. */
                } else if ("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE".equals(intent.getAction())) {
                    // NEWS_NOTIFY (default on) gates the fetch, which asks for type "new", page 0,
                    // text id "0" and count 0.
                    if (settingsHelper.getBoolean("NEWS_NOTIFY", true)) {
                        loadNews("new", 0, "0", 0);
                    }
                }
            }
        }
    }

    /**
     * listens to music metadata changes.
     */
    private class MusicReceiver extends BroadcastReceiver {
        /**
         * Two external music actions and one app action are registered, without a broadcast
         * permission.
         */
        public MusicReceiver register() {
            IntentFilter statesFilter = new IntentFilter();
            statesFilter.addAction("com.diylocker.music.playstatechanged");
            statesFilter.addAction("com.diylocker.music.playorpause");
            statesFilter.addAction("com.norvaria.headlines.metachanged");
            context.registerReceiver(this, statesFilter);
            return this;
        }

        /**
         * unregister the broadcast receiver from the app context.
         */
        public void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                /**
                 * extract the current artist, track title and play state.
                 */
                artistName = intent.getStringExtra("artist");
                trackTitle = intent.getStringExtra("track");
                musicPlaying = intent.getBooleanExtra("playing", false);
                // Both the play-state-changed and meta-changed actions push the full track info.
                // The play/pause action only updates the play state.
                if ("com.diylocker.music.playstatechanged".equals(intent.getAction())) {
                    if (lockScreen != null) {
                        lockScreen.updateMusic(trackTitle, artistName, musicPlaying);
                    }
                } else if ("com.diylocker.music.playorpause".equals(intent.getAction())) {
                    if (lockScreen != null) {
                        /**
                         * update the music playback state.
                         */
                        lockScreen.updatePlayState(musicPlaying);
                    }
                } else {
                    if ("com.norvaria.headlines.metachanged".equals(intent.getAction())) {
                        if (lockScreen != null) {
                            lockScreen.updateMusic(trackTitle, artistName, musicPlaying);
                        }
                    }
                }
            }
        }
    }

    /**
     * a handler that checks every 500 milliseconds whether one of the allowed
     * packages is in the foreground, and shows the lock screen again once none is.
     */
    private Runnable topActivityChecker = new Runnable() {
        @Override
        public void run() {
            // Logs on every pass, about twice a second while polling.
            Logger.debug(TAG, "service is running...");
            String packageName = null;
            // A null component leaves packageName null. Unless allowedPackages holds null, that
            // counts as leaving the allowed apps.
            ComponentName component = ForegroundAppUtils.getTopActivity(context, activityManager);
            if (component != null) {
                packageName = component.getPackageName();
                Logger.debug(TAG, "===========packageName=======:" + packageName);
            } else {
                Logger.debug(TAG, "getTopActivity Error!");
            }
            // When unlocked with no allowed app on top, the watch ends and the lock screen
            // returns. This branch does not post again, so the loop ends here.
            if (!allowedPackages.contains(packageName) && !locked) {
                allowedPackages.clear();
                activityOpen = false;
                /* the allowed activity has left, show the lock screen again. */
                showLockScreen();
            } else {
                // The else branch is taken when an allowed app is on top, and also whenever the
                // lock screen is still shown. activityOpen makes it hide only once. For example,
                // the camera on top at 500 ms hides the lock screen, at 1000 ms only logs, and at
                // 1500 ms with home on top the lock screen returns.
                if (!activityOpen) {
                    activityOpen = true;
                    hideLockScreen();
                } else {
                    Logger.debug(TAG, "Activity is open!");
                }
                /* continue checking the foreground activity. */
                postDelayed(topActivityChecker, 500);
            }
        }
    };

    /**
     * reloads the packages of the messaging applications.
     */
    private void reloadMessagingApps() {
        // Runs on bitmapHandler's thread. It refills LockScreenService.messagingApps, which
        // decides whose messages reach the lock screen.
        LockerApplication.bitmapHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    notificationStore.loadPackageNames(LockScreenService.messagingApps);
                } catch (final Exception e) {
                    Logger.debug(TAG, "" + e.getMessage());
                }
            }
        });

    }

    /**
     * plays the unlock sound chosen by the user.
     */
    private void playUnlockSound() {
        try {
            String unlockSoundType;
            try {
                // UNLOCK_RING may be stored as a string or an int. If reading a string throws, the
                // int is read and converted, so both forms compare against "1" and "2".
                unlockSoundType = settingsHelper.getString("UNLOCK_RING", "0");
            } catch (final Exception e) {
                unlockSoundType = String.valueOf(settingsHelper.getInt("UNLOCK_RING", 0));
            }
            /**
             * "1" plays the locker sound, "2" the chosen system ringtone.
             */
            if ("1".equals(unlockSoundType)) {
                // No unlock sound is played while music is active, so playback is not interrupted.
                if (!audioManager.isMusicActive()) {
                    try {
                        // Left and right volume 1, priority 100, no loop, normal rate.
                        soundPool.play(unlockSoundId, 1, 1, 100, 0, 1);
                    } catch (final Exception e) {
                        Logger.debug(TAG, "" + e.getMessage());
                    }
                }
            } else if ("2".equals(unlockSoundType)) {
                if (!audioManager.isMusicActive()) {
                    int ringtoneSoundId = settingsHelper.getInt("SYSTEM_RING_DEFAULT", 0);
                    if (ringtoneSoundId != 0) {
                        Ringtone r = RingtoneManager.getRingtone(context, Uri.parse("content://media/internal/audio/media/" + ringtoneSoundId));
                        r.play();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in reading settings, looking up the ringtone or playing it is logged,
            // and the unlock goes on silently.
            Logger.debug(TAG, "" + e.getMessage());
        }
    }

    /**
     * wakes the screen when the screen is off; the wake lock is released
     * right after it is acquired.
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // Does nothing while the screen is on or when WAKE_LOCK is off (default on).
        if (settingsHelper.getBoolean("WAKE_LOCK", true) && !screenOn) {
            try {
                // Created once and then reused on every message that needs to wake the screen.
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and
                    // ON_AFTER_RELEASE lets it stay on for a moment after the immediate release.
                    wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "WEAKE_LOCK_TAG");
                }
                wakeLock.acquire();
            } catch (final Exception e) {
                Logger.debug(TAG, "" + e.getMessage());
            } finally {
                if (wakeLock != null) {
                    // Runs even when acquire throws, and only when the lock exists.
                    wakeLock.release();
                }

            }

        }

    }

    /**
     * the packages allowed in the foreground while the lock screen is hidden.
     */
    private List<String> allowedPackages = new ArrayList<>();

    /**
     * whether the foreground activity is being watched.
     */
    private boolean pollingStarted = false;
    /**
     * whether the allowed activity was opened and the lock screen hidden.
     */
    private boolean activityOpen = false;
    /**
     * extra parameter passed along with the package to open.
     */
    private Object extraParam = "";
    /**
     * the message item used to show the loaded ad.
     */
    private HeadlineItem adNotice = new HeadlineItem();

    /**
     * this method will be invoked when an ad has been loaded, so we can add it
     * to the messages list.
     */
    @Override
    public void onAdLoaded(com.dorlelor.adsdk.model.BaseNativeAd ad) {
        /**
         * only if we have a lockscreen already.
         */
        if (lockScreen != null) {
            // adNotice is a single object that every loaded ad overwrites and adds again with a
            // new random id.
            adNotice.setTimestamp(System.currentTimeMillis());
            adNotice.setTitle(ad.getTitle());
            adNotice.setText(ad.getDescription());
            adNotice.setUniqueId(UUID.randomUUID().toString());
            // The package name is the LOCKSCREEN_AD action string, which marks the item as the
            // charge ad.
            adNotice.setPackageName("com.norvaria.headlines.action.LOCKSCREEN_AD");
            adNotice.setMessageType(1);
            lockScreen.addHeadline(adNotice);
            // Each loaded ad arms the hourly reload alarm, and hideLockScreen cancels it.
            scheduleAdRefresh();
            // A stats event is logged each time an ad is added to a shown lock screen.
            eventCounter.logEvent("\u663e\u793a\u5145\u7535\u5e7f\u544a\u7684\u6b21\u6570");
        }
    }

    /**
     * this method will be invoked when an ad has been clicked.
     */
    @Override
    public void onAdClicked() {
        // A stats event is logged on every click, before the USER_CLICK check.
        eventCounter.logEvent("\u70b9\u51fb\u5145\u7535\u5e7f\u544a\u7684\u6b21\u6570");
        // A stored USER_CLICK of true absorbs this click and is cleared. Otherwise an
        // UNLOCK_WITH_PKG broadcast goes out with EXTRA_ADS_URL as the package, which
        // ActionReceiver passes to tryUnlock.
        if (preferences.getBoolean("USER_CLICK", false)) {
            preferences.putBoolean("USER_CLICK", false);
        } else {
            Intent unlockIntent = new Intent("com.norvaria.headlines.action.UNLOCK_WITH_PKG");
            unlockIntent.putExtra("EXTRA_PKGNAME", "EXTRA_ADS_URL");
            context.sendBroadcast(unlockIntent);
        }
    }

    @Override
    public void onAdError() {
        // Goes through the handler, so the ad is destroyed on the handler's thread like the other
        // destroy paths.
        sendEmptyMessage(DESTROY_LOCKSCREEN_AD);
    }

    /**
     * schedules an hourly ad reload.
     */
    public void scheduleAdRefresh() {
        // The alarm broadcasts LOCKSCREEN_AD with type 1000001, which ActionReceiver turns into
        // destroy-and-reload.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent adRefresh = new Intent("com.norvaria.headlines.action.LOCKSCREEN_AD");
        adRefresh.putExtra("CHANGE_WALLPAPER_TYPE", 1000001);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, adRefresh, PendingIntent.FLAG_IMMUTABLE);
        // An RTC alarm does not wake the device. It fires one hour from now and then every hour
        // until cancelled.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pending);
    }

    /**
     * cancels the scheduled ad reload.
     */
    public void cancelAdRefresh() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent adRefresh = new Intent("com.norvaria.headlines.action.LOCKSCREEN_AD");
        // Extras play no part in PendingIntent matching, so this intent with type 1000000, same
        // action and request code 0, matches the scheduled one and cancel removes that alarm.
        adRefresh.putExtra("CHANGE_WALLPAPER_TYPE", 1000000);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, adRefresh, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pending);
    }

    /**
     * posts the download record of a shuffle wallpaper.
     */
    private void downloadShuffleWallpaper(String url) {
        // A null or empty url sends nothing. The POST only records the download, and its response
        // and errors are ignored.
        if (!TextUtils.isEmpty(url)) {
            try {
                StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
                // The tag is what cancelShuffleRequests uses to cancel all pending records when
                // the lock screen is hidden.
                request.setTag("POST_DOWNLOAD_SHUFFLE_TAG");
                RequestQueueHolder.getInstance().getRequestQueue().add(request);
            } catch (Exception e) {
            }
        }
    }

    /**
     * cancels the pending shuffle wallpaper requests.
     */
    private void cancelShuffleRequests() {
        try {
            // Any failure while cancelling is ignored.
            RequestQueueHolder.getInstance().getRequestQueue().cancelAll("POST_DOWNLOAD_SHUFFLE_TAG");
        } catch (Exception e) {
        }
    }

    public void setWallpaperIndex(int index) {
        if (lockScreen != null) {
            lockScreen.setWallpaperIndex(index);
        }
    }

    public void stopLockScreenAnimation() {
        if (lockScreen != null) {
            lockScreen.stopAnimation();
        }
    }

    public void removeNotice(String id, boolean remove) {
        if (lockScreen != null) {
            lockScreen.removeNotice(id, remove);
        }
    }

    /**
     * closes the news browser.
     */
    private class BrowserCloseListener implements BrowserViewHelper.OnCloseListener {
        @Override
        public void onClose() {
            /**
             * hide the news browser from the screen.
             */
            hideNewsBrowser();
        }
    }

    /**
     * loads the latest news and shows it as a message.
     */
    public void loadNews(final String type, final int pageIndex, final String textId, final int textCount) {
        // The URL is built by NewsUrls from the four arguments. The request is queued, and parsing
        // happens in the response callback.
        String newsUrl = NewsUrls.buildContentUrl(context, type, pageIndex, textId, textCount);
        StringRequest request = new StringRequest(Request.Method.GET, newsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                try {
                    /**
                     * use fast json to parse the json data content.
                     */
                    NewsContent newsContent = JSON.parseObject(json, NewsContent.class);
                    if (newsContent != null) {
                        // A missing or empty item list adds nothing and leaves newsItem unchanged.
                        if (newsContent.getItems_data() != null && newsContent.getItems_data().size() > 0) {
                            /**
                             * take the first news item.
                             */
                            newsItem = newsContent.getItems_data().get(0);
                            /**
                             * keep up to three image urls.
                             */
                            String imgOne = "", imgTwo = "", imgThree = "";
                            // The switch keeps image indices 0 to 2. Five images fill all three
                            // urls; one image leaves the other two as empty strings.
                            for (int i = 0; i < newsItem.getImg().size(); i++) {
                                switch (i) {
                                    case 0:
                                        imgOne = newsItem.getImg().get(0).getUrl();
                                        break;
                                    case 1:
                                        imgTwo = newsItem.getImg().get(1).getUrl();
                                        break;
                                    case 2:
                                        imgThree = newsItem.getImg().get(2).getUrl();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // All three keys are written every time, so empty strings replace urls
                            // stored from an earlier, larger item.
                            settingsHelper.putString("LATEST_NEWS_URL_ONE", imgOne);
                            settingsHelper.putString("LATEST_NEWS_URL_TWO", imgTwo);
                            settingsHelper.putString("LATEST_NEWS_URL_THREE", imgThree);
                            /* add the message as a news item. */
                            HeadlineItem newsMessageItem = new HeadlineItem();
                            newsMessageItem.setTimestamp(System.currentTimeMillis());
                            newsMessageItem.setTitle(newsItem.getTitle());
                            newsMessageItem.setText(newsItem.getDesc());
                            // The content id becomes part of the unique id, so each news item has
                            // its own id.
                            String uniqueId = "com.norvaria.headlines-" + newsItem.getContent_id();
                            newsMessageItem.setUniqueId(uniqueId);
                            newsMessageItem.setNotificationKey(uniqueId);
                            newsMessageItem.setNotificationId(newsItem.getContent_id());
                            newsMessageItem.setPackageName("com.norvaria.headlines.action.PACKAGE_RIGHT_SCREEN");
                            newsMessageItem.setIcon(context.getResources().getDrawable(R.drawable.ic_news));
                            // set the message type.
                            newsMessageItem.setMessageType(7);
                            // With a lock screen shown, the news goes there after waking the
                            // screen. Otherwise a system notification is posted under the content
                            // id, using createNewsPendingIntent, which reads the newsItem set
                            // above.
                            if (lockScreen != null) {
                                acquireWakeLock();
                                lockScreen.addHeadline(newsMessageItem);
                            } else {
                                LockerUtils.showNotification(context, newsItem.getTitle()
                                        , newsItem.getDesc(), newsItem.getContent_id(), createNewsPendingIntent());
                            }
                            // The overlay gets the item in both cases.
                            notificationCenter.addNotification(newsMessageItem);
                        }
                    }
                } catch (final JSONException jsonException) {
                    LockerUtils.showDataGuardTip(context);
                }

            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, and no item is added.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

        });
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    /**
     * creates the pending intent that opens the timer activity.
     */
    public PendingIntent createTimerPendingIntent(CoupleInfo coupleInfo) {
        // by name: the timer screen is built apart from the lock screen
        Intent addedIntent = new Intent().setClassName(context, "com.norvaria.headlines.activity.plugin.timer.TimerActivity");
        // The timer id is the request code, so each timer gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
        return PendingIntent.getActivity(context, coupleInfo.id, addedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * creates the pending intent that opens the current news item.
     */
    public PendingIntent createNewsPendingIntent() {
        // With a null newsItem the intent carries no title or url.
        Intent addedIntent = new Intent(context, NewsActivity.class);
        if (newsItem != null) {
            addedIntent.putExtra("EXTRA_TITLE", newsItem.getTitle());
            addedIntent.putExtra("EXTRA_URL", newsItem.getUrl());
        }
        // Request code 0 is the same for every news notification. With FLAG_UPDATE_CURRENT the
        // shared PendingIntent's extras are replaced by the latest news item, so earlier
        // notifications open the newest item too.
        return PendingIntent.getActivity(context, 0, addedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * creates the pending intent that broadcasts the clean action.
     */
    public PendingIntent createCleanPendingIntent() {
        // Carries the same action and extra as the click path in MessageReceiver, so CleanReceiver
        // handles both the same way.
        Intent addedIntent = new Intent("com.norvaria.headlines.action.CLEAN_MOBILE");
        addedIntent.putExtra("EXTRA_CLEAN_DISPLAY_SAVE_BATTERY", true);
        return PendingIntent.getBroadcast(context, 0, addedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private class CleanReceiver extends BroadcastReceiver {

        /**
         * register this receiver for the clean actions.
         */
        public CleanReceiver register() {
            // Registered on the manager's context without a broadcast permission.
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.norvaria.headlines.action.CLEAN_MOBILE");
            actionFilter.addAction("com.norvaria.headlines.action.CHECK_MEMORY_USAGE");
            actionFilter.addAction("com.norvaria.headlines.action.CLEAN_WINDOW_CLOSED");
            context.registerReceiver(this, actionFilter);
            return this;
        }

        /**
         * Handle a clean event.
         */
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.norvaria.headlines.action.CLEAN_MOBILE".equals(action)) {
                    /* collapse the status bar. */
                    LockerUtils.collapseStatusBar(context);
                    int cacheCleanLevel;
                    // When MemoryUtils.canClean allows it, the level is computed and the clean
                    // time stored. Otherwise the level is -1.
                    if (MemoryUtils.canClean(context)) {
                        cacheCleanLevel = MemoryUtils.getCleanLevel(context);
                        settingsHelper.putLong("KEY_LAST_CLEAN_TIME", System.currentTimeMillis());
                    } else {
                        cacheCleanLevel = -1;
                    }
                    final WindowAdManager windowAdManager = WindowAdManager.getInstance(context);
                    /* make sure that the window ad manager has an ad controller. */
                    if (windowAdManager.getAdController() == null) {
                        windowAdManager.setAdController(LockerApplication.homeAd);
                    }
                    windowAdManager.refreshAd();
                    /* make sure the window is not already showing. */
                    if (!windowAdManager.isShowing()) {
                        // The window gets its parameters only when it is not already showing.
                        // setSendUnlock is true exactly when a lock screen is shown.
                        windowAdManager.setAdParams(cacheCleanLevel,
                                intent.getBooleanExtra("EXTRA_CLEAN_DISPLAY_SAVE_BATTERY", false));
                        windowAdManager.setSendUnlock(lockScreen != null);
                        windowAdManager.sendMessage(196609);
                    }
                    // A stats event is logged on every CLEAN_MOBILE action.
                    eventCounter.logEvent("\u70b9\u51fb\u901a\u77e5\u680f\u52a0\u901f\u7684\u6b21\u6570");
                } else if ("com.norvaria.headlines.action.CHECK_MEMORY_USAGE".equals(action)) {
                    // BATTERY_NOTIFY (default on) gates the memory check. Usage of 70 percent or
                    // more creates the item; 69 creates nothing.
                    if (settingsHelper.getBoolean("BATTERY_NOTIFY", true)) {
                        int percent = MemoryUtils.getMemoryUsagePercent(context);
                        if (percent >= 70) {
                            HeadlineItem cleanHeadlineItem = new HeadlineItem();
                            cleanHeadlineItem.setTimestamp(System.currentTimeMillis());
                            cleanHeadlineItem.setTitle(context.getString(R.string.message_memory_clean_title));
                            cleanHeadlineItem.setText(context.getString(R.string.message_memory_clean_text));
                            // The id ties to MessageReceiver's delete branch, which also cancels
                            // status bar notification 1001 for this id.
                            cleanHeadlineItem.setUniqueId("com.norvaria.headlines-1001");
                            cleanHeadlineItem.setNotificationKey("com.norvaria.headlines-1001");
                            cleanHeadlineItem.setNotificationId(1001);
                            cleanHeadlineItem.setPackageName("com.norvaria.headlines.action.PACKAGE_CLEAN_MOBILE");
                            cleanHeadlineItem.setIcon(context.getResources().getDrawable(R.drawable.notification_boost));
                            /* set the message type. */
                            cleanHeadlineItem.setMessageType(4);
                            // With a lock screen shown, the item goes there after waking the
                            // screen. Otherwise a custom-view notification with id 1001 is posted,
                            // opening createCleanPendingIntent.
                            if (lockScreen != null) {
                                acquireWakeLock();
                                lockScreen.addHeadline(cleanHeadlineItem);
                            } else {
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                        R.layout.notification_boost);
                                remoteViews.setTextViewText(R.id.tv_boost_one, context.getString(R.string.message_memory_clean_title));
                                remoteViews.setTextViewText(R.id.tv_boost_two, context.getString(R.string.message_memory_clean_text_click));
                                LockerUtils.showNotificationWithViews(context, context.getString(R.string.message_memory_clean_title)
                                        , context.getString(R.string.message_memory_clean_text_click), 1001, createCleanPendingIntent(), remoteViews);
                            }
                            notificationCenter.addNotification(cleanHeadlineItem);
                        }
                    }
                } else if ("com.norvaria.headlines.action.CLEAN_WINDOW_CLOSED".equals(action)) {
                    // The clean window has closed, so the lock screen params are applied again.
                    LockScreenManager.this.refreshLockScreen();
                }
            }
        }

        /**
         * unregister the current broadcast receiver.
         */
        public void unregister() {
            context.unregisterReceiver(this);
        }
    }

    /**
     * listens to all the incoming lockscreen actions sent through broadcasts.
     */
    private class ActionReceiver extends BroadcastReceiver {

        /**
         * register this receiver for the lock screen actions.
         */
        public ActionReceiver register() {
            // Fifteen actions share this receiver, and onReceive tells them apart by comparing the
            // action string.
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.norvaria.headlines.action.UNLOCK");
            actionFilter.addAction("com.norvaria.headlines.action.PREVIEW_LOCKER");
            actionFilter.addAction("com.norvaria.headlines.action.UNLOCK_WITH_PKG");
            actionFilter.addAction("com.norvaria.headlines.action.CLOCK_RETURN_LOCKER");
            actionFilter.addAction("com.norvaria.headlines.action.OPEN_CAMERA");
            actionFilter.addAction("com.norvaria.headlines.action.CHANGE_WALLPAPER");
            actionFilter.addAction("com.norvaria.headlines.action.CHANGE_MYPHOTO");
            actionFilter.addAction("com.norvaria.headlines.action.CHANGE_APP");
            actionFilter.addAction("com.norvaria.headlines.action.AUDIO_RETURN_LOCKER");
            actionFilter.addAction("com.norvaria.headlines.action.LOCKSCREEN_AD");
            actionFilter.addAction("com.norvaria.headlines.action.UODATE_CONFIGURATION");
            actionFilter.addAction("com.norvaria.headlines.action.SHUFFLE_WALLPAPER");
            actionFilter.addAction("com.norvaria.headlines.action.OPEN_CALCULATOR");
            actionFilter.addAction("com.norvaria.headlines.action.CALCULATOR_RETURN_LOCKER");
            actionFilter.addAction("com.norvaria.headlines.action.FINGERPRINT");
            // Registered with a broadcast permission, so only senders holding it are delivered
            // here. The null scheduler means onReceive runs on the main thread.
            context.registerReceiver(this, actionFilter, "com.norvaria.headlines.permission.INTERNAL_BROADCAST", null);
            return this;
        }

        /**
         * unregister the current broadcast receiver.
         */
        public void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent != null) {
                // The EXTRA_PKGNAME extra is read once for all branches. Several branches ignore
                // it.
                String packageName = intent.getStringExtra("EXTRA_PKGNAME");
                if ("com.norvaria.headlines.action.UNLOCK".equals(intent.getAction())) {
                    // UNLOCK opens the package straight away, with no password or delay check.
                    unlockWithPackage(packageName);
                } else if ("com.norvaria.headlines.action.UNLOCK_WITH_PKG".equals(intent.getAction())) {
                    // Only the plugin activity takes EXTRA_PLUGIN (default 0) into extraParam,
                    // which unlockWithPackage then passes on.
                    if ("com.norvaria.headlines.activity.plugin.LockPluginActivity".equals(packageName)) {
                        extraParam = intent.getIntExtra("EXTRA_PLUGIN", 0);
                    }
                    tryUnlock(packageName);

                } else if ("com.norvaria.headlines.action.CLOCK_RETURN_LOCKER".equals(intent.getAction())) {
                    // Returning from the clock shows the lock screen and re-enables the keyguard
                    // only while the home screen is in front.
                    if (LockerUtils.isHomeForeground(receiverContext)) {
                        showLockScreen();
                        KeyguardHelper.reenableKeyguard(receiverContext);
                    }
                } else if ("com.norvaria.headlines.action.PREVIEW_LOCKER".equals(intent.getAction())) {
                    /**
                     * show the lockscreen to the user.
                     */
                    showLockScreen();
                } else if ("com.norvaria.headlines.action.OPEN_CAMERA".equals(intent.getAction())) {
                    // A common password style or an unexpired delay opens the camera normally and
                    // hides the lock screen 500 ms later.
                    if (UnlockStyleUtils.isCommonStyle(passwordStyle) || NetworkUtils.isWithinDelay(preferences.getLong("UNLOCK_TIME", 0L)
                            , preferences.getLong("DELAY_PASSWORD_TIME ", 0L))) {
                        CameraLauncher.open(context, false);
                        hideAfterDelay(500);
                    } else {
                        // The OPEN_CAMERA extra defaults to 2, and only 2 is handled here; other
                        // values do nothing.
                        int explicitCameraValue = intent.getIntExtra("com.norvaria.headlines.action.OPEN_CAMERA", 2);
                        if (explicitCameraValue == 2) {
                            // With usage access, the camera opens in its locked mode and polling
                            // watches the camera packages. Without it, the lock screen's own
                            // unlock opens com.android.camera.
                            if (ForegroundAppUtils.hasUsagePermission(context)) {
                                if (CameraLauncher.open(context, true)
                                        && !pollingStarted) {
                                    /* watch the camera packages in the foreground. */
                                    pollingStarted = true;
                                    allowedPackages.clear();
                                    allowedPackages.addAll(CameraLauncher.getCameraPackages(context));
                                    LockScreenManager.this.postDelayed(topActivityChecker, 500);
                                } else {
                                    Logger.debug(TAG, "start Activity Error!");
                                }
                            } else {
                                if (lockScreen != null) {
                                    lockScreen.tryUnlock("com.android.camera");
                                }
                            }
                        }
                    }
                } else if ("com.norvaria.headlines.action.CHANGE_WALLPAPER".equals(intent.getAction())) {
                    // A missing type counts as 1000000.
                    int value = intent.getIntExtra("CHANGE_WALLPAPER_TYPE", 1000000);
                    /**
                     * while the lock screen is showing, reset the wallpaper when it is hidden.
                     */
                    if (!locked) {
                        // While unlocked, types 1000000 and 1000001 release the cached wallpaper
                        // bitmaps and arm wallpaperRefresh, and 1000002 rebuilds the blur only
                        // when armed. While locked, any type just clears wallpaperReset so
                        // hideLockScreen does the reset.
                        if (value == 1000000) {
                            wallpaperRefresh = true;
                            LockerUtils.releaseWallpaperBitmaps(context);
                        } else if (value == 1000001) {
                            wallpaperRefresh = true;
                            LockerUtils.releaseWallpaperBitmaps(context);
                        } else if (value == 1000002) {
                            if (wallpaperRefresh) {
                                wallpaperRefresh = false;
                                LockerUtils.applyBlurAndCache(context, null);
                            }
                        }
                    } else {
                        wallpaperReset = false;
                    }
                } else if ("com.norvaria.headlines.action.CHANGE_MYPHOTO".equals(intent.getAction())) {
                    /* recycle the cached mask bitmaps. */
                    Bitmap bitmap = ImageLoader.getInstance(context).getBitmap(
                            LockerUtils.getMyPhotoMaskPath(LockerApplication.getInstance()));
                    // Each cached mask bitmap is recycled unless it already has been, which avoids
                    // a second recycle of the same bitmap.
                    if (bitmap != null) {
                        if ((!bitmap.isRecycled())) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = ImageLoader.getInstance(context).getBitmap(LockerUtils.getMyBoyMaskPath(LockerApplication.getInstance()));
                    if (bitmap != null) {
                        if ((!bitmap.isRecycled())) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = ImageLoader.getInstance(context)
                            .getBitmap(LockerUtils.getMyGirlMaskPath(LockerApplication.getInstance()));
                    if (bitmap != null) {
                        if ((!bitmap.isRecycled())) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = ImageLoader.getInstance(context)
                            .getBitmap(LockerUtils.getPuzzleMaskPath(
                                    LockerApplication.getInstance()));
                    if (bitmap != null) {
                        if ((!bitmap.isRecycled())) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = ImageLoader.getInstance(context)
                            .getBitmap(LockerUtils.getOnlineStylePath(
                                    LockerApplication.getInstance()));
                    if (bitmap != null) {
                        if ((!bitmap.isRecycled())) {
                            bitmap.recycle();
                        }
                    }
                } else if ("com.norvaria.headlines.action.CHANGE_APP".equals(intent.getAction())) {
                    // Launcher entries are cleaned and the messaging-app list is reloaded, both on
                    // bitmapHandler's thread.
                    removeUninstalledApps();
                    reloadMessagingApps();
                } else if ("com.norvaria.headlines.action.AUDIO_RETURN_LOCKER".equals(intent.getAction())) {
                    int ringerMode = audioManager.getMode();
                    // Only a silent audio mode ends ad mode and brings the lock screen back. Other
                    // modes leave both as they are.
                    if (AdModeHandler.isSilentMode(ringerMode)) {
                        adModeHandler.deactivate();
                        showLockScreen();
                    }
                } else if ("com.norvaria.headlines.action.LOCKSCREEN_AD".equals(intent.getAction())) {
                    // A missing type counts as 1000001, which destroys the current ad directly and
                    // loads a new one. Type 1000000 only destroys, through the handler.
                    int val = intent.getIntExtra("CHANGE_WALLPAPER_TYPE", 1000001);
                    if (val == 1000000) {
                        sendEmptyMessage(DESTROY_LOCKSCREEN_AD);
                    } else if (val == 1000001) {
                        lockScreenAd.destroy();
                        lockScreenAd.loadAd();
                    }
                } else if ("com.norvaria.headlines.action.UODATE_CONFIGURATION".equals(intent.getAction())) {
                    ConfigUpdater.requestConfiguration(context);
                } else if ("com.norvaria.headlines.action.SHUFFLE_WALLPAPER".equals(intent.getAction())) {
                    // Status 0 shows the shuffle layout, 1 hides it and posts the download record,
                    // and 2 hides it. The default -1 matches none of these.
                    int status = intent.getIntExtra("EXTRA_ACTION_SHUFFLE_WALLPAPER", -1);
                    if (0 == status) {
                        int loadImageBottom = intent.getIntExtra("EXTRA_ACTION_SHUFFLE_IMAGE_TOP", 0);
                        showShuffleWallpaper(loadImageBottom);
                    } else if (1 == intent.getIntExtra("EXTRA_ACTION_SHUFFLE_WALLPAPER", -1)) {
                        hideShuffleWallpaper();
                        String url = intent.getStringExtra("EXTRA_SHUFFLE_WALLAPAPER_DOWNLOAD_RECORD_URL");
                        downloadShuffleWallpaper(url);
                    } else if (2 == intent.getIntExtra("EXTRA_ACTION_SHUFFLE_WALLPAPER", -1)) {
                        hideShuffleWallpaper();
                    }
                } else if ("com.norvaria.headlines.action.OPEN_CALCULATOR".equals(intent.getAction())) {
                    String currentCalculatorPkg = intent.getStringExtra("EXTRA_CALCULATOR_PKGNEMA");
                    // The same password test as the camera branch. When it passes, the calculator
                    // opens and the lock screen is hidden 500 ms later.
                    if (UnlockStyleUtils.isCommonStyle(passwordStyle) || NetworkUtils.isWithinDelay(preferences.getLong("UNLOCK_TIME", 0L)
                            , preferences.getLong("DELAY_PASSWORD_TIME ", 0L))) {
                        CalculatorLauncher.launch(context, currentCalculatorPkg);
                        hideAfterDelay(500);
                    } else {
                        // EXTRA_OPEN_CALCULATOR defaults to 1, which leaves the unlock to the lock
                        // screen. 2 launches the calculator, hides the lock screen after 500 ms
                        // and opens the calculator helper with 800.
                        int calc = intent.getIntExtra("EXTRA_OPEN_CALCULATOR", 1);
                        if (calc == 1) {
                            if (lockScreen != null) {
                                lockScreen.tryUnlock(currentCalculatorPkg);
                            }
                        } else if (calc == 2) {
                            CalculatorLauncher.launch(context, currentCalculatorPkg);
                            hideAfterDelay(500);
                            calculatorLauncher.open(context, 800);
                        }
                    }
                } else if ("com.norvaria.headlines.action.CALCULATOR_RETURN_LOCKER".equals(intent.getAction())) {
                    // Once the foreground package is no longer the calculator package, the helper
                    // is closed and the lock screen returns.
                    String currentPkg = LockerUtils.getForegroundPackage(receiverContext);
                    if (!currentPkg.equals(AppConstants.calculatorPackage)) {
                        calculatorLauncher.close(context);
                        /* the calculator is no longer on top. */
                        showLockScreen();
                    }
                } else if ("com.norvaria.headlines.action.FINGERPRINT".equals(intent.getAction())) {
                    // Flag 0 (the default) only shows the reset message. Flag 1 adds a
                    // disabled-fingerprint item to the lock screen and the overlay.
                    int fingerprintFlag = intent.getIntExtra("FINGERPRINT_FLAG", 0);
                    if (fingerprintFlag == 0) {
                        if (lockScreen != null) {
                            lockScreen.showMessage(R.string.password_fingerprint_reset);
                        }
                    } else if (fingerprintFlag == 1) {
                        if (lockScreen != null) {
                            HeadlineItem fingerPrintDisableHeadline = new HeadlineItem();
                            fingerPrintDisableHeadline.setTimestamp(System.currentTimeMillis());
                            fingerPrintDisableHeadline.setTitle(context.getString(R.string.password_fingerprint_disabled));
                            fingerPrintDisableHeadline.setText(context.getString(R.string.password_fingerprint_disabled_message));
                            fingerPrintDisableHeadline.setUniqueId("FINGERPRINT_FLAG");
                            fingerPrintDisableHeadline.setPackageName("FINGERPRINT_FLAG");
                            fingerPrintDisableHeadline.setIcon(context.getResources().getDrawable(R.drawable.fingerprint_icon_big));
                            lockScreen.addHeadline(fingerPrintDisableHeadline);
                            notificationCenter.addNotification(fingerPrintDisableHeadline);
                            // The extra key ends in a space. When true, the lock screen is asked
                            // to unlock with FINGERPRINT_FLAG and the failure message is shown.
                            if (intent.getBooleanExtra("FINGERPRINT_FLAG_IDENTIFY ", false)) {
                                lockScreen.tryUnlock("FINGERPRINT_FLAG");
                                lockScreen.showMessage(R.string.password_fingerprint_fail);
                            }
                        }
                    }
                }
            }
        }
    }

}
