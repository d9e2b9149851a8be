/*
 * Exercises the lock screen's message features end to end under Robolectric. Each test resets the
 * process-wide state and installs fake apps, then stores the chosen apps. It starts
 * LockScreenService and sends a screen-off broadcast so a LockScreen window is added.
 * Notifications then go in through LockNotificationListener, and the test reads the windows found
 * through the shadow WindowManager. Simulated time moves only when the main looper is idled, so
 * idle, frames and waitFor advance it explicitly, and frames also draws the root view every step.
 * The static stores in NotificationOverlay, LockScreenService and LockScreenManager are shared by
 * every test and are emptied in newPhone.
 */
package com.norvaria.headlines.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.notification.NotificationAppManager;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.LockNotificationListener;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import com.norvaria.headlines.ztui.lockscreen.NotifyListAdapter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The qualifiers give a 360 x 640 dp screen at xhdpi, which is 720 x 1280 px; the 720 and 1280
 * used by layout and centre are those pixel sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first post and kept for the rest of the test. Later getActiveNotifications and
     * onNotificationRemoved calls must go to the same instance that received the posts.
     */
    private LockNotificationListener listener;

    /** The manager, the state helpers and the stores are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newPhone() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and setup fails. Setting it to null makes the next getInstance
        // build a new object bound to this test's application.
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, NotificationCacheManager.class,
                NotificationAppManager.class, com.norvaria.headlines.activity.plugin.applauncher.data.AppLauncherDb.class,
                com.norvaria.headlines.utils.SystemToggles.class, com.norvaria.headlines.utils.MediaButtonHelper.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // These static lists and the counter are not held by the singletons, so they are emptied
        // separately; otherwise cards, rows or app lists from an earlier test would leak into the
        // next one.
        NotificationOverlay.notifications.clear();
        NotificationOverlay.unreadCount = 0;
        LockScreenService.messagingApps.clear();
        LockScreenManager.appItems.clear();
        com.norvaria.headlines.run.PhoneProvider.clear();
        // An empty listener setting means notification access starts off in every test, and
        // grantAccess turns it on only where a test needs it.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due within it,
     * delayed posts included.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Another app is installed, with a launcher activity. */
    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        // The label is the package name itself, so any row that shows an app's title shows its
        // package, which the picker test matches on.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable(0xff3366cc));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The ACTION_MAIN and CATEGORY_LAUNCHER filter lets queries for launchable activities find
        // the app, and gives opened() a component in that package to see.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The apps chosen in the notification screens, as they store them; preview on. */
    private void choose(String... pkgs) throws Exception {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (String pkg : pkgs) {
            // Every chosen app is also installed, so the stored package always resolves in the
            // package manager.
            install(pkg);
            ContentValues row = new ContentValues();
            row.put("pkgname", pkg);
            rows.add(row);
        }
        // One row per package in argument order, each carrying only the pkgname column.
        NotificationCacheManager.getInstance(app).insertAll(rows);
        new AppPrefs(app).putBoolean("NOTIFICATION_PREVIEW", true);
    }

    /** The user has let the app read notifications in the system's settings. */
    private void grantAccess() {
        // The platform reads this setting as a colon-separated list of flattened component names,
        // so this single entry names only this app's listener.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, LockNotificationListener.class).flattenToString());
    }

    private void screenOff() throws Exception {
        // One service instance per call: create, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // waitFor sleeps in real time as well as idling the looper, so the service's loading of
        // messagingApps can finish. Screen-off is sent only once that list is filled, so the lock
        // comes up with the chosen apps known.
        waitFor(() -> !LockScreenService.messagingApps.isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 500 ms of looper time lets the delayed work the broadcast schedules add the window
        // before tests look for it.
        idle(500);
    }

    /** The app posts a notification; the system hands it to the app's listener. */
    private StatusBarNotification post(String pkg, int id, String title, String text) {
        if (listener == null) {
            listener = Robolectric.buildService(LockNotificationListener.class).create().get();
        }
        Notification notification = new Notification.Builder(app, "m").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(text).build();
        // The tag is null, so posts with the same package and id share one key; the replace and
        // withdraw cases in theCentresListKeepsOneRowPerNotificationInStepWithItsStore rely on
        // that.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification goes into the shadow's active list before the callback, so
        // getActiveNotifications includes it and a later cancel can be seen as its removal from
        // that list.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // 100 ms lets the work the callback posts reach the lock window and the centre.
        idle(100);
        return sbn;
    }

    private LockScreen lockWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first LockScreen that is still attached, or null when none is; tests read
        // null as unlocked.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    /** The titles of the cards in the lock screen's message list (all of them: laid out tall enough, then back). */
    private List<String> cards() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = lockWindow().findViewById(R.id.message_layout);
        // 300 ms of frames lets pending adapter changes and item animations settle before children
        // are read.
        frames(list.getRootView(), 300);
        // RecyclerView binds children only for rows that fit, so a 4000 px height makes every card
        // a child and none is missed.
        layout(list, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.message_contenttitle)).getText().toString());
        }
        // Puts the list back to a normal height so later touches and card lookups act on the usual
        // layout.
        layout(list, 736);
        return titles;
    }

    private static void layout(View view, int height) {
        // Both specs are EXACTLY, so the view gets exactly 720 px of width and the given height
        // whatever its layout parameters ask for. The layout keeps the view's current left and
        // top.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + 720, view.getTop() + height);
    }

    private View card(String title) {
        RecyclerView list = lockWindow().findViewById(R.id.message_layout);
        // Looks only at children that are currently bound, so it finds a card only after cards()
        // or another layout has run. When nothing matches it returns null, and the caller's next
        // call on it throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.message_contenttitle)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger swipes the card sideways, frame by frame as the screen draws. */
    private void swipe(View card) {
        View root = card.getRootView();
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // The finger starts a quarter of the way into the card, at its vertical middle.
        float x = at[0] + card.getWidth() / 4f;
        float y = at[1] + card.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 px apart, each after a 16 ms frame, carry the finger 500 px right over
        // about 160 ms before it lifts at that point.
        for (int i = 1; i <= 10; i++) {
            frames(root, 16);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + 50 * i, y, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x + 500, y, 0));
        // A second of frames lets the dismiss animation and the removal it triggers run to the
        // end.
        frames(root, 1000);
    }

    /** Whether an activity of that app was started (it came to the front). */
    private boolean opened(String pkg) {
        Intent started;
        boolean opened = false;
        // Drains every started activity, so a later call sees only new starts. The result is true
        // if any of them targets pkg.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component never count.
            opened |= started.getComponent() != null && pkg.equals(started.getComponent().getPackageName());
        }
        return opened;
    }

    private void frames(View root, long millis) {
        // The 1 x 1 bitmap only gives draw a target; nothing it draws is checked.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, about one frame at 60 Hz; for example millis 100 gives 7 steps, at t =
        // 0, 16 and so on up to 96, which is 112 ms in all.
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    @Test
    public void aChosenAppsNotificationBecomesACardAndATapUnlocksIntoTheApp() throws Exception {
        choose("com.whatsapp");
        // Installed but not chosen, so it has no row in the notification cache store.
        install("org.telegram.messenger");
        screenOff();
        post("com.whatsapp", 7, "Ann", "Hello");
        post("org.telegram.messenger", 8, "Bob", "Hi");
        // an app not chosen stays off the lock screen, but the notification centre keeps it
        assertTrue(cards().contains("Ann"));
        assertTrue(!cards().contains("Bob"));
        // Index 0 is the newest entry, and Bob's notification came after Ann's.
        assertEquals("Bob", NotificationOverlay.notifications.get(0).getTitle());
        card("Ann").performClick();
        idle(500);
        // The tap takes the lock window down as well as starting an activity of the card's app.
        assertNull(lockWindow());
        assertTrue(opened("com.whatsapp"));
    }

    @Test
    public void aSwipeRemovesTheCardAndCancelsTheNotificationAndTheLastCardBringsTheSliderBack() throws Exception {
        choose("com.whatsapp");
        screenOff();
        idle(2500);
        StatusBarNotification ann = post("com.whatsapp", 7, "Ann", "Hello");
        StatusBarNotification bob = post("com.whatsapp", 8, "Bob", "Hi");
        View lock = lockWindow();
        frames(lock, 100);
        swipe(card("Ann"));
        assertTrue(!cards().contains("Ann"));
        // Two notifications were active, and the swipe cancelled Ann's through the listener, which
        // leaves one in the shadow's active list.
        assertEquals(1, listener.getActiveNotifications().length);
        // the system reports the notification the app cancelled as removed
        listener.onNotificationRemoved(ann);
        // the app withdraws the other one: its card goes, and with the last card the slider is back in full
        for (String title : cards()) {
            if (!"Bob".equals(title)) {
                swipe(card(title));
            }
        }
        assertEquals(java.util.Arrays.asList("Bob"), cards());
        // While a card remains, the slider is faded below full alpha.
        assertTrue(lockWindow().findViewById(R.id.slide_unlock_view).getAlpha() < 1f);
        listener.onNotificationRemoved(bob);
        frames(lock, 500);
        assertEquals(0, cards().size());
        // With no cards left the slider is at alpha 1, within 0.01.
        assertEquals(1f, lockWindow().findViewById(R.id.slide_unlock_view).getAlpha(), 0.01f);
    }

    @Test
    public void theAppsChosenInTheNotificationScreensReachTheLockScreen() throws Exception {
        install("com.whatsapp");
        install("org.telegram.messenger");
        install("com.example.game");
        // Access is already granted before the settings screen opens.
        grantAccess();
        // The service runs before the screens, so the save at the end can fill messagingApps
        // without another start.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        android.app.Activity settings = Robolectric.buildActivity(
                com.norvaria.headlines.activity.notification.NotificationActivity.class).setup().get();
        // back from the system's access screen: preview on, and the messaging apps to choose from
        shadowOf(settings).callOnActivityResult(33, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(new AppPrefs(app).getBoolean("NOTIFICATION_PREVIEW", false));
        // The settings activity's next started intent opens the picker, and buildActivity gets
        // that intent so the picker sees its extras.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        android.app.Activity picker = Robolectric.buildActivity(
                com.norvaria.headlines.activity.notification.ShowNotificationActivity.class, pick).setup().get();
        RecyclerView rows = picker.findViewById(R.id.recycler_protect_listapp);
        // The adapter is set only after the apps are loaded.
        waitFor(() -> rows.getAdapter() != null);
        layout(rows, 1280);
        // the messaging apps come checked, the game is not offered; telegram is unchecked by a tap
        assertEquals(3, rows.getAdapter().getItemCount());
        for (int i = 1; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched on their title, which install set to the package name.
            if ("org.telegram.messenger".equals(((TextView) row.findViewById(R.id.tv_protect_title)).getText().toString())) {
                row.performClick();
            }
        }
        picker.findViewById(R.id.button_protect_app).performClick();
        idle(200);
        // The picker's confirm button starts the tab screen, and its intent is fed to
        // buildActivity as before.
        Intent tab = shadowOf(picker).getNextStartedActivity();
        android.app.Activity chooser = Robolectric.buildActivity(
                com.norvaria.headlines.activity.plugin.notification.NotificationTabActivity.class, tab).setup().get();
        waitFor(() -> ((RecyclerView) chooser.findViewById(R.id.recycler_protect_listapp)).getAdapter() != null);
        chooser.findViewById(R.id.button_protect_app).performClick();
        idle(100);
        // Confirming in the tab screen finishes it.
        assertTrue(chooser.isFinishing());
        waitFor(() -> LockScreenService.messagingApps.contains("com.whatsapp"));
        // The list must be exactly the app left checked; the unchecked one must not appear.
        assertEquals(java.util.Arrays.asList("com.whatsapp"), LockScreenService.messagingApps);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 5 ms real sleep and 10 ms of looper time, about 2 s and 4 s. When
        // the limit is reached it returns without failing, and the caller's next assertion is what
        // reports it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle(10);
        }
    }

    @Test
    public void missedCallsTextsUpdatesAndSetUpArriveAsHeadlines() throws Exception {
        // The system messaging package is chosen, so its posts become cards.
        choose("com.android.mms");
        // the configuration has named a newer version than the one installed
        new com.norvaria.headlines.prefs.BasePrefs(app).putInt("version_code", 2);
        screenOff();
        idle(2500);
        // The update card and the three set-message cards must all be present. The message
        // argument prints every card title when the check fails.
        assertTrue(cards().toString(), cards().containsAll(java.util.Arrays.asList(app.getString(R.string.update_title),
                app.getString(R.string.set_message_left_title), app.getString(R.string.set_message_right_title),
                app.getString(R.string.set_message_title))));
        // an unanswered call: the lock steps aside while it rings and comes back with the missed call
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5550101");
        idle(100);
        assertNull(lockWindow());
        // PhoneProvider.add takes the URI and then alternating column names and values. The missed
        // call is logged before the ringing ends, so it is there when the lock comes back.
        com.norvaria.headlines.run.PhoneProvider.add(android.provider.CallLog.Calls.CONTENT_URI, "number", "5550101",
                "name", "", "type", android.provider.CallLog.Calls.MISSED_TYPE, "date", System.currentTimeMillis());
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE, "5550101");
        idle(2500);
        // waitFor repeats cards(), and the looper time in each round lets the call log be read.
        waitFor(() -> cards().contains(app.getString(R.string.missed_call_title)));
        assertTrue(cards().contains(app.getString(R.string.missed_call_title)));
        // a text message: its card shows the inbox's latest message
        com.norvaria.headlines.run.PhoneProvider.add(android.net.Uri.parse("content://sms/inbox"),
                "address", "5550102", "body", "See you at 8", "date", System.currentTimeMillis());
        post("com.android.mms", 3, "Messages", "1 new message");
        // The card for this post is titled with the sender's address and shows the inbox's latest
        // body, not the notification's own text.
        assertEquals("See you at 8", ((TextView) card("5550102").findViewById(R.id.message_contenttext)).getText().toString());
    }

    private View centre() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Finds the attached NotificationLayout window and lays it out at full screen size so its
        // lists bind rows. It returns null once the centre is closed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof com.norvaria.headlines.ztui.lockscreen.NotificationLayout && view.isAttachedToWindow()) {
                layout(view, 1280);
                return view;
            }
        }
        return null;
    }

    @Test
    public void theNotificationCentreShowsTheMessagesAndItsTogglesSwitchThePhone() throws Exception {
        choose("com.whatsapp");
        install("com.example.maps");
        com.norvaria.headlines.activity.plugin.applauncher.data.AppLauncherDb.getInstance(app)
                .saveApps(java.util.Arrays.asList("com.example.maps"));
        grantAccess();
        screenOff();
        // The manager's app list must be loaded before the centre opens, or the recent-apps list
        // would be empty.
        waitFor(() -> !LockScreenManager.appItems.isEmpty());
        post("com.whatsapp", 7, "Ann", "Hello");
        // The shortcut-tools button opens the notification centre window.
        lockWindow().findViewById(R.id.fl_shortcut_tools).performClick();
        idle(100);
        View centre = centre();
        RecyclerView list = centre.findViewById(R.id.recycler_notify);
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.message_contenttitle)).getText().toString());
        // The last child of the list is the clear-all row, after the message rows.
        assertNotNull(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_message_clear));
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean wifiWas = wifi.isWifiEnabled();
        centre.findViewById(R.id.tool_wifi).performClick();
        // The toggle flips wifi from whatever state it was in.
        assertEquals(!wifiWas, wifi.isWifiEnabled());
        // The pause is wall-clock time, which looper idling does not advance, so the taps are
        // spaced as a user's would be.
        Thread.sleep(850);
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
        centre.findViewById(R.id.tool_ringer_mode).performClick();
        // One tap moves the ringer from normal to vibrate.
        assertEquals(android.media.AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Thread.sleep(850);
        centre.findViewById(R.id.tool_light).performClick();
        // centre() is looked up again so the new layout includes the brightness bar the light
        // toggle brings up.
        assertNotNull(centre().findViewById(R.id.seekbar_light));
        // a recent app opens past the lock, and the centre closes
        Thread.sleep(850);
        ((RecyclerView) centre().findViewById(R.id.recycler_app_commonly)).getChildAt(0).performClick();
        idle(500);
        assertNull(centre());
        assertNull(lockWindow());
        assertTrue(opened("com.example.maps"));
    }

    @Test
    public void theCentresListKeepsOneRowPerNotificationInStepWithItsStore() throws Exception {
        choose("com.whatsapp", "com.example.mail");
        grantAccess();
        screenOff();
        // The centre opens before the posts, so its list receives each row as it arrives.
        lockWindow().findViewById(R.id.fl_shortcut_tools).performClick();
        post("com.whatsapp", 7, "Ann", "Hello");
        StatusBarNotification cal = post("com.example.mail", 9, "Cal", "Invoice");
        // the same notification again replaces its row and moves it to the top
        StatusBarNotification ann = post("com.whatsapp", 7, "Ann", "Hello again");
        // a chat app's other conversation under the same id keeps its own row
        post("com.whatsapp", 7, "Dee", "Yo");
        List<String> rows = new ArrayList<>();
        List<String> store = new ArrayList<>();
        RecyclerView list = centre().findViewById(R.id.recycler_notify);
        // Stops before the last child, which is the clear-all row.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.message_contenttext)).getText().toString());
        }
        for (HeadlineItem item : NotificationOverlay.notifications) {
            store.add(item.getText());
        }
        // Four posts give three rows, newest first: Ann's first post was replaced by her repeat,
        // and Dee's was kept beside it.
        assertEquals(java.util.Arrays.asList("Yo", "Hello again", "Invoice"), rows);
        assertEquals(rows, store);
        // the app withdraws a notification: its rows go from the list and the store alike
        listener.onNotificationRemoved(ann);
        idle(100);
        // Two items left, Cal's row and the clear-all row. Hello again and Yo, the two rows under
        // Ann's key, both went.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Invoice", NotificationOverlay.notifications.get(0).getText());
        // with the last one withdrawn the "clear all" row goes too and the centre says it is empty
        listener.onNotificationRemoved(cal);
        idle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, centre().findViewById(R.id.rl_no_info).getVisibility());
        // clear all: the list and the store are empty and the centre says so
        post("com.example.mail", 10, "Cal", "Receipt");
        // Lays the list out again so the new row and its clear-all row are bound as children.
        centre();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_message_clear).performClick();
        // A second lets the clear-all animation and removal finish.
        idle(1000);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, NotificationOverlay.notifications.size());
        assertEquals(View.VISIBLE, centre().findViewById(R.id.rl_no_info).getVisibility());
    }

    @Test
    public void aTapOnAnOlderRowOfTheCentreTakesThatRow() throws Exception {
        choose("com.whatsapp", "com.example.mail");
        grantAccess();
        screenOff();
        lockWindow().findViewById(R.id.fl_shortcut_tools).performClick();
        post("com.whatsapp", 7, "Ann", "Hello");
        // Lays the list out with Ann's row alone, before Cal's is inserted on top.
        centre();
        post("com.example.mail", 9, "Cal", "Invoice");
        RecyclerView list = centre().findViewById(R.id.recycler_notify);
        // Ann's row was laid out before Cal's came on top of it
        list.getChildAt(1).performClick();
        assertEquals(1, NotificationOverlay.notifications.size());
        assertEquals("Cal", NotificationOverlay.notifications.get(0).getTitle());
    }

    private static HeadlineItem row(String title) {
        HeadlineItem item = new HeadlineItem();
        item.setTitle(title);
        // The unique id is the title, so each title is its own row.
        item.setUniqueId(title);
        item.setPackageName("com.example.mail");
        return item;
    }

    @Test
    public void theCentresAdapterTellsWhereRowsGoAndKeepsItsStoreInStep() {
        List<Integer> inserted = new ArrayList<>();
        int[] cleared = {0};
        // The callback counts how often the adapter reports that the list has emptied.
        NotifyListAdapter adapter = new NotifyListAdapter(app, () -> cleared[0]++);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Records only the start position of each insertion event.
                inserted.add(start);
            }
        });
        // the first row, then the "clear all" row after it
        adapter.insertItem(row("Ann"));
        assertEquals(java.util.Arrays.asList(0, 1), inserted);
        // a row moved: the store moves with it
        adapter.insertItem(row("Cal"));
        // Cal's row was inserted at 0 above Ann's, and moving 0 to 1 puts Ann back at index 0 of
        // the store.
        adapter.onItemMove(0, 1);
        assertEquals("Ann", NotificationOverlay.notifications.get(0).getTitle());
        // a dismissal after its row has gone empties the list: the centre is told, and the next row gets a "clear all" row again
        adapter.onItemDismissed(null, 5);
        assertEquals(1, cleared[0]);
        adapter.insertItem(row("Dee"));
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void theMusicPanelShowsWhatThePlayerSendsAndItsKeysReachThePlayer() throws Exception {
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music reported active is what lets the lock show the music panel for the broadcast
        // below.
        shadowOf(audio).setIsMusicActive(true);
        screenOff();
        app.sendBroadcast(new Intent("com.norvaria.headlines.metachanged").putExtra("track", "Song")
                .putExtra("artist", "Singer").putExtra("playing", true));
        idle(100);
        View lock = lockWindow();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_music).getVisibility());
        // The big title joins track and artist with a hyphen.
        assertEquals("Song-Singer", ((TextView) lock.findViewById(R.id.tv_music_title_big)).getText().toString());
        android.widget.ImageView play = lock.findViewById(R.id.btn_music_play_big);
        // While playing, the button shows the pause image.
        assertEquals(R.drawable.music_pause_big, shadowOf(play.getDrawable()).getCreatedFromResId());
        lock.findViewById(R.id.btn_music_next_big).performClick();
        Thread.sleep(850);
        lock.findViewById(R.id.btn_music_prev_big).performClick();
        List<Integer> keys = new ArrayList<>();
        for (android.view.KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Each key is encoded as its code times 10 plus its action, so a key's down (0) and up
            // (1) events stay distinct; next pressed once gives NEXT*10, then NEXT*10+1.
            keys.add(key.getKeyCode() * 10 + key.getAction());
        }
        // Each button sends a down and then an up, next's before previous's.
        assertEquals(java.util.Arrays.asList(android.view.KeyEvent.KEYCODE_MEDIA_NEXT * 10,
                android.view.KeyEvent.KEYCODE_MEDIA_NEXT * 10 + 1, android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS * 10,
                android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS * 10 + 1), keys);
        // paused, as the player says
        app.sendBroadcast(new Intent("com.norvaria.headlines.metachanged").putExtra("track", "Song")
                .putExtra("artist", "Singer").putExtra("playing", false));
        idle(100);
        assertEquals(R.drawable.music_play_big, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void musicPlayingBeforeTheLockComesUpShowsItsTrack() throws Exception {
        shadowOf((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // The broadcast is sticky, so a receiver the lock registers after it was sent still gets
        // the track.
        app.sendStickyBroadcast(new Intent("com.norvaria.headlines.metachanged").putExtra("track", "Song")
                .putExtra("artist", "Singer").putExtra("playing", true));
        screenOff();
        assertEquals("Song-Singer", ((TextView) lockWindow().findViewById(R.id.tv_music_title_big)).getText().toString());
    }

    @Test
    public void theBatteryPluginShowsTheLevelAndChargingWhenTheScreenComesOnAndTheClockFollowsTheTime() throws Exception {
        screenOff();
        // Level 15, charging, plugged into AC. Sticky, so a receiver registered after it was sent
        // still gets it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC));
        idle(100);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(500);
        View lock = lockWindow();
        assertEquals("15%", ((TextView) lock.findViewById(R.id.battery_text)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.battery_charg_stat).getVisibility());
        // More than a minute passes before the tick. The clock must then show the current time,
        // formatted kk:mm or h:mm to follow the device's 24-hour setting.
        idle(61000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertEquals(android.text.format.DateFormat.format(android.text.format.DateFormat.is24HourFormat(app) ? "kk:mm" : "h:mm",
                java.util.Calendar.getInstance()).toString(),
                ((TextView) lock.findViewById(R.id.plugin_calendar_time)).getText().toString());
    }
}
