/*
 * Concrete news screen with a toolbar and sliding tabs. onFinishInflate wires the toolbar's up
 * button to closeHost and its search menu item to openSearch, then lets the base class build the
 * pager, which calls back into setupTabLayout to bind the tabs. closeHost finishes the host only
 * when the context is an Activity, and openSearch starts SearchActivity with a slide-in animation
 * where the platform supports it.
 */
package com.norvaria.headlines.news;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.SearchActivity;

public class NewsMain extends NewsBaseLayout {

    private TabLayout tabLayout;

    public NewsMain(Context context) {
        this(context, null);
    }

    public NewsMain(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsMain(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NewsMain(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
        // tabLayout is looked up before super.onFinishInflate because the base class calls
        // setupTabLayout from there. In the reverse order the field would still be null and the
        // tabs would not be bound.
        tabLayout = findViewById(R.id.sliding_tabs);
        super.onFinishInflate();
    }

    @Override
    protected void closeHost() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    protected void openSearch() {
        Intent searchIntent = new Intent(context, SearchActivity.class);
        // ActivityOptions.makeCustomAnimation needs API 16, so older devices start the search
        // screen with the default transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(context, R.anim.nbt_libs_browser_anim_in_from_right, R.anim.nbt_libs_browser_anim_hold);
            context.startActivity(searchIntent, options.toBundle());
        } else {
            context.startActivity(searchIntent);
        }
    }

    @Override
    protected void setupTabLayout(ViewPager viewPager) {
        // The null check lets layouts without a sliding_tabs view still show the pager.
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    protected void setToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.home_up);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHost();
            }
        });
        toolbar.inflateMenu(R.menu.search_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_search:
                        openSearch();
                        break;
                }
                // Every menu click is reported as handled, including ids other than menu_search.
                return true;
            }
        });
    }
}
