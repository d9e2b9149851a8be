/*
 * Exercises the small single-purpose activities: the cleaner and system-lock notices, the update
 * window, the feedback and permission screens, and the dismiss window with its broadcast handling
 * and account check. Every test resets the app's static singletons first, then builds the activity
 * with an intent carrying the extra it reads and watches the outcome through Robolectric shadows:
 * visibility, finishing, the clipboard, started activities and window attributes. Timed behaviour
 * is reached by advancing the main looper's clock rather than by waiting.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The small screens: cleaner and system-lock notices, the update window, feedback, MIUI, the dismiss window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager and the state helpers are process-wide singletons: each test's phone gets new ones. */
    @Before
    public void newManager() throws Exception {
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            // getDeclaredField throws if a listed class has no field named instance, which fails
            // setup for every test here; set(null, null) works only because the field is static.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, which is how
     * the timed closes are reached.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only a down event at (10, 10) is sent, with no up; the tests rely on the down alone
        // closing the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void noticesShowWhatTheirKeyNamesAndCloseOnTheButton() {
        CleanNoticeActivity clean = Robolectric.buildActivity(CleanNoticeActivity.class,
                new Intent(app, CleanNoticeActivity.class).putExtra("EXTRA_CLEAN", "EXTRA_QIHU_CLEAN")).setup().get();
        // The EXTRA_CLEAN value picks which of the two panels shows; the other stays gone.
        assertEquals(View.VISIBLE, clean.findViewById(R.id.qihu_clean).getVisibility());
        assertEquals(View.GONE, clean.findViewById(R.id.cm_clean).getVisibility());
        clean.findViewById(R.id.button_know).performClick();
        assertTrue(clean.isFinishing());

        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class,
                new Intent(app, NoticeActivity.class).putExtra("EXTRA_NOTICE_KEY", "SKIP_SCREEN_LOCK")).setup().get();
        assertEquals(app.getString(R.string.notice_skip_screen_lock), ((TextView) notice.findViewById(R.id.tv_notice)).getText().toString());
        notice.findViewById(R.id.button_notice_know).performClick();
        assertTrue(notice.isFinishing());
        // With no EXTRA_NOTICE_KEY at all the notice finishes during setup.
        assertTrue(Robolectric.buildActivity(NoticeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theUpdateWindowClosesAfterFourSecondsOrOnATouch() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra("APPID", "com.example.app")).setup().get();
        // 3900 ms keeps the window open and 200 ms more (4100 in all) closes it, bounding the
        // timer between those two values.
        idle(3900);
        assertFalse(update.isFinishing());
        idle(200);
        assertTrue(update.isFinishing());
        // Built without APPID; a touch alone must close it.
        UpdateActivity touched = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        touch(touched.getWindow().getDecorView());
        assertTrue(touched.isFinishing());
    }

    @Test
    public void feedbackCopiesTheIdAndOpensWechatAndMiuiOpensThePermissionScreen() {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registers the chat component with a main/launcher filter so a lookup of that package's
        // launch activity resolves; without it no activity would be started for the assertion
        // below to read.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);

        WechatFeedbackActivity feedback = Robolectric.buildActivity(WechatFeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.copy_wechat_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the feedback_wechat_id string exactly, read from the first
        // clip item.
        assertEquals(app.getString(R.string.feedback_wechat_id), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        feedback.findViewById(R.id.enter_wechat).performClick();
        assertEquals(wechat, shadowOf(app).getNextStartedActivity().getComponent());

        SetMIUIActivity miui = Robolectric.buildActivity(SetMIUIActivity.class,
                new Intent(app, SetMIUIActivity.class).putExtra("SHOW_TITLE", true)).setup().get();
        assertEquals(View.VISIBLE, miui.findViewById(R.id.tv_miui_title).getVisibility());
        miui.findViewById(R.id.btn_miui_setting).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theDismissWindowTakesTheBrightnessAndClosesOnATouchOrWhenHidden() {
        DismissActivity dismiss = Robolectric.buildActivity(DismissActivity.class).setup().get();
        // The brightness arrives by broadcast after the window is up; idle(10) lets the receiver
        // run before the attributes are read.
        app.sendBroadcast(new Intent("com.norvaria.headlines.action.TOOL_SCREEN_BRIGHTNESS").putExtra("EXTRA_SCREEN_BRIGHTNESS", 51));
        idle(10);
        // The expected 0.2 is 51 / 255, checked within 0.001.
        assertEquals(0.2f, dismiss.getWindow().getAttributes().screenBrightness, 0.001f);
        touch(dismiss.getWindow().getDecorView());
        assertTrue(dismiss.isFinishing());

        DismissActivity hidden = Robolectric.buildActivity(DismissActivity.class).setup().get();
        // hide is static and takes only a context, so it reaches the open window without a
        // reference to it.
        DismissActivity.hide(app);
        idle(10);
        assertTrue(hidden.isFinishing());
    }

    @Test
    public void theGoogleAccountConfirmsTheUserAndThePinIsSetAgain() {
        // These three settings set up a PIN of 1234, the same setup SettingsTest uses before its
        // PIN check.
        new ConfigStore(app).saveName("1234", 0);
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        AccountManager accounts = AccountManager.get(app);
        // The shadow account manager is given both the authenticator and one account of that type,
        // so the confirmation has an account to work with.
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(new Account("user@gmail.com", "com.google"));
        // A dismiss window is up when the broadcast is sent; no reference to it is kept.
        Robolectric.buildActivity(DismissActivity.class).setup();

        app.sendBroadcast(new Intent("com.norvaria.headlines.action.GOOGLE"));
        idle(100);
        Intent setup;
        // Skips started activities until one carries PASSWORD_SET_TITLE; if none does, setup ends
        // null and the next line fails with a NullPointerException rather than an assertion
        // message.
        do {
            setup = shadowOf(app).getNextStartedActivity();
        } while (setup != null && !setup.hasExtra("PASSWORD_SET_TITLE"));
        assertEquals(LockNumberActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("PASSWORD_SET_TITLE", false));
    }
}
