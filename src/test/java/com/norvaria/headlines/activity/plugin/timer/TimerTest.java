package com.norvaria.headlines.activity.plugin.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleInfo;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleTimerDb;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimerTest {
    private static final long DAY = 24 * 3600 * 1000L;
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

    /** Opens the details screen the timer list asked for, types the title and saves. */
    private void save(TimerActivity timers, String title) {
        ShadowActivity.IntentForResult asked = shadowOf(timers).getNextStartedActivityForResult();
        TimerDetailsActivity details = Robolectric.buildActivity(TimerDetailsActivity.class, asked.intent).setup().get();
        ((EditText) details.findViewById(R.id.et_timer_title)).setText(title);
        details.findViewById(R.id.btn_timer_save).performClick();
        shadowOf(timers).receiveResult(asked.intent, shadowOf(details).getResultCode(), null);
    }

    private static String title(ListView list, int position) {
        return ((CoupleInfo) list.getAdapter().getItem(position)).title;
    }

    private CoupleInfo store(String title, int type, long time, int noticeType) {
        CoupleInfo info = new CoupleInfo();
        info.title = title;
        info.type = type;
        info.time = time;
        info.noticeType = noticeType;
        info.description = title + " tomorrow";
        CoupleTimerDb db = new CoupleTimerDb(app);
        db.addTimer(info);
        db.close();
        return info;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void aTimerIsAddedEditedAndDeleted() {
        TimerActivity timers = Robolectric.setupActivity(TimerActivity.class);
        ListView list = (ListView) timers.findViewById(R.id.recl_plug_timer);
        timers.findViewById(R.id.fbtn_plugin_timer_other).performClick();
        save(timers, "Trip");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Trip", title(list, 0));
        list.performItemClick(null, 0, 0);
        save(timers, "Holiday");
        assertEquals("Holiday", title(list, 0));
        // only one couples timer
        timers.findViewById(R.id.fbtn_plugin_timer_couples).performClick();
        save(timers, "Us");
        timers.findViewById(R.id.fbtn_plugin_timer_couples).performClick();
        assertNull(shadowOf(timers).getNextStartedActivityForResult());
        CoupleTimerDb db = new CoupleTimerDb(app);
        assertEquals(2, db.loadTimers().size());
        // the delete button behind the swiped row
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Us", db.loadTimers().get(0).title);
        db.close();
    }

    @Test
    public void onlyATimerDueWithin48HoursGetsAMorningReminderThatDeletingCancels() {
        long today = NetworkUtils.setTimeOfDay(System.currentTimeMillis(), 0, 0);
        store("Soon", 100000, today + DAY + DAY / 2, 1);
        store("Later", 100000, today + 3 * DAY, 1);
        store("Birthday", 100001, NetworkUtils.setYear(today - DAY, NetworkUtils.getYear(today) - 30), 1);
        ActivityController<TimerActivity> timers = Robolectric.buildActivity(TimerActivity.class).setup();
        timers.pause().stop().destroy();
        assertEquals(1, alarms().size());
        assertEquals(NetworkUtils.setTimeOfDay(today + DAY, 8, 0), alarms().get(0).getTriggerAtMs());
        TimerActivity again = Robolectric.setupActivity(TimerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) ((ListView) again.findViewById(R.id.recl_plug_timer)).getChildAt(0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(0, alarms().size());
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

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDueTimerShowsOnTheLockScreenOrElseInTheStatusBar() {
        long tomorrow = NetworkUtils.setTimeOfDay(System.currentTimeMillis(), 0, 0) + DAY;
        store("Anniversary", 100002, tomorrow, 1);
        store("Dentist", 100000, tomorrow, 0);
        Robolectric.buildActivity(TimerActivity.class).setup().pause().stop().destroy();
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(lockWindow(), "Anniversary tomorrow"));
        assertTrue(!shows(lockWindow(), "Dentist tomorrow"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean inStatusBar = false;
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            inStatusBar |= "Dentist tomorrow".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        assertTrue(inStatusBar);
    }
}
