/*
 * Lets the user reorder news categories by drag and drop and saves the new order when the screen
 * closes. The list starts with two fixed entries, "new" and "hot", followed by the stored
 * categories for the country code held in AppPrefs. drop moves items within the adapter, and
 * finish writes each item's position and status back through the content provider.
 */
package com.norvaria.headlines.activity.news;

import android.content.ContentValues;
import android.os.Bundle;

import com.mobeta.android.dslv.DragSortListView;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.news.db.NewsCategoryContract;
import com.norvaria.headlines.news.db.NewsCategoryQuery;
import com.norvaria.headlines.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewsCategoryActivity extends BaseActivity implements DragSortListView.DropListener{
    /**
     * finish reads the adapter's list, not this field.
     */
    private List<NewsCategoryItem> categories = new ArrayList<>();
    private DragSortListView dragListView;
    private NewsCategoryAdapter adapter;
    private AppPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_category);
        prefs = new AppPrefs(LockerApplication.getInstance());

        NewsCategoryItem newCategory = new NewsCategoryItem();
        newCategory.setCode("new");
        categories.add(newCategory);
        NewsCategoryItem hotCategory = new NewsCategoryItem();
        hotCategory.setCode("hot");
        categories.add(hotCategory);
        // When no country has been chosen yet, an empty code is passed to the query.
        String countryCode = prefs.getString("NEWS_CURRENT_COUNTRY_CODE", "");
        categories.addAll(NewsCategoryQuery.queryCategoriesByCountry(this, countryCode));

        dragListView = findViewById(R.id.drag_list_news);
        adapter = new NewsCategoryAdapter(this);
        dragListView.setDropListener(this);
        dragListView.setAdapter(adapter);
        adapter.addCategories(categories);
    }

    @Override
    public void drop(int from, int to) {
        // the first two entries ("new" and "hot") keep their places
        if(to == 0 || to == 1 || from == 0 || from == 1) {
            return;
        }
        // Example: dropping from 4 to 2 removes the item at 4 and inserts it at 2, so the items
        // that were at 2 and 3 shift down by one; equal positions change nothing.
        if(from != to) {
            NewsCategoryItem item = adapter.getCategories().get(from);
            adapter.removeCategory(from);
            adapter.insertCategory(to, item);
        }
    }

    @Override
    public void finish() {
        try {
            // Each item's list position is saved as category_order. The row is matched by _id
            // equal to getId(). Positions include "new" and "hot", so stored categories start
            // at order 2.
            List<NewsCategoryItem> categories = adapter.getCategories();
            if(categories != null) {
                Iterator<NewsCategoryItem> iterator = categories.iterator();
                int order = 0;
                while (iterator.hasNext()) {
                    NewsCategoryItem category = iterator.next();
                    ContentValues values = new ContentValues();
                    values.put("category_order", order);
                    values.put("category_status", category.getStatus());
                    String where = "_id = ?";
                    String[] args = {String.valueOf(category.getId())};
                    getContentResolver().update(
                            NewsCategoryContract.Categories.CONTENT_URI, values, where, args);
                    order++;
                }
            }
        } catch (Exception e) {
        }
        // Any failure while saving is swallowed above, so the screen still closes with RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }
}
