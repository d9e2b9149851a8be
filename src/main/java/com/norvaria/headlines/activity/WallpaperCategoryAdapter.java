/*
 * Builds the wallpaper tab's pages on demand for a FragmentPagerAdapter. The page count and titles
 * come from titles, while each page's fragment is picked by position alone: the first is the
 * ad-unlock grid and every later one is an online grid for the category at the same index.
 */
package com.norvaria.headlines.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norvaria.headlines.activity.wallpaper.WallpaperOnlineAdFragment;
import com.norvaria.headlines.activity.wallpaper.WallpaperOnlineFragment;
import com.norvaria.headlines.utils.AppConstants;

/**
 * Pages of the wallpaper tab, one per title: page 0 is the recommended (VIP) grid with its ad
 * unlock, page i the online grid of AppConstants.categories[i].
 */
public class WallpaperCategoryAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private boolean needUpdate;

    public WallpaperCategoryAdapter(FragmentManager fragmentManager, String[] titles, boolean needUpdate) {
        super(fragmentManager);
        this.titles = titles;
        this.needUpdate = needUpdate;
    }

    @Override
    public Fragment getItem(int position) {
        // Index 0 of AppConstants.categories is never read here, so titles and categories must
        // line up from index 1, and categories needs at least titles.length entries.
        if (position == 0) {
            return WallpaperOnlineAdFragment.newInstance();
        }
        return WallpaperOnlineFragment.newInstance(AppConstants.categories[position], needUpdate);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
