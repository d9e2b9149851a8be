/*
 * Builds a GET request for one page, sends it on the shared Volley queue tagged with this loader,
 * and turns the JSON answer into WallPaper objects. The caller chooses the page numbers, and the
 * loader keeps no page count. reset and release both cancel by that tag. reset also makes the next
 * request skip Volley's cache, while release also drops the callback.
 */
package com.norvaria.headlines.activity.wallpaper.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.utils.RequestQueueHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads pages of the online wallpapers of one category. Each answer ends in exactly one of
 * onLoadSuccess, onLoadError or onLoadNoMore, and only if a callback is set at that moment.
 */
public class WallPaperLoader {

    private static final String LIST_URL = "http://www.service.example/v1/diylocker/mainscreen/wallpaper";

    /** Wallpapers asked for per page. */
    private static final int PAGE_SIZE = 18;

    /**
     * Used only to read the locale's country for the campaign parameter.
     */
    private Context activity;
    private String category;
    private LoadCallback callback;
    private RequestQueue queue;

    /**
     * Set by reset: the next page is fetched from the server even if Volley holds a cached
     * answer for it.
     */
    private boolean refresh;

    public interface LoadCallback {
        void onLoadSuccess(List<WallPaper> wallPapers);
        void onLoadError();
        void onLoadNoMore();
    }

    public WallPaperLoader(Context activity, String category) {
        this.activity = activity;
        this.category = category;
        // The queue is shared, so cancelling by this loader's tag leaves other requests alone.
        queue = RequestQueueHolder.getInstance().getRequestQueue();
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Example for page 2 of "love": ".../wallpaper?category=love&page=2&size=18&campaign=us".
     * campaign is the lowercased country of the current locale and may be empty.
     */
    public void loadPage(int page) {
        StringBuffer url = new StringBuffer();
        url.append(LIST_URL).append("?category=").append(category).append("&page=").append(page)
                .append("&size=").append(PAGE_SIZE).append("&campaign=")
                .append(activity.getResources().getConfiguration().locale.getCountry().toLowerCase());
        StringRequest request = new StringRequest(Request.Method.GET, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyError();
                    }
                });
        // tag for cancel
        request.setTag(this);
        if (refresh) {
            // The flag is used only once. Only the first request after reset skips the cache, and
            // later pages may still be answered from it.
            request.setShouldCache(false);
            refresh = false;
        }
        queue.add(request);
    }

    /**
     * Drops the answers still on their way, so they are not added after a fresh first page, and
     * makes the next page come from the server.
     */
    public void reset() {
        // Cancels only requests tagged with this loader, including any whose answer has not yet
        // been delivered.
        queue.cancelAll(this);
        refresh = true;
    }

    /**
     * The callback is cleared first, so an answer that still arrives after this call is dropped.
     */
    public void release() {
        callback = null;
        queue.cancelAll(this);
    }

    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optJSONArray returns null when the key is missing or does not hold an array.
            JSONArray array = json.optJSONArray("items_data");
            // A missing or zero-length "items_data" array means the category has no more pages.
            if (array == null || array.length() <= 0) {
                notifyNoMore();
                return;
            }
            List<WallPaper> wallPapers = new ArrayList<WallPaper>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on an entry that is not an object, which turns the whole
                // page into an error.
                JSONObject itemObj = array.getJSONObject(i);
                WallPaper wallPaper = new WallPaper();
                // Missing keys give empty strings rather than null.
                wallPaper.url = itemObj.optString("url");
                wallPaper.imageUrl = itemObj.optString("image_url");
                wallPaper.urlPrefix = itemObj.optString("url_prefix");
                // Falls back to the loader's own category when the item carries none.
                wallPaper.category = itemObj.optString("category", category);
                wallPaper.reportUrl = itemObj.optString("report_url");
                wallPapers.add(wallPaper);
            }
            // A short page still goes to onLoadSuccess, and only an empty page means there is no
            // more. For example, with pages of 18, 18, 5 and then 0 items, only the fourth request
            // ends in onLoadNoMore.
            if (callback != null) {
                callback.onLoadSuccess(wallPapers);
            }
        } catch (JSONException e) {
            // Unparseable JSON counts as a load error, the same as a network failure.
            notifyError();
        }
    }

    private void notifyError() {
        if (callback != null) {
            callback.onLoadError();
        }
    }

    private void notifyNoMore() {
        if (callback != null) {
            callback.onLoadNoMore();
        }
    }
}
