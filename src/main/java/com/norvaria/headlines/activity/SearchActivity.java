/*
 * Only a layout and a flag: the screen's behaviour comes from the activity_search layout and the
 * base class.
 */
package com.norvaria.headlines.activity;

import android.os.Bundle;

import com.norvaria.headlines.R;

/**
 * Web search screen opened from the news screen. The whole screen is the search bar
 * (search.SearchMain) with its hot-word card; a search opens the results in the browser, and the
 * bar's back button finishes this activity. Full screen, so the bar draws its own status bar
 * space.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already set while the base class creates
        // the activity.
        fullScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }
}
