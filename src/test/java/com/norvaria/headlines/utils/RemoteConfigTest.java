/*
 * Checks how the app fetches its remote configuration and what it stores. Setup resets the
 * singletons and starts a StubServer, then starts LockScreenService and turns the screen off, so
 * the service's repeating alarm is scheduled and the lock screen is showing. configAlarm() finds
 * that alarm by its action and fires it. waitFor() then runs the main looper until the fetched
 * values reach the prefs or a wallpaper message appears in NotificationOverlay.notifications. A
 * separate test feeds PromoConfig hand-built JSON to pin down how missing keys and the once-only
 * first-run switches are handled.
 */
package com.norvaria.headlines.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.config.PromoConfig;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import com.norvaria.headlines.ztui.lockscreen.NotificationLayout;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemoteConfigTest {
    /**
     * Compared exactly against each saved intent's action, to pick the configuration alarm out of
     * all the scheduled ones.
     */
    private static final String UPDATE = "com.norvaria.headlines.action.UODATE_CONFIGURATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newPhone() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The message list is static and untouched by the instance reset, so it is emptied by
        // hand. Otherwise a card from an earlier test would satisfy hasWallpaperCard.
        NotificationOverlay.notifications.clear();
        server = StubServer.start();
        System.setProperty("headlines.server", server.url());
        // the service schedules the configuration alarm; the screen goes off and the lock shows
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The half-second idle lets the service's setup and the lock window finish before a test
        // looks for the alarm or the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("headlines.server");
    }

    /** The 4-hour alarm the service set goes off. */
    private void configAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // getSavedIntent reads the Intent held inside the alarm's PendingIntent, which is what
            // lets the alarm be matched by action.
            if (UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // interval is the repeat period in ms: 4 × 3 600 000 = 14 400 000, which is four
                // hours.
                assertEquals(4 * 3600000L, alarm.interval);
                // fireAlarm delivers the saved intent now, so no clock has to be moved four hours
                // ahead.
                alarms.fireAlarm(alarm);
                return;
            }
        }
        // Reached only when no scheduled alarm carries the action.
        throw new AssertionError("no configuration alarm");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each a 20 ms sleep plus 20 ms of looper time, which is about 10 s of
        // wall time. The sleep lets network threads finish, and the looper time delivers what they
        // post. Afterwards the condition must hold, or assertTrue fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only attached views count, so a removed window still in the shadow's list is
            // skipped. The first match of the type is returned, or null if none matches.
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    private boolean hasWallpaperCard() {
        for (com.norvaria.headlines.lockscreen.HeadlineItem item : NotificationOverlay.notifications) {
            // Matches on the message type alone; one item of type 5 anywhere in the list is
            // enough.
            if (item.getMessageType() == 5) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theScheduledFetchSetsThePrefsAndNewWallpapersShowAsACard() throws Exception {
        final BasePrefs prefs = new BasePrefs(app);
        final AppPrefs appPrefs = new AppPrefs(app);
        configAlarm();
        // Waiting until the search URL contains cc=us shows the fetched configuration was saved.
        // The other values are then checked without waiting, so they must be saved in the same
        // pass.
        waitFor(() -> prefs.getString("headlines_search_url", "").contains("cc=us"));
        assertEquals("http://www.searchthis.com/web?mgct=sb&o=PARTNER_ID&cc=us&q=%s", prefs.getString("headlines_search_url", ""));
        assertEquals(12, prefs.getInt("update_notice", 0));
        assertTrue(prefs.getBoolean("show_charge_ad", false));
        // the first wallpapers are only remembered
        waitFor(() -> appPrefs.getString("LATEST_WALLPAPER_URL_ONE", "").endsWith("hot_1_320x480.jpg"));
        assertFalse(hasWallpaperCard());

        // the wallpaper service publishes a new one; the next fetch tells of it
        HttpURLConnection post = (HttpURLConnection) new URL(server.url()
                + "/v1/diylocker/mainscreen/wallpaper/publish?category=hot&name=love_2.png").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
        configAlarm();
        // The second fetch finds a URL different from the stored one, so it adds the card and
        // stores the new URL.
        waitFor(this::hasWallpaperCard);
        assertTrue(appPrefs.getString("LATEST_WALLPAPER_URL_ONE", "").endsWith("love_2_320x480.jpg"));

        // on the lock screen the tools button opens the messages with the card first
        window(LockScreen.class).findViewById(R.id.fl_shortcut_tools).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // NotificationLayout is looked up as a window of its own, not inside the lock screen's
        // view tree.
        NotificationLayout messages = window(NotificationLayout.class);
        assertNotNull(messages);
        assertEquals(app.getString(R.string.message_wallpaper_updated_title),
                ((TextView) messages.findViewById(R.id.message_contenttitle)).getText().toString());
    }

    @Test
    public void withTheServerDownNothingChanges() throws Exception {
        // The property changes after setup, so only the alarm's fetch is pointed at port 1 on the
        // loopback address, where the stub is not listening.
        System.setProperty("headlines.server", "http://127.0.0.1:1");
        configAlarm();
        // There is no value to poll for, so the test sleeps 1 s for the request to fail, then runs
        // 5 s of looper time for anything it posts.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A null default shows the key was never written, as opposed to written empty.
        assertEquals(null, new BasePrefs(app).getString("headlines_search_url", null));
        assertEquals("", new AppPrefs(app).getString("LATEST_WALLPAPER_URL_ONE", ""));
        assertFalse(hasWallpaperCard());
    }

    /** PromoConfig: a missing number reads 0 and a missing switch false; the rest is kept. */
    @Test
    public void aConfigurationWithMissingKeys() throws Exception {
        BasePrefs prefs = new BasePrefs(app);
        // Numbers arrive as strings: "3" is stored as the int 3.
        JSONObject promote = new JSONObject().put("search_show_time", "3");
        JSONObject config = new JSONObject().put("headlines_promote", promote).put("headlines_search_url", "http://s.example/?q=%s");
        assertTrue(new PromoConfig(config).saveToPrefs(app));
        assertEquals(3, prefs.getInt("search_show_time", 0));
        assertEquals("http://s.example/?q=%s", prefs.getString("headlines_search_url", null));

        // The same JSON objects are changed and reused, so each save sees all the earlier keys
        // plus the new ones.
        promote.put("shuffle_box", "5");
        config.put("headlines_first", new JSONObject().put("news_show", true));
        // FIRST_CONFIG set to true lets the next save apply headlines_first, after which the flag
        // reads false.
        prefs.putBoolean("FIRST_CONFIG", true);
        assertTrue(new PromoConfig(config).saveToPrefs(app));
        assertEquals("http://s.example/?q=%s", prefs.getString("headlines_search_url", ""));
        // Both switches are absent from the input yet read false against a default of true, so
        // they were written as false.
        assertFalse(prefs.getBoolean("search_show", true));
        assertFalse(prefs.getBoolean("search_mode", true));
        assertFalse(prefs.getBoolean("FIRST_CONFIG", true));
        // the first-run switches are taken once only
        config.put("headlines_first", new JSONObject().put("news_show", false).put("search_mode", true));
        // FIRST_CONFIG is now false, so the new headlines_first values are ignored: news_show
        // stays true and search_mode stays false.
        new PromoConfig(config).saveToPrefs(app);
        assertTrue(prefs.getBoolean("news_show", false));
        assertFalse(prefs.getBoolean("search_mode", true));
    }
}
