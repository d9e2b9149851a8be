/*
 * Fetches a list of online pattern styles from a remote JSON endpoint with Volley, turns each
 * usable entry into a StyleItem and reports the outcome to the one registered callback. loadPage
 * and loadPreview both build a GET URL, tag the request and add it to the shared queue, and both
 * responses go through parseResponse, which ends in onLoaded, onEmpty or onError. A failed request
 * also ends in onError. Every notification is dropped while the listener is null, so it must be
 * set before a response arrives; detach clears it and cancels the tagged requests.
 */
package com.norvaria.headlines.activity.lockstyle.online;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleItem;
import com.norvaria.headlines.prefs.VunglePrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.http.HttpStringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternListLoader {

    /**
     * Every request built here carries this tag, so detach can cancel them all with one call and
     * leave requests with other tags on the shared queue alone.
     */
    private final static String tag = PatternListLoader.class.getName();
    private Context context;
    private PatternListCallback listener;
    private RequestQueue queue;
    private VunglePrefs cache;

    /**
     * onLoaded only ever receives a non-empty list. onEmpty covers a missing or empty items_data
     * array and a list left empty after filtering. onError covers failed requests and JSON that
     * cannot be parsed.
     */
    public interface PatternListCallback {
        void onLoaded(List<StyleItem> items);
        void onError();
        void onEmpty();
    }

    public PatternListLoader(Context context) {
        this.context = context;
        cache = new VunglePrefs(context);
        // The queue comes from the shared holder, so these requests share it with requests made by
        // other code.
        queue = RequestQueueHolder.getInstance().getRequestQueue();
    }

    public void setListener(PatternListCallback listener) {
        this.listener = listener;
    }

    public void loadPage(final int page) {
        requestPage(page);
    }

    /**
     * Re-initialises the queue through the holder instead of cancelling by tag; the queue field of
     * this loader is not reassigned here.
     */
    public void cancelAll() {
        RequestQueueHolder.getInstance().initRequestQueue();
    }

    /**
     * The listener is cleared first, so a response that is already being parsed is reported to no
     * one; the tagged cancel then stops pending requests.
     */
    public void detach() {
        setListener(null);
        if (queue != null) {
            queue.cancelAll(tag);
        }
    }

    /**
     * Paged loads use HttpStringRequest while loadPreview uses a plain StringRequest, but both
     * feed the same parser, so the callback alone cannot tell a page from a preview.
     */
    private void requestPage(final int page) {
        HttpStringRequest request = new HttpStringRequest(Request.Method.GET, buildPageUrl(page),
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
        request.setTag(tag);
        queue.add(request);
    }

    public void loadPreview() {
        StringRequest request = new StringRequest(Request.Method.GET,
                buildPreviewUrl(), new Response.Listener<String>() {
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
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Entries whose type is greater than 2 are skipped; optInt yields 0 for a missing type, so
     * such entries are kept. For example, an array holding types 1, 3 and 2 yields two items,
     * while an array in which every type is 3 yields none and ends in onEmpty.
     */
    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);

            JSONArray array = json.optJSONArray("items_data");
            // A missing key and an empty array are both treated as an empty result rather than as
            // an error.
            if (array == null || (array != null && array.length() <= 0)) {
                notifyEmpty();
                return;
            }

            List<StyleItem> patternItems = new ArrayList<>();
            for(int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an element is not an object, and that sends the whole
                // response to the error path even if earlier items were already parsed.
                JSONObject itemObj = array.getJSONObject(i);
                int type = itemObj.optInt("type");
                if(type > 2) {
                    continue;
                }
                // The opt getters give "" or false for absent fields, so missing fields never fail
                // the parse.
                String title = itemObj.optString("title");
                String url = itemObj.optString("url");
                String preview = itemObj.optString("preview");
                boolean isFree = itemObj.optBoolean("free");
                String sku = itemObj.optString("sku");
                boolean showAd = itemObj.optBoolean("is_show_ad");

                // The URL check runs only for non-empty URLs, so an item without a url stays
                // unverified; passing false selects the five-segment rule in checkUrlValid.
                boolean isUrlVerified = false;
                if(!TextUtils.isEmpty(url)) {
                    isUrlVerified = StyleItem.checkUrlValid(url, false);
                }
                StyleItem item = new StyleItem(title, url, isFree, preview, sku, type, showAd, isUrlVerified);
                patternItems.add(item);
            }
            if(patternItems != null && patternItems.size() > 0) {
                deliverItems(patternItems);
            } else {
                notifyEmpty();
            }
        } catch (JSONException e) {
            LockerUtils.showDataGuardTip(context);
            notifyError();
        }
    }

    /**
     * Page requests ask for 10 items per page. The device id, the lower-cased country of the
     * current locale (as campaign) and the app's version code are appended. For example, page 2 on
     * a device whose locale country is DE sends page=2, size=10 and campaign=de.
     */
    private String buildPageUrl(final int page) {
        StringBuffer url = new StringBuffer();
        url.append("http://www.service.example/v1/diylocker/mainscreen/pattern").append("?page=").append(page).append("&size=").append(10)
                .append("&device_id=").append(NetworkUtils.getDeviceId(context)).append("&campaign=")
                .append(context.getResources().getConfiguration().locale.getCountry().toLowerCase())
                .append("&version_code=").append(NetworkUtils.getVersionCode(context, "com.norvaria.headlines"));
        return url.toString();
    }

    /**
     * Uses the same endpoint and parameters as a page load, but always asks for page 0 with only 3
     * items.
     */
    private String buildPreviewUrl() {
        StringBuffer url = new StringBuffer();
        url.append("http://www.service.example/v1/diylocker/mainscreen/pattern").append("?page=").append(0).append("&size=").append(3)
                .append("&device_id=").append(NetworkUtils.getDeviceId(context)).append("&campaign=")
                .append(context.getResources().getConfiguration().locale.getCountry().toLowerCase())
                .append("&version_code=").append(NetworkUtils.getVersionCode(context, "com.norvaria.headlines"));
        return url.toString();
    }

    /**
     * Together with notifyError and notifyEmpty, this checks the listener for null first, so
     * results that arrive after detach are silently discarded.
     */
    private void deliverItems(final List<StyleItem> items) {
        if(listener != null) {
            listener.onLoaded(items);
        }
    }

    private void notifyError() {
        if(listener != null) {
            listener.onError();
        }
    }

    private void notifyEmpty() {
        if(listener != null) {
            listener.onEmpty();
        }
    }
}
