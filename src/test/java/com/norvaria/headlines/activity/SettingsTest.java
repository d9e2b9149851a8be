/*
 * Checks that the settings rows and plugin screens change what the lock service later shows or
 * starts. Each test resets the static singletons, clicks rows on SettingsAcrivity or a plugin
 * activity, answers the dialogs those open, then starts LockScreenService and sends a screen-off
 * broadcast to find the LockScreen view it adds to the window manager. Preferences are read back
 * through PrefDao and AppPrefs, launches and service stops through the application shadow, and
 * notifications through the shadow NotificationManager. idleUntil, press and screenOff carry the
 * waiting and dialog handling the tests share.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.lockstyle.LockHorizaontalSlideStyleActivity;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.activity.plugin.LockPluginActivity;
import com.norvaria.headlines.activity.plugin.LockPluginCameraActivity;
import com.norvaria.headlines.activity.plugin.applauncher.AppLauncherTabActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.AppHost;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import com.norvaria.headlines.ztui.lockscreen.VerticalWorkspace;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The settings rows and the plugin screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newManager() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            // A listed class without a static field called instance makes getDeclaredField throw
            // and fails every test; set(null, null) relies on the field being static.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Polls done, sleeping 10 ms of real time and then draining the main looper each round, so
     * work finished off the looper can post back; after 500 rounds (about 5 s) it returns without
     * failing, leaving the caller's next assertion to report the timeout.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AlertDialog dialog() {
        // Casts the latest shown dialog, so it throws ClassCastException when that dialog is not
        // the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so any work the button posts has run before the test reads its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app-op for this app's own uid and package, the state the camera
        // screen shows.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private LockScreen screenOff() {
        // Flags 0, start id 1; the service has to be running before the screen-off broadcast for a
        // lock screen to be added.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Scans every view added through the window manager and takes the first attached
        // LockScreen; null comes back when none was added, and the caller's next findViewById then
        // throws.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    @Test
    public void theRowsChangeWhatTheNextLockScreenShows() {
        SettingsAcrivity settings = Robolectric.setupActivity(SettingsAcrivity.class);
        settings.findViewById(R.id.rl_hide_status_bar).performClick();
        settings.findViewById(R.id.ll_plug_battery).performClick();
        settings.findViewById(R.id.ll_plug_slide_mode).performClick();
        // Position 1 of the slide-mode list, confirmed with OK, is what the first assertion below
        // ties to a VerticalWorkspace.
        dialog().getListView().performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The lock screen is built only now, so it must reflect all three settings made above:
        // status-bar hiding as the fullscreen flag on its window params, the battery row as
        // layout_battery gone, the slide mode as the workspace type.
        LockScreen lock = screenOff();
        assertTrue(lock.findViewById(R.id.lock_workspace) instanceof VerticalWorkspace);
        assertEquals(View.GONE, lock.findViewById(R.id.layout_battery).getVisibility());
        assertTrue((((WindowManager.LayoutParams) lock.getLayoutParams()).systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void turningTheLockerOffAsksFirstAndThenStopsTheService() {
        Robolectric.setupActivity(SettingsAcrivity.class).findViewById(R.id.rl_active_locker).performClick();
        // Drains the service start and stop records left by the click, so the checks after the
        // dialog see only what the answer causes.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null) {
            // the restart while the dialog asks
        }
        // The negative button is the one that turns the locker off: the flag goes false, a service
        // is stopped and none is started.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PrefDao.getInstance(app).getBoolean("ACTIVE_LOCKER_START"));
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        assertNull(shadowOf(app).getNextStartedService());
        // with a PIN the PIN is asked first; going back keeps the locker on
        PrefDao.getInstance(app).putBoolean("ACTIVE_LOCKER_START", true);
        new com.norvaria.headlines.utils.ConfigStore(app).saveName("1234", 0);
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        SettingsAcrivity settings = Robolectric.setupActivity(SettingsAcrivity.class);
        settings.findViewById(R.id.rl_active_locker).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // With a PIN set, the same answer starts LockNumberActivity for a result instead of
        // stopping anything.
        ShadowActivity.IntentForResult verify = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LockNumberActivity.class.getName(), verify.intent.getComponent().getClassName());
        // Returning RESULT_CANCELED stands for going back out of the PIN screen; the flag and the
        // switch must both stay on.
        shadowOf(settings).receiveResult(verify.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(PrefDao.getInstance(app).getBoolean("ACTIVE_LOCKER_START"));
        assertTrue(((android.widget.Checkable) settings.findViewById(R.id.sbtn_active_locker)).isChecked());
    }

    @Test
    public void theStatusBarIconGoesOnlyAfterConfirmation() {
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A running service shows exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        SettingsAcrivity settings = Robolectric.setupActivity(SettingsAcrivity.class);
        settings.findViewById(R.id.rl_show_icon).performClick();
        // cancel leaves STATUS_BAR_NOTIFY at true; only the enbale button clears it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(new AppPrefs(app).getBoolean("STATUS_BAR_NOTIFY", true));
        settings.findViewById(R.id.rl_show_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.enbale).performClick();
        assertFalse(new AppPrefs(app).getBoolean("STATUS_BAR_NOTIFY", true));
        // the restart: the running service stops, a new one starts
        service.destroy();
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 2);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void theUnlockSoundIsNoneTheDefaultOrAChosenRingtone() throws Exception {
        AppHost.phoneSounds(app);
        SettingsAcrivity settings = Robolectric.setupActivity(SettingsAcrivity.class);
        AppPrefs prefs = new AppPrefs(app);
        int[] rows = {R.id.sound_menu_none, R.id.sound_menu_default, R.id.sound_menu_select, R.id.sound_menu_select};
        for (int i = 0; i < rows.length; i++) {
            // Clearing the dialog record makes getLatestDialog return only the dialog this click
            // opens; idleUntil then waits for it, as it appears after the click rather than during
            // it.
            ShadowDialog.reset();
            settings.findViewById(R.id.ll_plug_ring).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ShadowDialog.getLatestDialog().findViewById(rows[i]).performClick();
            if (i < 2) {
                // The first two rows store their own index as UNLOCK_RING: none gives "0", default
                // gives "1"; both select passes store "2".
                assertEquals(String.valueOf(i), prefs.getString("UNLOCK_RING", ""));
                continue;
            }
            // OK at once keeps the sound shown first (Beep), with its own id; then Ping is chosen
            if (i == 3) {
                dialog().getListView().performItemClick(null, 2, 2);
            }
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("2", prefs.getString("UNLOCK_RING", ""));
            // On the third pass (i == 2) OK is pressed with nothing picked and the stored id is 1;
            // on the fourth, list position 2 is picked first and the id is 3.
            assertEquals(i == 2 ? 1 : 3, prefs.getInt("SYSTEM_RING_DEFAULT", 0));
        }
        assertEquals("Ping", ((TextView) settings.findViewById(R.id.tv_plug_ring)).getText().toString());
    }

    @Test
    public void theOtherRowsOpenTheirScreens() {
        // The manufacturer is set before the activity is created so that rl_miui_setting opens
        // SetMIUIActivity.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingsAcrivity settings = Robolectric.setupActivity(SettingsAcrivity.class);
        int[] rows = {R.id.rl_turn_off_lock, R.id.rl_miui_setting, R.id.ll_plug_time_or_date, R.id.ll_plug_slide};
        Class<?>[] screens = {NoticeActivity.class, SetMIUIActivity.class, LockPluginActivity.class,
                LockHorizaontalSlideStyleActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) {
                // The first row reuses the notice screen, keyed to the system-lock text.
                assertEquals("SKIP_SCREEN_LOCK", next.getStringExtra("EXTRA_NOTICE_KEY"));
            }
        }
    }

    @Test
    public void theClockColourAndTheAppShortcutsChosenReachTheRunningLockScreen() throws Exception {
        AppHost.install(app, new String[] {"com.example.chat", "Chat"});
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // Plugin 0 is the clock colour list; item position 3 is expected below to colour the
        // calendar date 0xFF03A9F4.
        LockPluginActivity colours = Robolectric.buildActivity(LockPluginActivity.class,
                new Intent().putExtra("EXTRA_PLUGIN", 0)).setup().get();
        ((ListView) colours.findViewById(R.id.lv_plugin_color)).performItemClick(null, 3, 3);
        AppLauncherTabActivity shortcuts = Robolectric.setupActivity(AppLauncherTabActivity.class);
        RecyclerView apps = (RecyclerView) shortcuts.findViewById(R.id.recycler_protect_listapp);
        idleUntil(() -> {
            // 720 x 1280 px is the 360 x 640 dp screen from @Config at the xhdpi factor of 2;
            // measuring and laying out by hand makes the RecyclerView create its rows.
            apps.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            apps.layout(0, 0, 720, 1280);
            // More than one child is needed because the click goes to index 1.
            return apps.getChildCount() > 1;
        });
        apps.getChildAt(1).performClick();
        shortcuts.findViewById(R.id.button_protect_app).performClick();
        LockScreen lock = screenOff();
        assertEquals(0xFF03A9F4, ((TextView) lock.findViewById(R.id.plugin_calendar_date)).getCurrentTextColor());
        // appItems is a static list on LockScreenManager that fills after the lock screen is
        // built, hence the wait.
        idleUntil(() -> !LockScreenManager.appItems.isEmpty());
        assertEquals("com.example.chat", LockScreenManager.appItems.get(0).packageName);
    }

    @Test
    public void theCameraScreenTellsWhetherTheCameraOpensOverThePassword() {
        // With usage access ignored the screen says the camera opens after the password, and its
        // try button starts nothing.
        usageAccess(AppOpsManager.MODE_IGNORED);
        LockPluginCameraActivity camera = Robolectric.setupActivity(LockPluginCameraActivity.class);
        TextView state = (TextView) camera.findViewById(R.id.tv_plugin_camera_state);
        assertEquals(app.getString(R.string.plugin_camera_after_password), state.getText().toString());
        camera.findViewById(R.id.btn_plugin_camera_try).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppHost.install(app, new String[] {"com.example.camera", "Camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA});
        // The screen is built again because its state text is set at setup, and access is now
        // allowed and an app answering the still-image action is installed.
        camera = Robolectric.setupActivity(LockPluginCameraActivity.class);
        state = (TextView) camera.findViewById(R.id.tv_plugin_camera_state);
        assertEquals(app.getString(R.string.plugin_camera_over_password), state.getText().toString());
        camera.findViewById(R.id.btn_plugin_camera_try).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
    }
}
