/*
 * Supplies the pages of a fragment pager, one per entry in the titles array, with the titles as
 * page labels. Position 0 is a lock-style page, 1 a wallpaper-category page, 2 a password-style
 * page, and every other position an app-lock page. Only the lock-style fragment is kept, so other
 * code can reach it through getLockStyleFragment.
 */
package com.norvaria.headlines.ztui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norvaria.headlines.activity.BaseFragment;
import com.norvaria.headlines.activity.applock.AppLockFragment;
import com.norvaria.headlines.activity.lockstyle.LockStyleFragment;
import com.norvaria.headlines.activity.password.PasswordStyleFragment;
import com.norvaria.headlines.activity.wallpaper.WallpaperCategoryFragment;

public class LuckyPagerAdapter extends FragmentPagerAdapter {
    /**
     * Null until getItem(0) has run; after that the same instance is returned for position 0.
     */
    private LockStyleFragment lockStyleFragment;
    /**
     * Passed unchanged to the lock-style and wallpaper-category pages when they are created.
     */
    private boolean enabled;
    private String[] titles;

    public LuckyPagerAdapter(FragmentManager fragmentManager, String[] titles, boolean enabled) {
        super(fragmentManager);
        this.enabled = enabled;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        if (position == 0) {
            if (lockStyleFragment == null)
                lockStyleFragment = LockStyleFragment.newInstance(enabled);
            fragment = lockStyleFragment;
        } else if (position == 1) {
            fragment = WallpaperCategoryFragment.newInstance(enabled);
        } else if (position == 2) {
            fragment = PasswordStyleFragment.newInstance();
        } else {
            fragment = AppLockFragment.newInstance();
        }

        return fragment;
    }

    public LockStyleFragment getLockStyleFragment() {
        return lockStyleFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array has to cover every position the pager asks for; a position past its end
        // throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
