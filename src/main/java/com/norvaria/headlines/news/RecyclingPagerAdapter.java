/*
 * Supplies ViewPager pages through a single getView(position, convertView, container) hook and
 * keeps removed pages in a ViewRecycleBin so later pages can reuse them as convertView.
 * destroyItem files each removed view under its position and view type, instantiateItem pulls one
 * back (the same position first, otherwise the last of that heap) before calling getView, and
 * notifyDataSetChanged scraps the bin's active views before the pager rebuilds.
 */
package com.norvaria.headlines.news;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycleBin recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycleBin());
    }

    RecyclingPagerAdapter(ViewRecycleBin recycler) {
        this.recycler = recycler;
        // Runs inside the constructor, so a subclass override of getViewTypeCount executes before
        // the subclass's own fields are initialised; the bin throws for a count below 1.
        recycler.setViewTypeCount(this.getViewTypeCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // Move all view remaining in recycler to ViewRecycleBin
        this.recycler.scrapActiveViews();

        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = this.getItemViewType(position);

        View view = null;
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            view = this.recycler.getScrapView(position, viewType);
        }

        view = getView(position, view, container);
        container.addView(view);

        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;

        container.removeView(view);

        int viewType = this.getItemViewType(position);
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            this.recycler.addScrapView(view, position, viewType);
        }
    }

    /**
     * POSITION_NONE makes the pager treat every item as gone on notifyDataSetChanged, so all pages
     * are destroyed into the bin and instantiated again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }
}
