/*
 * Keeps a horizontal row of title TextViews in step with a ViewPager. setViewPager listens for
 * page changes and adapter changes, builds the tabs with addTabs and marks the current one with
 * selectTab. Taps go the other way, setting the pager's item, which then comes back through
 * onPageSelected. The adapter must be set on the pager before setViewPager is called.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling strip of page titles for a ViewPager, e.g. the lock screen's news categories. A tap
 * on a title shows its page; the selected title is white and scrolled into view, the others grey.
 */
public class TabPageIndicator extends HorizontalScrollView {

    /**
     * The only child of the scroll view. It holds one TextView per page, in page order.
     */
    private final LinearLayout tabLayout;
    private ViewPager viewPager;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set so the strip scrolls without a visible bar.
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one title per page of the pager's adapter and shows initialPosition.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        viewPager = pager;
        // Keeps the highlight following swipes as well as taps.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // getAdapter is used directly, so the pager needs its adapter before this call.
        final PagerAdapter adapter = pager.getAdapter();
        // A page added or removed later gets its title too.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Every change rebuilds all tabs, then re-applies the selection that the rebuild
                // cleared.
                addTabs(adapter);
                selectTab(viewPager.getCurrentItem());
            }
        });
        addTabs(adapter);
        // selectTab is also called directly because a pager already on this page reports no
        // selection change.
        pager.setCurrentItem(initialPosition);
        selectTab(initialPosition);
    }

    private void addTabs(PagerAdapter adapter) {
        // Clearing first lets a rebuild replace the old tabs instead of adding after them.
        tabLayout.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the index, so each click listener keeps its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            // setSelected lets any state-based drawable on the tab react too.
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? Color.WHITE : Color.LTGRAY);
        }
        // null when the position has no tab, e.g. an empty adapter. Then nothing is scrolled.
        final View selected = tabLayout.getChildAt(position);
        if (selected != null) {
            // Posted so it runs after layout, when freshly built tabs have their left and width.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: in a 400-wide strip, a tab at left 500 with width 100
                    // scrolls to 350, so the tab sits from 150 to 250. smoothScrollTo clamps
                    // values past either end.
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }
}
