/*
 * Pager adapter over a fixed list of prebuilt page views, kept by reference, so getCount follows
 * the caller's list. instantiateItem adds the view at a position to the container and returns that
 * view as its key; isViewFromObject matches by identity, and destroyItem removes the view again.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class WorkspacePagerAdapter extends PagerAdapter {
    private ArrayList<View> pages;

    public WorkspacePagerAdapter(ArrayList<View> pages) {
        this.pages = pages;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A page must be detached before it is added again, because a view can have only one parent;
     * destroyItem takes care of that.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        ((ViewPager) container).addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
