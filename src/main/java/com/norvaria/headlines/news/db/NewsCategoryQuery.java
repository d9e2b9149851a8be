/*
 * Reads the categories for one country code through the content resolver, so the rows come from
 * the category provider's query on the collection URI. Each cursor row is copied into a new
 * NewsCategoryItem, and the list keeps the cursor's ascending category order.
 */
package com.norvaria.headlines.news.db;

import android.content.Context;
import android.database.Cursor;

import com.norvaria.headlines.activity.news.NewsCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class NewsCategoryQuery {
    /**
     * Loads the categories stored for the given country code, ordered by category order.
     */
    public static List<NewsCategoryItem> queryCategoriesByCountry(Context c, String countryCode) {

        List<NewsCategoryItem> categories = new ArrayList<>();

        String[] projection = new String[] {
                NewsCategoryContract.Categories._ID,
                NewsCategoryContract.Categories.CATEGORY_ORDER,
                NewsCategoryContract.Categories.CATEGORY_STATUS,
                NewsCategoryContract.Categories.CATEGORY_NAME,
                NewsCategoryContract.Categories.CATEGORY_COUNTRY_CODE,
        };
        String[] selectionArgs = new String[] { countryCode };

        // A null cursor skips the loop, and the method returns an empty list.
        Cursor cursor = c.getContentResolver().query(
                        NewsCategoryContract.Categories.CONTENT_URI,
                        projection,
                        NewsCategoryContract.Categories.CATEGORY_COUNTRY_CODE + " = ?",
                        selectionArgs, NewsCategoryContract.Categories.CATEGORY_ORDER + " asc");
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and leaves the position after the last row, so
            // isAfterLast is true at once and the loop never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column indices are looked up by name on every row; getColumnIndex returns -1 for
                // a column that is not in the cursor.
                int idIndex = cursor.getColumnIndex(NewsCategoryContract.Categories._ID);
                int orderIndex = cursor.getColumnIndex(NewsCategoryContract.Categories.CATEGORY_ORDER);
                int statusIndex = cursor.getColumnIndex(NewsCategoryContract.Categories.CATEGORY_STATUS);
                int nameIndex = cursor.getColumnIndex(NewsCategoryContract.Categories.CATEGORY_NAME);
                int codeIndex = cursor.getColumnIndex(NewsCategoryContract.Categories.CATEGORY_COUNTRY_CODE);

                String name = cursor.getString(nameIndex);
                int status = cursor.getInt(statusIndex);
                int order = cursor.getInt(orderIndex);
                int id = cursor.getInt(idIndex);
                String code = cursor.getString(codeIndex);
                NewsCategoryItem category = new NewsCategoryItem();
                // The column-to-setter mapping is: id to setId, name to setCode, status to
                // setStatus, order to setOrder, and country code to setCountryCode. Changing it
                // changes what callers read from each getter.
                category.setId(id);
                category.setCode(name);
                category.setStatus(status);
                category.setOrder(order);
                category.setCountryCode(code);
                categories.add(category);
                cursor.moveToNext();
            }
            // The cursor is closed once every row has been copied, so the returned items hold no
            // reference to it.
            cursor.close();
        }

        return categories;
    }
}
