/*
 * Drives MainActivity under Robolectric and checks its shell: four pages in a ViewPager kept in
 * step with a four-item bottom bar, the content each page inflates, the toolbar menu's launches,
 * and the start page chosen by an intent extra. Each test builds a fresh activity through setup(),
 * so no state passes between tests.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.news.NewsSettingActivity;
import com.norvaria.headlines.activity.plugin.timer.TimerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void fourTabsEachShowTheirContentAndTheBarSwitchesThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever setup posted to the main looper so the pages' adapters are filled before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        BottomNavigationView bar = (BottomNavigationView) main.findViewById(R.id.bottom_navigation);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, bar.getMenu().size());
        assertEquals(2, ((GridView) main.findViewById(R.id.grid_lock_style)).getAdapter().getCount());
        assertEquals(4, ((ListView) main.findViewById(R.id.lv_style_password)).getAdapter().getCount());
        assertTrue(main.findViewById(R.id.tab_layout) != null);
        assertTrue(main.findViewById(R.id.sbtn_applock) != null);
        // 2 is passed as a menu item id; the assertions expect page 2 and its title, so the bar's
        // item ids are taken to match page positions.
        bar.setSelectedItemId(2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.main_tab_password), main.getTitle().toString());
    }

    @Test
    public void theToolbarMenuOpensSettingsNewsSettingsTimerVipAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // items and screens are parallel arrays: entry i of one must be the launch target of entry
        // i of the other.
        int[] items = {R.id.menu_settings, R.id.menu_news_settings, R.id.menu_timer, R.id.menu_vip, R.id.menu_about};
        Class<?>[] screens = {SettingsAcrivity.class, NewsSettingActivity.class, TimerActivity.class,
                VIPSettingActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.performIdentifierAction(items[i], 0));
            // getNextStartedActivity consumes the record, so each pass sees only the activity its
            // own item started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void needUpdateOpensTheWallpaperTab() {
        Intent intent = new Intent().putExtra("EXTRA_NEED_UPDATE", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Read straight after setup with no looper idle, so the page must be chosen during
        // creation.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
