/*
 * Feeds a ViewPager from two parallel lists, and addPage keeps each fragment and its title at the
 * same index.
 */
package com.norvaria.headlines.activity.password.pattern.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pattern skin tabs: one fragment per page with its title. Pages are rebuilt after a change,
 * so every page is created anew.
 */
public class PatternAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public PatternAdapter(FragmentManager fm) {
        super(fm);
    }

    public void clear() {
        pages.clear();
        titles.clear();
    }

    public void addPage(Fragment fragment, String title) {
        pages.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments no longer in the list report POSITION_NONE. After clear and new pages, a
        // data-set change therefore makes the pager drop the old fragments and ask getItem for the
        // new ones.
        int position = pages.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }
}
