/*
 * Checks the lock's core lifecycle under Robolectric. The service starts and screen-off adds a
 * LockScreen window; each test then takes it down with a slide, a PIN, the time passcode, a
 * pattern, a security answer, the backup password or an unlock broadcast, or shows that it never
 * comes up. Singletons are reset before each test, so preferences written with PrefDao, AppPrefs
 * or ConfigStore before screenOff decide which lock is built. Touches go to the lock window at
 * points computed from each view's window location. The main looper is idled or framed between
 * events, so the gestures' timing and animations run.
 */
package com.norvaria.headlines.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.text.format.DateFormat;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.PasswordSettingActivity;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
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
 * At xhdpi the 360 dp width is 720 px, so slide distances of 500 and 700 px are large fractions of
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newManager() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            // Each listed class must have a static field named instance. Clearing it makes the
            // next getInstance build anew from this test's application and preferences.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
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

    private void screenOff() {
        // No wait for messagingApps here; 500 ms of looper time after screen-off is enough for the
        // window to be added.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger on the slide-unlock view moves by dx, dy and lifts. */
    private void slide(View lock, float dx, float dy) {
        View handle = lock.findViewById(R.id.slide_unlock_view);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The finger starts at the centre of the slide-unlock view.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        lock.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal steps of dx/10 and dy/10, 16 ms apart, then the lift at the full offset,
        // followed by 1 s for the unlock animation. For example slide(lock, 500, 0) moves 50 px
        // per step over 160 ms.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            lock.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        lock.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void screenOffShowsTheLockAndASlideSidewaysUnlocks() {
        screenOff();
        LockScreen lock = lockWindow();
        assertNotNull(lock);
        assertNotNull(lock.findViewById(R.id.plugin_calendar_time));
        assertNotNull(lock.findViewById(R.id.layout_battery));
        android.net.Uri forecast = com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry.CONTENT_URI;
        // Exactly one content observer watches the forecast URI while the lock is up, and after
        // the slide none is left.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(forecast).size());
        slide(lock, 500, 0);
        assertNull(lockWindow());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(forecast).isEmpty());
    }

    @Test
    public void verticalModeUnlocksWithASlideUp() {
        // The test treats UNLOCK_MODE 1 as vertical, and the slide goes 700 px up.
        PrefDao.getInstance(app).putInt("UNLOCK_MODE", 1);
        screenOff();
        LockScreen lock = lockWindow();
        assertNotNull(lock);
        slide(lock, 0, -700);
        assertNull(lockWindow());
    }

    @Test
    public void theLockStaysDownInACallOrWhenTheLockerIsOff() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screenOff();
        assertNull(lockWindow());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call idle again, the locker switch being off keeps the lock down as well; only
        // the broadcast is sent again, and the service is not restarted.
        PrefDao.getInstance(app).putBoolean("ACTIVE_LOCKER_START", false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lockWindow());
    }

    @Test
    public void unlockForAnUnknownPackageStillRemovesTheLock() {
        screenOff();
        assertNotNull(lockWindow());
        Intent unlock = new Intent("com.norvaria.headlines.action.UNLOCK").setPackage(app.getPackageName());
        // The extra names a package that is not installed, and the lock must still be removed.
        unlock.putExtra("EXTRA_PKGNAME", "no.such.app");
        app.sendBroadcast(unlock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(lockWindow());
    }

    @Test
    public void bootAfterAShutdownBringsTheServiceBackLocked() {
        // The SHUT_DOWN flag set before boot makes the boot broadcast start LockScreenService with
        // the reboot-lock extra.
        new AppPrefs(app).putBoolean("SHUT_DOWN", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        Intent lockService = null;
        // Drains every started service and keeps the last one aimed at LockScreenService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (LockScreenService.class.getName().equals(started.getComponent().getClassName())) {
                lockService = started;
            }
        }
        assertNotNull(lockService);
        assertTrue(lockService.hasExtra("com.norvaria.headlines.action.REBOOT_LOCK"));
        // Starting the service with that intent brings the lock up without any screen-off
        // broadcast.
        Robolectric.buildService(LockScreenService.class, lockService).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(lockWindow());
    }

    @Test
    public void theActiveLockerSwitchStartsAndStopsTheService() {
        // Empties the queue of services started earlier, so the reads below see only what
        // restartLockScreenService does.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        PrefDao.getInstance(app).putBoolean("ACTIVE_LOCKER_START", false);
        LockerUtils.restartLockScreenService(app);
        assertNull(shadowOf(app).getNextStartedService());
        PrefDao.getInstance(app).putBoolean("ACTIVE_LOCKER_START", true);
        LockerUtils.restartLockScreenService(app);
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Time passes in frames and the window is drawn each frame, as the screen does. */
    private void frames(View root, long millis) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Steps of 16 ms; a call with 600 takes 38 steps, which is 608 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Presses the PIN on the pad of the password page (3 x 4 keys, 1 at the top left). */
    private void enterPin(View lock, String pin) {
        View pad = lock.findViewById(R.id.digit_locker);
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        // Keys are treated as squares one third of the pad's width on each side.
        float key = pad.getWidth() / 3f;
        for (char c : pin.toCharArray()) {
            int digit = c - '0';
            // Digits 1 to 9 fill rows 0 to 2 from left to right, and 0 sits in the middle column
            // of row 3. For example 8 gives column (8-1)%3 = 1 and row (8-1)/3 = 2, while 0 gives
            // column 1 and row 3.
            int column = digit == 0 ? 1 : (digit - 1) % 3;
            int row = digit == 0 ? 3 : (digit - 1) / 3;
            float x = at[0] + key * column + key / 2;
            float y = at[1] + key * row + key / 2;
            long down = SystemClock.uptimeMillis();
            lock.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Each key is held 80 ms, and 300 ms of frames follow before the next key.
            frames(lock, 80);
            lock.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            frames(lock, 300);
        }
    }

    @Test
    public void theRightPinUnlocksAndAWrongOneKeepsTheLock() {
        new com.norvaria.headlines.utils.ConfigStore(app).saveName("1234", 0);
        // Style 4 with password style 1 is the PIN setup these tests use; the pattern test uses 1
        // and 2.
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        screenOff();
        LockScreen lock = lockWindow();
        ((com.norvaria.headlines.ztui.lockscreen.BaseLockLayout) lock.findViewById(R.id.lock_workspace)).showPasswordPage();
        frames(lock, 600);
        enterPin(lock, "9999");
        frames(lock, 600);
        // One wrong PIN leaves the lock up with the menu still hidden.
        assertNotNull(lockWindow());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.ll_password_menu).getVisibility());
        enterPin(lock, "9998");
        enterPin(lock, "9997");
        enterPin(lock, "9996");
        frames(lock, 600);
        // the fourth failure offers the forgotten-password menu
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_password_menu).getVisibility());
        // After the menu image is tapped, the right PIN still unlocks.
        lock.findViewById(R.id.img_password_menu).performClick();
        frames(lock, 600);
        enterPin(lock, "1234");
        frames(lock, 600);
        assertNull(lockWindow());
    }

    @Test
    public void withTheTimePasscodeOnTheTimeNowUnlocksAfterTheSettingsAreSavedAgain() throws Exception {
        // Switches the time passcode on from the password settings screen.
        Robolectric.setupActivity(PasswordSettingActivity.class).findViewById(R.id.rl_setting_time_passcode).performClick();
        // a later process sets a new PIN: saving the unlock settings keeps the switch
        Field settings = UnlockSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        Intent newPin = new Intent().putExtra("UNLOCK_STYLE", 4).putExtra("PASSWORD_SET_TITLE", true);
        View setup = Robolectric.buildActivity(LockNumberActivity.class, newPin).setup().get().getWindow().getDecorView();
        // Entered twice, as the PIN and then its confirmation.
        enterPin(setup, "1234");
        enterPin(setup, "1234");
        screenOff();
        LockScreen lock = lockWindow();
        ((com.norvaria.headlines.ztui.lockscreen.BaseLockLayout) lock.findViewById(R.id.lock_workspace)).showPasswordPage();
        frames(lock, 600);
        // The current time as four digits, HHmm or hhmm to follow the 24-hour setting; at 9:05 pm
        // that is 2105 or 0905, not the stored 1234.
        enterPin(lock, new SimpleDateFormat(DateFormat.is24HourFormat(app) ? "HHmm" : "hhmm").format(new Date()));
        frames(lock, 600);
        assertNull(lockWindow());
    }

    /** Draws through the cells (row, column pairs) of the 3 x 3 pattern on the password page. */
    private void drawPattern(LockScreen lock, int... cells) {
        View grid = lock.findViewById(R.id.pattern_locker);
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            // Cells come as row, column pairs. x is taken from the column and y from the row, at
            // the centre of each cell.
            float x = at[0] + cell * cells[i + 1] + cell / 2;
            float y = at[1] + cell * cells[i] + cell / 2;
            // The first cell is the down and the rest are moves, 48 ms of frames apart. The lift
            // comes at the last cell, and 600 ms follow it.
            lock.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            frames(lock, 48);
            if (i + 2 == cells.length) {
                lock.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        frames(lock, 600);
    }

    @Test
    public void theRightPatternUnlocksAndAWrongOneKeepsTheLock() {
        // The stored cells (0,0), (1,1), (2,2), (2,1) are the path drawn for the unlocking attempt
        // below.
        new com.norvaria.headlines.utils.ConfigStore(app).saveItems(java.util.Arrays.asList(
                new com.norvaria.headlines.utils.PluginItem(0, 0), new com.norvaria.headlines.utils.PluginItem(1, 1),
                new com.norvaria.headlines.utils.PluginItem(2, 2), new com.norvaria.headlines.utils.PluginItem(2, 1)));
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 1);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 2);
        screenOff();
        LockScreen lock = lockWindow();
        ((com.norvaria.headlines.ztui.lockscreen.BaseLockLayout) lock.findViewById(R.id.lock_workspace)).showPasswordPage();
        frames(lock, 600);
        // Along the top row and then down to the right column's middle: a wrong path, so the lock
        // stays.
        drawPattern(lock, 0, 0, 0, 1, 0, 2, 1, 2);
        assertNotNull(lockWindow());
        drawPattern(lock, 0, 0, 1, 1, 2, 2, 2, 1);
        assertNull(lockWindow());
    }

    @Test
    public void aForgottenPinGivesWayToTheSecurityAnswerOrTheBackupPassword() {
        new com.norvaria.headlines.utils.ConfigStore(app).saveName("1234", 0);
        // Two names are stored: the PIN 1234 and the backup password spare.
        new com.norvaria.headlines.utils.ConfigStore(app).saveName("spare", 1);
        new AppPrefs(app).setUnlockPosition(1);
        new AppPrefs(app).setUnlockQuestion("Rex");
        new AppPrefs(app).putBoolean("AUTO_START_DIY", true);
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        screenOff();
        LockScreen lock = lockWindow();
        lock.findViewById(R.id.img_password_menu).performClick();
        lock.findViewById(R.id.tv_password_menu_forget).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_security_layout).getVisibility());
        ((android.widget.EditText) lock.findViewById(R.id.password_security_entry)).setText("Tom");
        // The wrong answer Tom keeps the lock up.
        lock.findViewById(R.id.security_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(lockWindow());
        ((android.widget.EditText) lock.findViewById(R.id.password_security_entry)).setText("Rex");
        lock.findViewById(R.id.security_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(lockWindow());

        // the keyboard's Done key in the answer field checks the answer too
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        lock = lockWindow();
        lock.findViewById(R.id.img_password_menu).performClick();
        lock.findViewById(R.id.tv_password_menu_forget).performClick();
        ((android.widget.EditText) lock.findViewById(R.id.password_security_entry)).setText("Rex");
        ((android.widget.EditText) lock.findViewById(R.id.password_security_entry)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(lockWindow());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        lock = lockWindow();
        lock.findViewById(R.id.img_password_menu).performClick();
        // The backup path checks the password entry against the second stored name.
        lock.findViewById(R.id.tv_password_menu_backup).performClick();
        ((android.widget.EditText) lock.findViewById(R.id.password_entry)).setText("spare");
        lock.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(lockWindow());
    }
}
