/*
 * Covers weather from the choice of city to its display. Picking a city in WeatherCityActivity
 * requests a sync, WeatherSyncAdapter fetches from the StubServer into the forecast table, and the
 * lock screen and WeatherOverlay read that table. Setup resets the singletons and points the app
 * at the stub. sync() runs the adapter on its own thread while running the main looper, and
 * storeForecast() writes a row directly, with no network involved. The unit setting, the
 * cached-weather message and a locale's short weekday name are checked too.
 */
package com.norvaria.headlines.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.WeatherCityActivity;
import com.norvaria.headlines.activity.plugin.WeatherSettingActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.cache.ImageCache;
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
import com.talvivia.android.weatherlibrary.sync.AccountSyncHelper;
import com.talvivia.android.weatherlibrary.sync.WeatherSyncAdapter;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry;
import com.talvivia.android.weatherviewlibrary.WeatherOverlay;
import com.talvivia.android.weatherviewlibrary.util.DateUtils;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherSyncTest {
    /**
     * Built from the sync helper's name and type, so it equals the account the app registers, and
     * sync status and onPerformSync refer to that one.
     */
    private static final Account ACCOUNT = new Account(AccountSyncHelper.ACCOUNT_NAME, AccountSyncHelper.ACCOUNT_TYPE);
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
        server = StubServer.start();
        System.setProperty("headlines.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("headlines.server");
    }

    private void screenOff() {
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The user picks a city on the city screen. */
    private void pickCity(String name) {
        // Builds a new activity on every call. Each position whose item equals the name is
        // clicked, with the id equal to the position.
        ListView list = Robolectric.buildActivity(WeatherCityActivity.class).setup().get()
                .findViewById(R.id.lv_weather_city);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /** The sync manager runs the adapter on its own thread; the main thread goes on meanwhile. */
    private SyncResult sync() throws Exception {
        final SyncResult result = new SyncResult();
        final ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(AccountSyncHelper.AUTHORITY);
        final WeatherSyncAdapter adapter = new WeatherSyncAdapter(app, true);
        // onPerformSync blocks on network I/O, so it runs off the main thread. Anything it posts
        // to the main looper would never run if this thread only waited with join.
        Thread thread = new Thread(() -> adapter.onPerformSync(ACCOUNT, new Bundle(), AccountSyncHelper.AUTHORITY, client, result));
        thread.start();
        // join(10) waits at most 10 ms and alternates with idle(), so posted tasks keep running
        // until the adapter returns.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        // A last idle runs whatever the adapter posted just before it ended. The client is closed
        // only after that.
        shadowOf(Looper.getMainLooper()).idle();
        client.close();
        return result;
    }

    private int forecastRows() {
        // Counts every row, with no projection or filter.
        try (Cursor cursor = app.getContentResolver().query(ForecastEntry.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void storeForecast(String code, String temp) {
        ContentValues values = new ContentValues();
        // The row holds the nesting the display reads: query, results, channel, item, condition,
        // with a code and a temp.
        values.put(ForecastEntry.COLUMN_JSON, "{\"query\":{\"results\":{\"channel\":{\"item\":{\"condition\":"
                + "{\"code\":\"" + code + "\",\"temp\":\"" + temp + "\"}}}}}}");
        app.getContentResolver().insert(ForecastEntry.CONTENT_URI, values);
        // idle lets the insert's change notification reach observers, so the views can update
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static int icon(View root, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aPickedCitysWeatherIsSyncedAndShownOnTheLockScreen() throws Exception {
        // The account exists and one sync was already requested with auto-sync on before the test
        // did anything.
        assertEquals(1, AccountManager.get(app).getAccountsByType(AccountSyncHelper.ACCOUNT_TYPE).length);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, AccountSyncHelper.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncAutomatically);
        screenOff();
        LockScreen lock = window(LockScreen.class);
        // Before any sync the temperature is blank.
        assertEquals("", text(lock, R.id.weather_temperature));

        pickCity("London");
        // Picking a city makes a second request. The sync itself is then run by hand through
        // sync().
        assertEquals(2, status.syncRequests);
        SyncResult result = sync();
        assertFalse(result.hasError());
        // the calendar plugin's observer re-reads the forecast table while the lock is up
        assertEquals("8°C", text(lock, R.id.weather_temperature));
        assertEquals(R.drawable.weather_rain, icon(lock, R.id.weather_condition));
    }

    @Test
    public void noCityAnUnknownCityOrADownServerStoreNoForecast() throws Exception {
        // With no city stored, the sync reports no error and writes no row.
        assertFalse(sync().hasError());
        assertEquals(0, forecastRows());

        ContentValues city = new ContentValues();
        city.put(CityEntry.COLUMN_WOEID, "1");
        city.put(CityEntry.COLUMN_NAME, "Nowhere");
        app.getContentResolver().insert(CityEntry.CONTENT_URI, city);
        // A city whose woeid the stub does not know counts as one I/O exception.
        assertEquals(1, sync().stats.numIoExceptions);

        pickCity("Paris");
        server.stop();
        // With the server down the fetch also ends in one I/O exception, and still no row is
        // written.
        assertEquals(1, sync().stats.numIoExceptions);
        assertEquals(0, forecastRows());
    }

    @Test
    public void anUnknownConditionCodeShowsTheUnknownIcon() {
        screenOff();
        LockScreen lock = window(LockScreen.class);
        // Code 3200 maps to no known condition. The temp "50" shows as 10°C because the stored
        // value is Fahrenheit: (50 − 32) × 5 / 9 = 10.
        storeForecast("3200", "50");
        assertEquals("10°C", text(lock, R.id.weather_temperature));
        assertEquals(R.drawable.weather_unknown, icon(lock, R.id.weather_condition));
    }

    @Test
    public void aTapWithoutACityOpensTheCityScreenWithACityTheOverlay() {
        screenOff();
        tap(window(LockScreen.class), R.id.weather_container);
        // Without a city the tap opens WeatherCityActivity instead of the overlay.
        assertNull(window(WeatherOverlay.class));
        assertEquals(WeatherCityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pickCity("Tokyo");
        // Temp 52 gives (52 − 32) × 5 / 9 ≈ 11.1, shown as 11°C, and code 30 gives the cloudy
        // icon.
        storeForecast("30", "52");
        screenOff();
        tap(window(LockScreen.class), R.id.weather_container);
        WeatherOverlay overlay = window(WeatherOverlay.class);
        assertEquals("Tokyo", text(overlay, R.id.weather_city));
        assertEquals("11°C", text(overlay, R.id.weather_overlay_temperature));
        assertEquals(R.drawable.weather_cloudy, icon(overlay, R.id.weather_overlay_condition));
        // Closing removes only the overlay; the lock screen stays attached.
        tap(overlay, R.id.weather_close);
        assertNull(window(WeatherOverlay.class));
        assertNotNull(window(LockScreen.class));

        // settings: the overlay goes, the settings screen opens, and its unit is the overlay's next one
        tap(window(LockScreen.class), R.id.weather_container);
        tap(window(WeatherOverlay.class), R.id.weather_setting);
        assertNull(window(WeatherOverlay.class));
        assertEquals(WeatherSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Clicking the Fahrenheit button in a fresh settings activity stores the unit, so the next
        // overlay shows the raw 52°F.
        Robolectric.buildActivity(WeatherSettingActivity.class).setup().get()
                .findViewById(R.id.rb_weather_unit_fahrenheit).performClick();
        screenOff();
        tap(window(LockScreen.class), R.id.weather_container);
        assertEquals("52°F", text(window(WeatherOverlay.class), R.id.weather_overlay_temperature));
    }

    @Test
    public void theWeatherMessageShowsTheCachedWeatherOnly() {
        screenOff();
        NotificationOverlay.notifications.clear();
        Intent message = new Intent("com.norvaria.headlines.action.SHOW_APP_MESSAGE").putExtra("EXTRA_MESSAGE_TYPE", 3);
        LockerApplication.currentWeather = null;
        // The same broadcast is sent twice, first with no cached weather and then with some.
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotificationOverlay.notifications.isEmpty());

        LockerApplication.currentWeather = new ImageCache("London", "8°C", R.drawable.weather_rain);
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset straight after the broadcast is handled, so later tests start without cached
        // weather.
        LockerApplication.currentWeather = null;
        assertEquals(1, NotificationOverlay.notifications.size());
        // The message title is the cached city and temperature joined by one space.
        assertEquals("London 8°C", NotificationOverlay.notifications.get(0).getTitle());
    }

    @Test
    @Config(qualifiers = "en-rGB-w360dp-h640dp-xhdpi")
    public void aWeekdaysShortNameIsItsOwnWhereTheWeekStartsOnMonday() {
        // With the en-GB locale an already short name comes back unchanged.
        assertEquals("Mon", DateUtils.getShortWeekday("Mon"));
    }
}
