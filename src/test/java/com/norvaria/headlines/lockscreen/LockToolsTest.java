package com.norvaria.headlines.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The camera, the calculator and the shuffle wallpaper, opened from the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newManager() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // a PIN is set
        new com.norvaria.headlines.utils.ConfigStore(app).saveName("1234", 0);
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
    }

    private void install(String pkg, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.ACTION_MAIN.equals(action) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The app comes to the front, as usage access reads it. */
    private void inFront(String pkg) throws InterruptedException {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        Thread.sleep(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
    }

    private LockScreen lockWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    private LockScreen screenOff() {
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the keyguard's dismissing screen
        }
        return lockWindow();
    }

    /** A tap, after the tools' debounce (0.8 s on the wall clock) since the last one. */
    private void tap(View view) throws InterruptedException {
        Thread.sleep(800);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theCameraOpensOverThePasswordOnlyWithUsageAccessAndTheLockComesBackAfterIt() throws Exception {
        install("com.example.camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        LockScreen lock = screenOff();
        tap(lock.findViewById(R.id.shortcut_camera));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(lock.findViewById(R.id.shortcut_camera));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, shadowOf(app).getNextStartedActivity().getAction());
        inFront("com.example.camera");
        assertNull(lockWindow());
        inFront("com.android.launcher3");
        assertNotNull(lockWindow());
    }

    @Test
    public void theCalculatorOpensOverThePasswordWhenSlidingUpUnlocksAndTheLockComesBackAfterIt() throws Exception {
        install("com.android.calculator2", Intent.ACTION_MAIN);
        PrefDao.getInstance(app).putInt("UNLOCK_MODE", 1);
        LockScreen lock = screenOff();
        tap(lock.findViewById(R.id.drag_tool_arrow_iv));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.drag_tool_panel).getVisibility());
        tap(lock.findViewById(R.id.tool_calculator));
        assertEquals("com.android.calculator2", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        inFront("com.android.calculator2");
        assertNull(lockWindow());
        inFront("com.android.launcher3");
        assertNotNull(lockWindow());
    }

    @Test
    public void withSlideRightTheCalculatorWaitsForThePassword() throws Exception {
        install("com.android.calculator2", Intent.ACTION_MAIN);
        LockScreen lock = screenOff();
        tap(lock.findViewById(R.id.drag_tool_arrow_iv));
        tap(lock.findViewById(R.id.tool_calculator));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(lockWindow());
    }

    @Test
    public void theShuffleShowsAWallpaperThatIsSetOrClosed() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty("headlines.server", server.url());
        try {
            LockScreen lock = screenOff();
            for (int round = 0; round < 2; round++) {
                tap(lock.findViewById(R.id.drag_tool_arrow_iv));
                tap(lock.findViewById(R.id.shuffle_wallpaper));
                for (int i = 0; i < 1000 && (lock.findViewById(R.id.shuffle_wallpaper_apply) == null
                        || lock.findViewById(R.id.shuffle_wallpaper_apply).getVisibility() != View.VISIBLE); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                tap(lock.findViewById(round == 0 ? R.id.shuffle_wallpaper_apply : R.id.shuffle_wallpaper_close));
                for (int i = 0; i < 1000 && lock.findViewById(R.id.shuffle_wallpaper_image) != null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                assertNull(lock.findViewById(R.id.shuffle_wallpaper_image));
                if (round == 0) {
                    assertTrue(new File(new AppPrefs(app).getString("SHUFFLE_WALLPAPER_FILE", "")).length() > 0);
                }
            }
        } finally {
            server.stop();
            System.clearProperty("headlines.server");
        }
    }
}
