/*
 * Exercises the app lock end to end on a simulated phone: the locked-package store, the main
 * screen's switch and add button, the recommended-apps and picker screens, and ApplockService
 * covering a locked app with the lock screen. install adds launchable packages, front records
 * foreground usage events and advances the main looper so the service's periodic check sees them,
 * and press taps digits on the PIN pad by position. The stores and foreground tracker live in
 * static fields, so newPhone clears them first. The started-activity and started-service queues
 * are used up as they are read, so each check sees only what happened since the last read.
 */
package com.norvaria.headlines.activity.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.activity.applock.model.AppLockStore;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stores and the foreground reader are process-wide: each test's phone gets new ones. */
    @Before
    public void newPhone() throws Exception {
        // Each listed class keeps its singleton in a static field named instance; setting it to
        // null makes the next getInstance build a new one on this test's application, so locked
        // packages and prefs from an earlier test cannot leak in.
        for (Class<?> cls : new Class<?>[] {AppLockStore.class, AppListManager.class, PrefDao.class,
                LockerDbHelper.class, ScreenStateHelper.class}) {
            set(cls, "instance", null);
        }
        set(ForegroundAppUtils.class, "lastTopActivity", null);
        set(ForegroundAppUtils.class, "lastEventTime", 0L);
    }

    /**
     * Writes a static field by name past private access; the null target works only for static
     * fields, and a missing name throws NoSuchFieldException, failing the setup.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The PIN 1234 of the number style, as its set-up screen saves it. */
    private void pin() {
        // Tests that skip pin() keep the default style, which the switch refuses, as
        // switchingOnNeedsAPasswordStyleAndUsageAccess shows.
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        new ConfigStore(app).saveName("1234", 0);
    }

    /** Another app on the phone, with a launcher activity. */
    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        Application app = RuntimeEnvironment.getApplication();
        // The package entry alone carries the label; the activity and the MAIN/LAUNCHER filter
        // added below make the package resolvable as a launchable app.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        // addActivityIfNotPresent returns the activity's info, whose label is set so the activity
        // and the package show the same name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The system records that the app came to the front. */
    private void front(String pkg) throws InterruptedException {
        // The event names pkg + ".MainActivity", the same class install() registers, and is
        // stamped with the current wall-clock time.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".MainActivity")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // the usage record is read on the wall clock: the next check comes a moment later
        Thread.sleep(2);
        // two rounds of the service's 500 ms check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Lets the app lists load on their background thread. */
    private static void loaded(View progress) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so results posted by the loader run, until the progress view is no longer visible;
        // on timeout it returns without error and leaves the assertions to catch it.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted in the same pass that hid the progress view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService(Class<?> cls) {
        // Drains the application's started-service queue and skips starts of other classes;
        // entries read here are gone, so a later call sees only newer starts, and null means no
        // start of cls since the last read.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    static void press(View pad, String pin) {
        // The pad is taken as a grid of square keys three across, laid out like a phone keypad
        // with 0 alone in the middle of the fourth row. For a 600-pixel pad, key is 200, and digit
        // 5 gives column (5-1)%3 = 1 and row (5-1)/3 = 1, so the touch lands at (300, 300); digit
        // 0 lands at (300, 700).
        float key = pad.getWidth() / 3f;
        for (char c : pin.toCharArray()) {
            int digit = c - '0';
            float x = key * (digit == 0 ? 1 : (digit - 1) % 3) + key / 2;
            float y = key * (digit == 0 ? 3 : (digit - 1) / 3) + key / 2;
            long down = SystemClock.uptimeMillis();
            // A down and an up 50 ms apart at the same point make one tap.
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            // 400 ms of looper time after each key lets whatever the pad posts, including handling
            // a completed PIN, run before the next key.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void theStoreKeepsEachLockedPackageOnce() {
        AppLockStore store = AppLockStore.getInstance(app);
        store.addPackage("com.example.chat");
        store.addPackage("com.example.notes");
        // Adding chat a second time leaves one entry, and the list keeps insertion order: chat,
        // then notes.
        store.addPackage("com.example.chat");
        assertEquals(Arrays.asList("com.example.chat", "com.example.notes"), store.getLockedPackages());
        // Removing a package keeps the remaining ones in their order.
        store.removePackage("com.example.chat");
        assertEquals(Collections.singletonList("com.example.notes"), store.getLockedPackages());
    }

    @Test
    public void theSwitchStartsTheServiceAndTurningItOffNeedsThePin() {
        pin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton lock = (CompoundButton) main.findViewById(R.id.sbtn_applock);
        // With a PIN set, turning the switch on stores APPLOCK_START and starts ApplockService.
        lock.performClick();
        assertTrue(PrefDao.getInstance(app).getBoolean("APPLOCK_START"));
        assertTrue(nextService(ApplockService.class) != null);

        // off: the PIN is asked for, and the lock stays on until it is given
        lock.performClick();
        // Turning off does not change anything directly; it first opens LockNumberActivity in
        // verify mode.
        Intent verify = shadowOf(main).getNextStartedActivity();
        assertEquals(LockNumberActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("verify_password", false));
        assertTrue(PrefDao.getInstance(app).getBoolean("APPLOCK_START"));
        // A cancelled verification must leave the switch checked and stop no service.
        shadowOf(main).receiveResult(verify, Activity.RESULT_CANCELED, null);
        assertTrue(lock.isChecked());
        assertNull(shadowOf(app).getNextStoppedService());

        lock.performClick();
        verify = shadowOf(main).getNextStartedActivity();
        // An OK result turns the switch off, clears APPLOCK_START and stops ApplockService.
        shadowOf(main).receiveResult(verify, Activity.RESULT_OK, null);
        assertFalse(lock.isChecked());
        assertFalse(PrefDao.getInstance(app).getBoolean("APPLOCK_START"));
        assertEquals(ApplockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchingOnNeedsAPasswordStyleAndUsageAccess() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton lock = (CompoundButton) main.findViewById(R.id.sbtn_applock);
        // the slide style has no password
        lock.performClick();
        assertFalse(lock.isChecked());
        // The refusal shows a toast asking for a password style, and the switch is put back
        // unchecked.
        assertEquals(main.getString(R.string.password_fingerprint_setstyle), ShadowToast.getTextOfLatestToast());

        pin();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying usage access for this app's uid makes the next click show a dialog instead,
        // still without storing the flag or starting the service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        lock.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PrefDao.getInstance(app).getBoolean("APPLOCK_START"));
        assertNull(nextService(ApplockService.class));
    }

    @Test
    public void addingAppsAsksForThePinThenOffersTheRecommendedAppsOnceThenThePicker() {
        pin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_applock_add).performClick();
        Intent verify = shadowOf(main).getNextStartedActivity();
        // The verify intent carries VERIFY_TYPE 3, and the loop below hands this same intent to
        // both LockNumberActivity runs.
        assertEquals(3, verify.getIntExtra("VERIFY_TYPE", 0));

        String[] next = {ApplockProtectActivity.class.getName(), ApplockTabActivity.class.getName()};
        for (String expected : next) {
            // Each round builds a fresh lock screen from the same intent. The first correct PIN
            // opens the recommended-apps screen and the second opens the picker, so the offer is
            // remembered between runs.
            LockNumberActivity check = Robolectric.buildActivity(LockNumberActivity.class, verify).setup().get();
            press(check.findViewById(R.id.digit_locker), "1234");
            assertEquals(expected, shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theFirstVisitLocksTheInstalledRecommendedApps() throws Exception {
        install("com.whatsapp", "WhatsApp");
        install("com.example.notes", "Notes");
        ApplockProtectActivity protect = Robolectric.buildActivity(ApplockProtectActivity.class).setup().get();
        TextView button = (TextView) protect.findViewById(R.id.button_protect_app);
        // The protect button stays disabled until the installed apps have been checked off the
        // main thread; this waits up to about five seconds for it.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one of the two installed apps counts as recommended, so the label is formatted with
        // 1, and the click locks just that package before opening the picker.
        assertEquals(protect.getString(R.string.button_protect, 1), button.getText().toString());
        button.performClick();
        assertEquals(Collections.singletonList("com.whatsapp"), AppLockStore.getInstance(app).getLockedPackages());
        assertEquals(ApplockTabActivity.class.getName(), shadowOf(protect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePickerLocksACheckedAppAndUnlocksARemovedOne() throws Exception {
        install("com.example.chat", "Chat");
        // With APPLOCK_START set, each change to the store is followed by a service start, so the
        // running service rereads the list.
        PrefDao.getInstance(app).putBoolean("APPLOCK_START", true);
        ApplockTabActivity picker = Robolectric.buildActivity(ApplockTabActivity.class).setup().get();
        loaded(picker.findViewById(R.id.progress_applock_tab));
        picker.findViewById(R.id.cb_protect_check).performClick();
        assertEquals(Collections.singletonList("com.example.chat"), AppLockStore.getInstance(app).getLockedPackages());
        // the service reads the store when it starts
        assertTrue(nextService(ApplockService.class) != null);

        // Switching to the locked tab and idling lets that tab show the chat row whose remove
        // button is clicked next.
        picker.findViewById(R.id.tv_tab_locked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.btn_plugin_remove).performClick();
        assertTrue(AppLockStore.getInstance(app).getLockedPackages().isEmpty());
        assertTrue(nextService(ApplockService.class) != null);
    }

    @Test
    public void aLockedAppIsCoveredUntilThePinLetsItThroughAndStaysOpenUntilItLeaves() throws Exception {
        pin();
        AppLockStore.getInstance(app).addPackage("com.example.chat");
        // Start id 1 begins the service's periodic foreground check.
        ServiceController<ApplockService> service = Robolectric.buildService(ApplockService.class).create().startCommand(0, 1);
        front("com.example.notes");
        // An unlocked app in front starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        front("com.example.chat");
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.example.chat", lock.getStringExtra("EXTRA_PACKAGENAME"));
        // Putting this app's own package in front matches the lock screen being on top, and
        // clearing the queue makes later reads start empty.
        front(app.getPackageName());
        shadowOf(app).clearNextStartedActivities();

        // the right PIN on the lock screen tells the service, and the app comes back
        service.withIntent(new Intent().putExtra("APPLOCK_VERIFY_PACKAGE", "com.example.chat")).startCommand(0, 2);
        front("com.example.chat");
        front("com.example.chat");
        assertNull(shadowOf(app).getNextStartedActivity());

        // it left: the next visit is locked again
        front("com.example.notes");
        front("com.example.chat");
        assertEquals(ApplockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockedAppIsCoveredWhenNothingWasSeenInFrontBeforeIt() throws Exception {
        pin();
        AppLockStore.getInstance(app).addPackage("com.example.chat");
        Robolectric.buildService(ApplockService.class).create().startCommand(0, 1);
        // A full second of checks passes with no usage events at all, so the first foreground app
        // the service ever sees is the locked one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        front("com.example.chat");
        assertEquals(ApplockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
