/*
 * Fetches the hot-word feed over HTTP through a shared Volley queue and parses it into a
 * HotWordCard. It stores the card in LockerApplication.hotWordCard on success and tells the
 * registered ResultListener a status code: 200 for a usable card, 403 for an empty or unparsable
 * body, 404 for a transport error. One instance is shared through getInstance, and the listener is
 * kept between calls. reset clears the listener and cancels requests still pending, so call it
 * when the screen that set the listener goes away. The random pick, image check and search report
 * repeat those in HotWordCardView.
 */
package com.norvaria.headlines.lockscreen.hotword;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.http.HttpStringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotWordManager {
    private static final String             TAG         = HotWordManager.class.getCanonicalName();
    /**
     * volatile lets the double-checked locking in getInstance publish the built instance safely to
     * other threads.
     */
    private static volatile HotWordManager  instance;
    private Tagged                          cardView;
    /**
     * Only one listener is kept; each call to setResultListener replaces the last.
     */
    private ResultListener resultListener;

    public void setCardView(Tagged cardView) {
        this.cardView = cardView;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static HotWordManager getInstance() {
        if (instance == null) {
            synchronized (HotWordManager.class) {
                if (instance == null) {
                    instance = new HotWordManager();
                }
            }
        }
        return instance;
    }

    public void load(final Context context) {
        requestHotWords(context);
    }

    private void requestHotWords(final Context context) {
        HttpStringRequest request = new HttpStringRequest(0,
                buildRequestUrl(context),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // An empty body is reported as 403, the same as a body with no items.
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject jsonObject = null;
                            JSONArray dataArray = null;
                            SparseArray<HotWord> items = null;
                            HotWordCard card = null;
                            try {
                                jsonObject = new JSONObject(s);
                                card = new HotWordCard();
                                // Without items_data, items stays null and the card is dropped
                                // with 403, even if card_title is present.
                                if (jsonObject.has("items_data")) {
                                    items = new SparseArray<>();
                                    dataArray = jsonObject.getJSONArray("items_data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = (JSONObject) dataArray.get(i);
                                        HotWord item = new HotWord();
                                        item.setKeyword(data.optString("keyword"));
                                        item.setImage(data.optString("img"));
                                        // hasImage is derived from the img string itself, so it is
                                        // false for a missing or empty img.
                                        if (TextUtils.isEmpty(data.optString("img"))) {
                                            item.setHasImage(false);
                                        } else {
                                            item.setHasImage(true);
                                        }
                                        item.setNew(data.optBoolean("isNew"));
                                        item.setColor(data.optInt("color"));
                                        item.setTitle(data.optString("title"));
                                        item.setHot(data.optBoolean("isHot"));
                                        item.setUrl(data.optString("url"));
                                        item.setType(data.optString("type"));
                                        // Keys follow the array index 0 to n-1, which the view's
                                        // key-based picking and grid indexing rely on.
                                        items.append(i, item);
                                    }
                                    card.setItems(items);
                                }
                                if (jsonObject.has("card_title")) {
                                    card.setTitle(jsonObject.optString("card_title"));
                                }
                            } catch (JSONException e) {
                                // A malformed body shows the data-guard tip instead of failing;
                                // the check below then decides the reported code.
                                LockerUtils.showDataGuardTip(context);
                            }
                            // Parsed JSON with zero entries in items_data also gives 403, so only
                            // a card with at least one word is stored.
                            if (jsonObject == null || items == null || items.size() <= 0)
                                deliverResult(403, null);
                            else {
                                deliverResult(200, card);
                            }

                        } else {
                            deliverResult(403, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A Volley error, such as a timeout or a bad HTTP status, is reported as
                        // 404 and the last stored card is kept.
                        deliverResult(404, null);
                    }
                }
        );
        // The tag lets reset cancel this request while it is still pending.
        request.setTag(TAG);
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    /**
     * For a US locale and version code 120, the query reads
     * page=1&size=50&campaign=us&version_code=120, so the server may return up to 50 words.
     */
    private String buildRequestUrl(Context context) {
        int versionCode = NetworkUtils.getVersionCode(context, "com.norvaria.headlines");
        //设备所在的国家作为渠道
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale with no country gives an empty campaign value.
        String country = locale.getCountry().toLowerCase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("http://api1.backend.example/v1/diylocker/card/hotwords");
        buffer.append("?page=").append(1).append("&size=").append(50);
        buffer.append("&campaign=").append(country);
        buffer.append("&version_code=").append(versionCode);
        return buffer.toString();
    }

    /**
     * Only a 200 result replaces the global card; failures leave the last good card in place.
     */
    private void deliverResult(int code, HotWordCard cardData) {
        if (code == 200)
            LockerApplication.hotWordCard = cardData;
        if (resultListener != null)
            resultListener.onResult(code);
    }

    /**
     * Volley does not deliver responses for cancelled requests, so a listener cleared here gets no
     * late result.
     */
    public void reset() {
        setCardView(null);
        setResultListener(null);
        RequestQueueHolder.getInstance().getRequestQueue().cancelAll(TAG);
    }

    /**
     * Same selection as the view's copy: null for fewer than 10 entries, otherwise 10 distinct
     * entries under new keys 0 to 9.
     */
    public SparseArray<HotWord> pickRandomItems(SparseArray<HotWord> items){
        if (items == null || items.size() < 10)
            return null;
        SparseArray<HotWord> newItems = new SparseArray<>();
        boolean[] flags = new boolean[items.size()];
        for (int i = 0; i < 10; i++) {
            int index = new Random().nextInt(items.size());
            while (flags[index]) {
                index = new Random().nextInt(items.size());
            }
            flags[index] = true;
            newItems.append(i, items.get(index));
        }
        return newItems;
    }

    /**
     * Expects keys 0 to 8 to be present; it checks only those nine, the size of the image grid.
     */
    public boolean allItemsHaveImage(SparseArray<HotWord> items) {
        for(int i = 0;i<9;i++){
            if(!items.get(i).hasImage())
                return false;
        }
        return true;
    }

    /**
     * Fire-and-forget POST of a search tap; the image field is sent only when non-empty, and every
     * failure is ignored.
     */
    public void reportSearch(final String title, final String query, final String image) {
        try {
            StringRequest stringRequest = new StringRequest(
                    1, "http://api1.backend.example/analytics/search/hotword",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("title", title);
                    params.put("keyword", query);
                    if(!TextUtils.isEmpty(image)) {
                        params.put("image", image);
                    }
                    params.put("product", "sample_app");
                    return params;
                }
            };
            RequestQueueHolder.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            // reporting is best effort
        }
    }
    /**
     * A marker type with no methods; setCardView and reset only store or clear the reference.
     */
    public interface Tagged {  }

    /**
     * Receives 200, 403 or 404 from deliverResult on the thread where Volley delivers responses;
     * the card itself is read from LockerApplication.hotWordCard.
     */
    public interface ResultListener {
        void onResult(int code);
    }
}
