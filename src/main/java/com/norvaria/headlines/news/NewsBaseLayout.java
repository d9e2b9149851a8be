/*
 * Base for a news screen that, once inflated, fills a ViewPager with one page per key: the fixed
 * "new" and "hot" pages first, then the enabled categories stored for the current country, read
 * from the category content provider in category_order. Every constructor ends in
 * initDependencies, so the screen info, preferences and status-bar flag are ready before
 * onFinishInflate runs. Subclasses provide the tab wiring, search and closing of the host through
 * the abstract methods, and setupTabLayout is called once the adapter is in place.
 */
package com.norvaria.headlines.news;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.news.NewsCategoryItem;
import com.norvaria.headlines.news.db.NewsCategoryContract;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class NewsBaseLayout extends FrameLayout {

    /**
     * Kept for subclasses; NewsMain uses it to finish the host activity and to start the search
     * screen.
     */
    protected Context context;
    /**
     * Read once from HIDE_STATUS_BAR during construction and defaults to false, so an existing
     * layout does not see a later change to the preference.
     */
    protected boolean hideStatusBar;
    protected ScreenInfo screenInfo;
    private AppPrefs prefs;

    public NewsBaseLayout(Context context) {
        this(context, null);
    }

    public NewsBaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDependencies(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NewsBaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDependencies(context);
    }

    private void initDependencies(Context context) {
        this.context = context;
        screenInfo = ScreenInfo.getInstance();
        prefs = new AppPrefs(LockerApplication.getInstance());
        hideStatusBar = prefs.getBoolean("HIDE_STATUS_BAR", false);
    }

    private ViewPager contentPager;
    private NewsPagerAdapter pagerAdapter;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a ViewPager with id content_view, because the adapter
        // is set on it without a null check.
        contentPager = findViewById(R.id.content_view);
        List<String> pages = new ArrayList<String>();
        pages.add("new");
        pages.add("hot");

        // With no stored country code only the two fixed pages are shown.
        // SyncNewsCategoryIntentService is one writer of this preference.
        String countryCode = prefs.getString("NEWS_CURRENT_COUNTRY_CODE", "");
        if (!TextUtils.isEmpty(countryCode)) {
            List<String> categories = loadCategories(countryCode);
            pages.addAll(categories);
        }
        pagerAdapter = new NewsPagerAdapter(getContext(), pages);
        contentPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the tabs can take their titles from the adapter's
        // getPageTitle.
        setupTabLayout(contentPager);
    }

    protected abstract void openSearch();

    protected abstract void closeHost();

    protected abstract void setupTabLayout(ViewPager viewPager);

    private List<String> loadCategories(String countryCode) {
        List<String> result = new ArrayList<>();
        String[] projection = new String[] {
                "_id",
                "category_order",
                "category_status",
                "category_name",
                "category_country_code"
        };
        // Only rows for this country with status 1 match, and they come back ordered by
        // category_order ascending.
        String selection = "category_country_code = ? and category_status = ?";
        String[] selectionArgs = new String[] {
                countryCode,
                String.valueOf(1)
        };

        String sortOrder = "category_order asc";
        Cursor cursor = getContext().getContentResolver().query(
                NewsCategoryContract.Categories.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
        // A null cursor yields an empty list. On an empty cursor moveToFirst leaves it after the
        // last row, so the loop body does not run.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idIndex = cursor.getColumnIndex("_id");
                int orderIndex = cursor.getColumnIndex("category_order");
                int statusIndex = cursor.getColumnIndex("category_status");
                int nameIndex = cursor.getColumnIndex("category_name");
                int codeIndex = cursor.getColumnIndex("category_country_code");

                String name = cursor.getString(nameIndex);
                int status = cursor.getInt(statusIndex);
                int order = cursor.getInt(orderIndex);
                int id = cursor.getInt(idIndex);
                String code = cursor.getString(codeIndex);
                NewsCategoryItem category = new NewsCategoryItem();
                category.setId(id);
                // The stored category_name becomes the item's code, and only that code is added,
                // so the pager receives category names in query order.
                category.setCode(name);
                category.setStatus(status);
                category.setOrder(order);
                category.setCountryCode(code);
                result.add(category.getCode());
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }
}
