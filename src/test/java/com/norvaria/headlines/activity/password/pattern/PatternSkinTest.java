/*
 * Covers pattern-lock skins end to end under Robolectric, against a StubServer started for each
 * test whose url is set as the headlines.server system property. Before each test, the static
 * instance fields of the app's singletons are cleared by reflection so state from another test
 * does not carry over. After each test, the server is stopped and the property cleared.
 * openManager goes from the skin screen to the manager and waits for its online list. The tests
 * then download a skin, apply it and check that the lock screen's pattern view draws with it, or
 * check that a failed download or a broken zip adds nothing.
 */
package com.norvaria.headlines.activity.password.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.activity.password.pattern.adapter.PatternAdapter;
import com.norvaria.headlines.activity.password.pattern.data.PatternDao;
import com.norvaria.headlines.activity.password.pattern.presenter.PatternPresenter;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.AppHost;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.LockPatternView;
import com.norvaria.headlines.ztui.lockscreen.BaseLockLayout;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The pattern skins: the online skins downloaded on the manager screen, chosen and drawn by the pattern lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatternSkinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The failure test stops the server early and sets this field to null, so stopServer skips it.
     */
    private StubServer server;

    @Before
    public void newPhone() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class, UnlockSettings.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and the test fails in setup. Setting it to null drops the object an earlier
            // test left behind.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A new stub is started for each test, and its url stays in headlines.server until
        // stopServer clears it.
        server = StubServer.start();
        System.setProperty("headlines.server", server.url());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Clearing the property keeps a later test from seeing a stopped server's url.
        System.clearProperty("headlines.server");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with a 20 ms sleep, about 4 seconds in all, and idles the main
        // looper on each pass so results posted from other threads are delivered. On timeout it
        // returns quietly, and the caller's own assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The skin screen opens the manager, whose list of online skins comes from the server. */
    private LockPatternManagerActivity openManager(LockPatternActivity skins, ShadowActivity.IntentForResult[] started)
            throws InterruptedException {
        // add_pattern starts the manager for a result. The request is stored in started[0] so the
        // test can later hand the manager's result back to the skin screen with the same intent.
        skins.findViewById(R.id.add_pattern).performClick();
        started[0] = shadowOf(skins).getNextStartedActivityForResult();
        final LockPatternManagerActivity manager = Robolectric.buildActivity(LockPatternManagerActivity.class,
                started[0].intent).setup().get();
        // The stub's list is expected to hold three skins, and waiting on the count covers the
        // asynchronous fetch.
        waitFor(() -> ((ListView) manager.findViewById(R.id.pattern_list)).getCount() == 3);
        return manager;
    }

    @Test
    public void thePasswordTabsPatternStyleOpensTheSkinsWhichAskForAPatternBeforeTheStyleChanges() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the style list fill its rows before a child is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // the first style of the pattern row: unlock style 1
        ((ListView) main.findViewById(R.id.lv_style_password)).getChildAt(1).findViewById(R.id.background_layout).performClick();
        // Picking a pattern style opens the skin screen for a result instead of changing the style
        // directly.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.class.getName(), opened.getComponent().getClassName());
        LockPatternActivity skins = Robolectric.buildActivity(LockPatternActivity.class, opened).setup().get();
        // Apply first asks for a pattern to be drawn, and the stored unlock style stays 0 until
        // one is set.
        skins.findViewById(R.id.button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent draw = shadowOf(skins).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternSetupActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals(0, PrefDao.getInstance(app).getInt("UNLOCK_STYLE"));
        // the drawing is left: Apply asks for it again (not for the skins again)
        shadowOf(skins).receiveResult(draw, Activity.RESULT_CANCELED, null);
        skins.findViewById(R.id.button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockPatternSetupActivity.class.getName(),
                shadowOf(skins).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anOnlineSkinIsDownloadedChosenAndDrawnByThePatternLock() throws Exception {
        // Seeds a saved four-point pattern and the pattern styles, so both the skin screen and the
        // lock screen treat a pattern as already set.
        new ConfigStore(app).saveItems(Arrays.asList(new PluginItem(0, 0), new PluginItem(1, 1),
                new PluginItem(2, 2), new PluginItem(2, 1)));
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 1);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 2);
        LockPatternActivity skins = Robolectric.buildActivity(LockPatternActivity.class).setup().get();
        ViewPager pager = (ViewPager) skins.findViewById(R.id.pager);
        // Before any download, the pager has four tabs.
        assertEquals(4, pager.getAdapter().getCount());

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        LockPatternManagerActivity manager = openManager(skins, started);
        ListView list = (ListView) manager.findViewById(R.id.pattern_list);
        assertEquals("Neon", list.getItemAtPosition(0));
        // Tapping the first online skin queues its download. AppHost.runDownloads then runs the
        // queued work, after which a toast confirms the skin was added and the manager sets
        // RESULT_OK.
        list.performItemClick(null, 0, 0);
        AppHost.runDownloads(app);
        assertEquals(app.getString(R.string.pattern_added), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // The manager's result is passed back by hand. After it, the skin screen has a fifth tab,
        // titled neon, at index 4.
        shadowOf(skins).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertEquals("neon", pager.getAdapter().getPageTitle(4));

        // the neon tab: its first skin (blue), then save
        pager.setCurrentItem(4, false);
        // Idling lets the pager create the fragment for tab 4 so that its grid view exists.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) ((PatternAdapter) pager.getAdapter()).getItem(4).getView();
        grid.performItemClick(null, 0, 0);
        skins.findViewById(R.id.float_button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing that skin and applying it stores 1002 as the pattern resource type.
        assertEquals(1002, new com.norvaria.headlines.prefs.BasePrefs(app).getInt("PATTERN_RESOURCE_TYPE", 0));

        // Starting the lock service and sending screen-off is expected to add the lock window.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LockScreen lock = null;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists every added view. The last attached LockScreen is kept,
        // and if none was added, lock stays null and the next line fails.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                lock = (LockScreen) view;
            }
        }
        ((BaseLockLayout) lock.findViewById(R.id.lock_workspace)).showPasswordPage();
        // skinNormal is private, so it is read by reflection from the lock window's pattern view
        // after the password page is shown.
        Field skin = LockPatternView.class.getDeclaredField("skinNormal");
        skin.setAccessible(true);
        Bitmap normal = (Bitmap) skin.get(lock.findViewById(R.id.pattern_locker));
        assertNotNull(normal);
        // blue_normal.png of the neon skin is 8 x 8; the built-in skins are larger
        assertEquals(8, normal.getWidth());
    }

    @Test
    public void aSkinThatFailsToDownloadOrUnpackIsNotAdded() throws Exception {
        LockPatternActivity skins = Robolectric.buildActivity(LockPatternActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        LockPatternManagerActivity manager = openManager(skins, started);
        ((ListView) manager.findViewById(R.id.pattern_list)).performItemClick(null, 1, 1);
        // the server is gone when the phone fetches the zip
        server.stop();
        // Nulling the field keeps the @After hook from stopping the server a second time.
        server = null;
        // The queued download now fails, so a failure toast and RESULT_CANCELED are expected.
        AppHost.runDownloads(app);
        assertEquals(app.getString(R.string.pattern_download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());

        // a downloaded file that is no zip
        File broken = new File(LockerUtils.getPatternPath(app, "broken.zip"));
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        // addPattern is expected to return null for this file, and the dao is expected to hold
        // four entries.
        assertNull(new PatternPresenter(app, false).addPattern("broken.zip", "http://host/broken.zip"));
        assertEquals(4, new PatternDao(app).queryAll().size());
    }
}
