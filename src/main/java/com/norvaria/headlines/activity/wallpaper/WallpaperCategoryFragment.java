/*
 * Shows wallpaper categories as scrollable tabs over a pager, one page per category, with a menu
 * entry that opens WallpaperLocalActivity. The needUpdate flag travels from newInstance through
 * the fragment arguments into onCreate. setupTabs later uses it to open on the category last
 * stored in prefs instead of the first one. setupTabs runs from onViewCreated, so the tabs,
 * adapter and starting page are set up again each time the view is created.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseFragment;
import com.norvaria.headlines.activity.WallpaperCategoryAdapter;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.ztui.CustomViewPager;

public class WallpaperCategoryFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Defaults to the first category, which maps to tab 0, and is replaced from prefs only when
     * needUpdate is set.
     */
    private String category = AppConstants.WALLPAPER_CATEGORIES[0];

    private WallpaperCategoryAdapter categoryAdapter;
    private CustomViewPager categoryPager;
    private boolean needUpdate;


    /**
     * Passing the flag through the arguments Bundle rather than a field lets it survive the
     * framework recreating the fragment, because arguments are restored with it.
     */
    public static WallpaperCategoryFragment newInstance(boolean needUpdate) {
        WallpaperCategoryFragment fragment = new WallpaperCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_NEED_UPDATE", needUpdate);
        fragment.setArguments(bundle);
        return fragment;
    }

    private TabLayout tabLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            needUpdate = arguments.getBoolean("EXTRA_NEED_UPDATE");
        }
        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateView(inflater,container,R.layout.fragment_wallpaper);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs(view);
    }

    private void setupTabs(View view) {
        if(needUpdate){
            // The stored category is consumed once. After reading it, the preference is reset to
            // the first category, so a later update starts from tab 0 unless something stores a
            // new value.
            category = prefs.getString("LATEST_WALLPAPER_CATEGORY");
            prefs.putString("LATEST_WALLPAPER_CATEGORY", AppConstants.WALLPAPER_CATEGORIES[0]);
        }
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        categoryPager = view.findViewById(R.id.view_pager);
        // Pads the bottom of the pager by the bottom_navigation_height dimension.
        categoryPager.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_navigation_height));
        // Tab order must match AppConstants.WALLPAPER_CATEGORIES index for index, because the loop
        // below turns a category string into a tab position by that index.
        String[] titles = new String[]{getString(R.string.wallpaper_category_vip), getString(R.string.wallpaper_category_love), getString(R.string.wallpaper_category_animal), getString(R.string.wallpaper_category_flower), getString(R.string.wallpaper_category_landscape), getString(R.string.wallpaper_category_festival), getString(R.string.wallpaper_category_other)};
        int position = 0;
        // Index 0 is the default, so the loop starts at 1. A category matching none of indices 1
        // to 6, including a null read from prefs, leaves position 0. For example, a stored value
        // equal to WALLPAPER_CATEGORIES[3] in any letter case selects position 3, the flower tab.
        for (int i = 1; i < 7; i++) {
            if(AppConstants.WALLPAPER_CATEGORIES[i].equalsIgnoreCase(category)){
                position = i;
            }
        }
        categoryAdapter = new WallpaperCategoryAdapter(getChildFragmentManager(), titles,needUpdate);
        categoryPager.setOffscreenPageLimit(1);
        categoryPager.setAdapter(categoryAdapter);
        tabLayout.setupWithViewPager(categoryPager);
        // Selecting the page after setupWithViewPager keeps the selected tab in step with the
        // pager.
        categoryPager.setCurrentItem(position);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try{
            super.onDestroy();
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.wallpaper_online, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                startActivity(new Intent(activity,WallpaperLocalActivity.class));
                break;
        }
        // The superclass still receives every item, including menu_edit after the activity has
        // been started.
        return super.onOptionsItemSelected(item);
    }

}
