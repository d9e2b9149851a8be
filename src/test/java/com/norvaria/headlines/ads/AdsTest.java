/*
 * Robolectric tests cover the lock screen's ad placements and the ad SDK's loading order. Setup
 * nulls the static instance field of each singleton the lock service uses, so each test builds
 * them anew against a fresh stub server named in headlines.server. lockedPhone starts
 * LockScreenService and turns the screen off, so the lock view is added as a window. Tests then
 * send broadcasts, alarms and battery changes, and look for window views and ad text through the
 * shadow window manager. The last tests drive NativeAdLoader and NativeAdManager directly, with
 * adapters that answer never or at once and a Result that keeps the last ad or error.
 */
package com.norvaria.headlines.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.dorlelor.adsdk.AdListener;
import com.dorlelor.adsdk.adapter.NativeAdLoader;
import com.dorlelor.adsdk.adapter.NativeAdapter;
import com.dorlelor.adsdk.adapter.NativeAdManager;
import com.dorlelor.adsdk.model.BaseNativeAd;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.AppHost;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.WindowAdManager;
import com.norvaria.headlines.utils.ads.LockScreenAd;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.WindowAdView;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void newPhone() throws Exception {
        // Each class must declare a static field named instance; getDeclaredField throws otherwise
        // and setup fails.
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class,
                LockScreenAd.class, WindowAdManager.class}) {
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

    /** Lets the main looper run until the condition holds, while Volley answers on its threads. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each moving the looper clock 50 ms and sleeping 20 ms of real time
        // for Volley, so the condition gets up to 10 s of simulated time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the first view of that type among the window manager's root views, or null when
     * there is none; the lock and the boost window are added as windows, so their roots are
     * enough.
     */
    private <T extends View> T window(Class<T> type) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix; a prefix such as
     * "Sponsored" matches any ad title.
     */
    private static View findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void screen(boolean on) {
        // Half a second of looper time lets the screen receivers react before the caller checks.
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void lockedPhone() {
        // The service must be created and started before the screen-off broadcast, since it is
        // what reacts to it.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 0);
        screen(false);
        assertNotNull(window(LockScreen.class));
    }

    @Test
    public void whileChargingTheLockShowsTheConfiguredAdCardAndItsClickUnlocks() throws Exception {
        // Set before locking, so the lock reads it when charging starts.
        new BasePrefs(app).putBoolean("show_charge_ad", true);
        lockedPhone();
        // Sent sticky, so receivers registered later still get the charging state, here charging
        // on AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Screen on then off shows the lock again, now with the charging state.
        screen(true);
        screen(false);
        final LockScreen lock = window(LockScreen.class);
        waitFor(() -> findText(lock, "Sponsored facebook_YOUR_SLOT_ID_A") != null);
        View card = findText(lock, "Sponsored facebook_YOUR_SLOT_ID_A");
        // The ad text itself has no click listener, so the walk climbs to the nearest ancestor
        // that has one.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The lock window is gone after the click, which is the unlock.
        assertNull(window(LockScreen.class));
    }

    @Test
    public void aCleanShowsTheBoostWindowWithItsAdAndClosingReturnsToTheLock() throws Exception {
        lockedPhone();
        // The clean broadcast alone brings up the boost window over the lock.
        app.sendBroadcast(new Intent("com.norvaria.headlines.action.CLEAN_MOBILE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(window(WindowAdView.class));
        waitFor(() -> findText(window(WindowAdView.class), "Sponsored facebook_YOUR_SLOT_ID_B") != null);
        window(WindowAdView.class).findViewById(com.norvaria.headlines.R.id.ad_close).performClick();
        // Two seconds lets the close finish; the boost window is removed and the lock stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(window(WindowAdView.class));
        assertNotNull(window(LockScreen.class));
    }

    @Test
    public void theMemoryCardComesAtSeventyPercentInUse() throws Exception {
        lockedPhone();
        // the memory check is the lock service's alarm
        AppHost.memory(app, 69);
        // The alarm is rung by hand, since nothing else makes the lock service run its memory
        // check.
        AppHost.ringAlarm(app, "CHECK_MEMORY_USAGE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String title = app.getString(com.norvaria.headlines.R.string.message_memory_clean_title);
        assertNull(findText(window(LockScreen.class), title));
        AppHost.memory(app, 70);
        AppHost.ringAlarm(app, "CHECK_MEMORY_USAGE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(findText(window(LockScreen.class), title));
    }

    @Test
    public void theBoostWindowTakenAwayShowsAgainOnTheNextClean() throws Exception {
        lockedPhone();
        // The second round shows that a boost window taken away comes back on the next clean.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("com.norvaria.headlines.action.CLEAN_MOBILE"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            waitFor(() -> findText(window(WindowAdView.class), "Sponsored") != null);
            // Sending this message to WindowAdManager takes the window away without its close
            // button, as the assert below checks.
            WindowAdManager.getInstance(app).sendMessage(196613);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNull(window(WindowAdView.class));
        }
    }

    /** A network that never answers. */
    public static class SilentAdapter extends NativeAdapter {
        /**
         * loadNative never calls the listener, so the loader must give up on this adapter by
         * itself.
         */
        @Override protected void loadNative(Context context, Map<String, String> extras, NativeListener listener) { }
        @Override protected void registerNativeView(View view) { }
        @Override protected void unregisterNativeView() { }
        @Override protected void reLoad() { }
        @Override protected void destroy() { }
    }

    /** A network that answers inside its load call. */
    public static class QuickAdapter extends SilentAdapter {
        /**
         * The ad is delivered before loadNative returns, so the loader must handle an answer that
         * arrives during its own call.
         */
        @Override protected void loadNative(Context context, Map<String, String> extras, NativeListener listener) {
            BaseNativeAd ad = new BaseNativeAd();
            ad.setTitle("quick");
            listener.onAdLoaded(ad);
        }
    }

    /**
     * Keeps only the last ad and the last error reported.
     */
    private static class Result implements AdListener {
        BaseNativeAd ad;
        String error;
        @Override public void onAdLoaded(BaseNativeAd nativeAd) { ad = nativeAd; }
        @Override public void onAdError(String reason) { error = reason; }
        @Override public void onAdClicked() { }
    }

    @Test
    public void aSilentOrMissingNetworkGivesWayToTheNextAndAFailedConfigIsAnError() throws Exception {
        Map<String, Map<String, String>> params = new HashMap<>();
        // Extras are keyed by adapter class name; the third network gets placement_id p1.
        params.put("com.dorlelor.mobileads.FacebookNative", Collections.singletonMap("placement_id", "p1"));
        Result result = new Result();
        // Tried in list order: a silent adapter, a class that does not exist, then the third
        // network.
        new NativeAdLoader(app, Arrays.asList(SilentAdapter.class.getName(), "com.example.NoSuchNetwork",
                "com.dorlelor.mobileads.FacebookNative"), params, result).loadAdapter();
        // After 9 s of looper time there is still no ad; 2 s more bring the third network's ad.
        // The silent adapter is given up on within that window, and the missing class is passed
        // over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertNull(result.ad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Sponsored p1", result.ad.getTitle());

        // With the server stopped, the manager's config request fails and the listener gets an
        // error and no ad.
        server.stop();
        final Result failed = new Result();
        NativeAdManager manager = new NativeAdManager(app, "key", "slot");
        manager.setListener(failed);
        manager.startLoading();
        waitFor(() -> failed.error != null);
        assertNull(failed.ad);
        // A new server is started, so stopServer has a running one to stop.
        server = StubServer.start();
    }

    @Test
    public void aNetworkAnsweringAtOnceKeepsItsAd() {
        Result result = new Result();
        new NativeAdLoader(app, Arrays.asList(QuickAdapter.class.getName(), "com.dorlelor.mobileads.FacebookNative"),
                Collections.singletonMap("com.dorlelor.mobileads.FacebookNative", Collections.singletonMap("placement_id", "p1")),
                result).loadAdapter();
        // 11 s matches the window in which the previous test's third network answered; the quick
        // ad still holds, so the first answer is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertEquals("quick", result.ad.getTitle());
    }

    @Test
    public void aNewLoadDropsTheShownAdAndAReleasedManagerLoadsNothing() throws Exception {
        final Result result = new Result();
        NativeAdManager manager = new NativeAdManager(app, "key", "slot");
        manager.setListener(result);
        manager.startLoading();
        waitFor(() -> result.ad != null);
        View shown = new View(app);
        // Registering the view attaches the ad to it, and the second load below must detach it.
        manager.registerView(shown);
        final BaseNativeAd first = result.ad;
        manager.startLoading();
        waitFor(() -> result.ad != first);
        // The new load took the click listener off the view that showed the previous ad.
        assertFalse(shown.hasOnClickListeners());

        // released while its config is on the way
        Result released = new Result();
        NativeAdManager late = new NativeAdManager(app, "key", "slot");
        late.setListener(released);
        late.startLoading();
        // Idling lets the config request reach the queue before the manager is released.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, since the lambda cannot assign a local variable.
        final boolean[] answered = {false};
        RequestQueueHolder.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
        late.release();
        // Waiting for the request to finish shows the answer arrived after release and still
        // produced no ad.
        waitFor(() -> answered[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(released.ad);
    }
}
