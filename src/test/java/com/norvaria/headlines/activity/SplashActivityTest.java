/*
 * Follows SplashActivity's two paths, chosen by the FIRST_INSTALL flag in BasePrefs: on a first
 * launch the start button leads to MainActivity, records the install and the version code, and
 * pins a news shortcut when its box is checked; on later launches MainActivity follows a timer,
 * which back cancels, and a stored version code below the current one switches the locker on.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.AppInfo;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchStartsMainWithTheNewsShortcut() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        CheckBox news = (CheckBox) splash.findViewById(R.id.checkbox_splash_news);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_splash_news).getVisibility());
        // Checking the box before the start click is what leads to the news shortcut; get(0) below
        // throws if nothing was pinned.
        news.setChecked(true);
        splash.findViewById(R.id.btn_splash_start).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        BasePrefs prefs = new BasePrefs(splash);
        assertFalse(prefs.getBoolean("FIRST_INSTALL", true));
        assertEquals(AppInfo.getVersionCode(splash), prefs.getInt("VERSION_CODE", -1));
        assertEquals("news", splash.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void laterLaunchGoesToMainAfterTwoSecondsAndAnUpgradeActivatesTheLocker() {
        BasePrefs prefs = new BasePrefs(RuntimeEnvironment.getApplication());
        prefs.putBoolean("FIRST_INSTALL", false);
        // Storing one less than the current version code makes this launch count as an upgrade.
        prefs.putInt("VERSION_CODE", AppInfo.getVersionCode(RuntimeEnvironment.getApplication()) - 1);
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).putBoolean("ACTIVE_LOCKER_START", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The start button is absent on a later launch.
        assertNull(splash.findViewById(R.id.btn_splash_start));
        // 1900 ms starts nothing and 200 ms more (2100 in all) starts MainActivity, putting the
        // delay between those bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefDao.getInstance(splash).getBoolean("ACTIVE_LOCKER_START"));
    }

    @Test
    public void backBeforeTheTwoSecondsKeepsTheMainScreenClosed() {
        new BasePrefs(RuntimeEnvironment.getApplication()).putBoolean("FIRST_INSTALL", false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the activity destroyed before the delay ends; idling 3000 ms, past
        // the 2100 ms that sufficed above, must still start nothing.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
