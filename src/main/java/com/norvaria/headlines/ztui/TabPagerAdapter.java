/*
 * Serves a fixed list of fragments as pager pages, and turns each page's title into an icon image.
 * icons is indexed by page position alongside fragments, so it needs at least as many entries.
 */
package com.norvaria.headlines.ztui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.norvaria.headlines.LockerApplication;

import java.util.ArrayList;

/**
 * Pages of fragments whose tab titles are icons (one drawable per page, in page order).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held as passed in, not copied. getCount follows its size.
     */
    private final ArrayList<Fragment> fragments;
    private final int[] icons;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, int[] icons) {
        super(fm);
        this.fragments = fragments;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A single space gives the ImageSpan one character to replace, so a TextView showing the
        // title draws only the icon.
        SpannableString title = new SpannableString(" ");
        // The icon is read through the application context instead of a caller-supplied one.
        title.setSpan(new ImageSpan(LockerApplication.getInstance(), icons[position]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
