/*
 * Builds a ViewPager of LuckyPagerAdapter tabs, and builds the bottom navigation menu at run time
 * from the same title array, so each item's id equals its page index. Two listeners keep pager and
 * bar in step: selecting an item moves the pager, and a page change checks the matching item and
 * sets the title. The toolbar menu starts other screens. onPasswordSet, showSharePhotoDialog and
 * showMessage are public, and BaseFragment keeps its host typed as MainActivity so the tabs can
 * reach them.
 */
package com.norvaria.headlines.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.news.NewsSettingActivity;
import com.norvaria.headlines.activity.plugin.timer.TimerActivity;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ShareImageUtil;
import com.norvaria.headlines.utils.ShareUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.ztui.LuckyPagerAdapter;

/**
 * The main screen: lock style, wallpaper, password style and app lock tabs in a pager, switched
 * by the bottom navigation bar. EXTRA_NEED_UPDATE opens the wallpaper tab on its newest category.
 */
public class MainActivity extends BaseActivity {
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is the top-level screen, so no up arrow is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Read once: the adapter gets it here, and it also decides the starting tab below.
        boolean needUpdate = getIntent().getBooleanExtra("EXTRA_NEED_UPDATE", false);
        titles = getResources().getStringArray(R.array.main_tab_titles);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeping titles.length - 1 pages offscreen holds every tab in memory, so switching tabs
        // never destroys a fragment; with four titles the limit is 3.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        viewPager.setAdapter(new LuckyPagerAdapter(getSupportFragmentManager(), titles, needUpdate));

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        final Menu menu = bottomNavigation.getMenu();
        for (int i = 0; i < titles.length; i++) {
            // Item id and order both equal the index i, which lets the selection listener pass
            // getItemId straight to setCurrentItem. BottomNavigationView accepts at most five
            // items, so main_tab_titles must not grow past five.
            menu.add(Menu.NONE, i, i, titles[i]).setIcon(R.drawable.ic_tab);
        }
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                viewPager.setCurrentItem(item.getItemId());
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getItem(position) works only because items were added in index order; this
                // listener also covers swipes, which never go through the navigation listener.
                menu.getItem(position).setChecked(true);
                setTitle(titles[position]);
            }
        });
        // ViewPager does not call onPageSelected for the page it starts on, so the first title is
        // set by hand.
        setTitle(titles[0]);
        // the lock screen runs while the locker is active; nothing else starts it on a new install
        if (config.getBoolean("ACTIVE_LOCKER_START")) {
            startService(new Intent(this, LockScreenService.class));
        }
        if (needUpdate) {
            // Index 1 is the wallpaper tab; because the page listener is already registered, this
            // call also updates the bar's checked item and the title.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * The toolbar's menu opens Settings, the news settings, the couple timer, VIP and About; the
     * wallpaper tab's own item goes on to its fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item only starts a screen with a plain Intent, so the switch picks the
        // class and a single startActivity below launches it.
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                screen = SettingsAcrivity.class;
                break;
            case R.id.menu_news_settings:
                screen = NewsSettingActivity.class;
                break;
            case R.id.menu_timer:
                screen = TimerActivity.class;
                break;
            case R.id.menu_vip:
                screen = VIPSettingActivity.class;
                break;
            case R.id.menu_about:
                screen = AboutActivity.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * A password style was set up: ask the security question the first time, else save.
     */
    public void onPasswordSet() {
        showUnlockQuestion();
    }

    /**
     * Offers to share a picture of the new lock screen.
     */
    public void showSharePhotoDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_photo_title)
                .setMessage(R.string.share_photo_message)
                .setPositiveButton(R.string.share_photo_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The share banner is built first and sharing starts right after, both
                        // inside the positive button; Cancel does neither.
                        ShareImageUtil.createLockerShareBanner(MainActivity.this, lockSettings,
                                config.getInt("UNLOCK_STYLE"), config.getInt("UNLOCK_MODE"),
                                ScreenInfo.getInstance(), 0);
                        ShareUtils.shareToFacebook(MainActivity.this, 3);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public void showMessage(int resId) {
        // Wraps ToastUtils with this activity as the context.
        ToastUtils.showToast(this, resId);
    }
}
