/*
 * Fetches the news category list for a country and adds any categories not already stored to the
 * category content provider. onHandleIntent reads the country_code extra and enqueues a Volley GET
 * built by NewsUrls. The response listener decides whether to save, and saveCategories inserts the
 * missing rows with status 1 and orders after the cached rows. The service returns once the
 * request is queued, so the response and error listeners run later through the shared request
 * queue.
 */
package com.norvaria.headlines.news;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.activity.news.NewsCategoryItem;
import com.norvaria.headlines.news.bean.NewsCategory;
import com.norvaria.headlines.news.db.NewsCategoryContract;
import com.norvaria.headlines.news.db.NewsCategoryQuery;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.RequestQueueHolder;

import java.util.ArrayList;
import java.util.List;

public class SyncNewsCategoryIntentService extends IntentService {

    private final AppPrefs prefs;

    {
        // Set in an instance initializer from the application instance, so prefs is ready before
        // the constructor body and is used by the response listener.
        prefs = new AppPrefs(LockerApplication.getInstance());
    }

    public SyncNewsCategoryIntentService() {
        super("SyncNewsCategoryIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra gives a null code, which TextUtils.isEmpty in the URL builder and
            // the response listener treats like an empty one.
            final String countryCode = intent.getStringExtra("country_code");
            requestCategories(countryCode);
        }
    }

    // country -> category
    private void requestCategories(final String countryCode) {
        String url = NewsUrls.buildCategoryUrl(getApplicationContext(), countryCode);
        Logger.debug("SyncNewsCategoryIntentService", "url" + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        try {
                            NewsCategory categories = JSON.parseObject(data, NewsCategory.class);
                            // With no requested code, the server's country is stored and its
                            // categories saved only if no country has been stored yet. When one
                            // already exists, the response is dropped.
                            if (TextUtils.isEmpty(countryCode)) {
                                String storedCountryCode = prefs.getString("NEWS_CURRENT_COUNTRY_CODE", "");
                                if (TextUtils.isEmpty(storedCountryCode)) {
                                    prefs.putString("NEWS_CURRENT_COUNTRY_CODE", categories.getCountry());
                                    saveCategories(categories);
                                }
                            } else {
                                // stored under the asked code, the one the pages query by
                                categories.setCountry(countryCode);
                                saveCategories(categories);
                            }
                        } catch (JSONException e) {
                            // Only a JSON parse failure shows the data guard tip; network errors
                            // are just logged by the error listener.
                            LockerUtils.showDataGuardTip(getApplicationContext());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.debug("SyncNewsCategoryIntentService", "error");
                    }
                });
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    private void saveCategories(NewsCategory categories) {
        // A null category list still reaches the insert step, with nothing to add.
        List<String> categoryItems = categories.getCategories();

        // Reads the rows already stored for the same country. For an empty requested code this is
        // the country the server reported.
        List<NewsCategoryItem> cachedCategories = NewsCategoryQuery.queryCategoriesByCountry(getApplicationContext(), categories.getCountry());
        List<NewsCategoryItem> values = new ArrayList<>();

        if (categoryItems != null) {
            for (int i = 0; i < categoryItems.size(); i++ ) {
                String category = categoryItems.get(i);
                // "new" and "hot" are skipped because NewsBaseLayout adds them itself as the first
                // two pages.
                if ("new".equals(category) || "hot".equals(category)) {
                    continue;
                }

                NewsCategoryItem newCategory = new NewsCategoryItem();
                newCategory.setCode(category);
                newCategory.setCountryCode(categories.getCountry());
                // The check relies on NewsCategoryItem.equals, so a category already stored for this
                // country is not inserted again.
                if (!cachedCategories.contains(newCategory)) {
                    values.add(newCategory);
                }
            }
        }

        // New rows go after the stored ones, whose orders count "new" and "hot" as 0 and 1 (as
        // NewsCategoryActivity saves them). With 4 cached and 2 new, the new rows get orders 6 and
        // 7. Status 1 is the value NewsBaseLayout filters on, so these rows become pages.
        int order = cachedCategories.size() + 2;
        for (int i = 0; i < values.size(); i++) {
            NewsCategoryItem category = values.get(i);
            ContentValues value = new ContentValues();
            value.put("category_order", order + i);
            value.put("category_status", 1);
            value.put("category_name", category.getCode());
            value.put("category_country_code", category.getCountryCode());
            getContentResolver().insert(NewsCategoryContract.Categories.CONTENT_URI, value);
        }
    }
}
