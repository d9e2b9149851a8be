package com.norvaria.headlines.activity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.applauncher.AppLauncherTabActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newManager() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Another app with a launcher activity, answering the given action too. */
    private void install(String pkg, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.ACTION_MAIN.equals(action) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private LockScreen screenOff() {
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    @Test
    public void theClockColourAndTheAppShortcutsChosenReachTheLockScreen() throws Exception {
        install("com.example.chat", Intent.ACTION_MAIN);
        LockPluginActivity colours = Robolectric.buildActivity(LockPluginActivity.class,
                new Intent().putExtra("EXTRA_PLUGIN", 0)).setup().get();
        ((ListView) colours.findViewById(R.id.lv_plugin_color)).performItemClick(null, 3, 3);
        AppLauncherTabActivity shortcuts = Robolectric.setupActivity(AppLauncherTabActivity.class);
        RecyclerView apps = (RecyclerView) shortcuts.findViewById(R.id.recycler_protect_listapp);
        for (int i = 0; i < 500 && apps.getChildCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            apps.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            apps.layout(0, 0, 720, 1280);
        }
        apps.getChildAt(1).performClick();
        shortcuts.findViewById(R.id.button_protect_app).performClick();
        LockScreen lock = screenOff();
        assertEquals(0xFF03A9F4, ((TextView) lock.findViewById(R.id.plugin_calendar_date)).getCurrentTextColor());
        for (int i = 0; i < 100 && LockScreenManager.appItems.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("com.example.chat", LockScreenManager.appItems.get(0).packageName);
    }

    @Test
    public void theCameraScreenTellsWhetherTheCameraOpensOverThePassword() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        LockPluginCameraActivity camera = Robolectric.setupActivity(LockPluginCameraActivity.class);
        TextView state = (TextView) camera.findViewById(R.id.tv_plugin_camera_state);
        assertEquals(app.getString(R.string.plugin_camera_after_password), state.getText().toString());
        camera.findViewById(R.id.btn_plugin_camera_try).performClick();
        assertEquals(app.getString(R.string.plugin_camera_none), ShadowToast.getTextOfLatestToast());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        install("com.example.camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        camera = Robolectric.setupActivity(LockPluginCameraActivity.class);
        state = (TextView) camera.findViewById(R.id.tv_plugin_camera_state);
        assertEquals(app.getString(R.string.plugin_camera_over_password), state.getText().toString());
        camera.findViewById(R.id.btn_plugin_camera_try).performClick();
        assertTrue(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(shadowOf(app).getNextStartedActivity().getAction()));
    }
}
