/*
 * Builds a GET url from the key and placement, queues it on the shared Volley queue, and parses
 * the JSON answer when it arrives. Parsing saves redirect_timeout through DelayUtils as a side
 * effect, drops entries without a custom class, sorts the rest by weight and delivers the ordered
 * class names with a params map keyed by class name. Every failure (network error, malformed JSON,
 * or no usable entry) goes through reportError, so each fetch ends in exactly one of
 * onConfigLoaded or onError. With no listener set when the answer arrives, the result is only
 * logged.
 */
package com.dorlelor.adsdk.core;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlelor.adsdk.model.AdConfig;
import com.norvaria.headlines.utils.RequestQueueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the mediation config of a placement from AdUrls.CONFIG_URL:
 * GET ...?app_key=KEY&placement_id=ID answers
 * {"redirect_timeout":6000,"ads":[{"weight":10,"platform":"facebook",
 * "custom_cls":"com.dorlelor.mobileads.FacebookNative","placement_id":{"placement_id":"..."}}]}.
 * The adapters are listed by weight, highest first; each entry's "placement_id" object becomes
 * its adapter's params. A config with no adapter is reported as an error.
 */
public class ConfigLoader {
    private static final String logTag = LogUtils.getTag(ConfigLoader.class);

    /**
     * Read when the result is delivered, not when the fetch starts, so replacing it while a
     * request is in flight sends that request's result to the new listener.
     */
    private ConfigListener listener;

    public interface ConfigListener {
        public void onConfigLoaded(List<String> adapterClassNames, Map<String, Map<String, String>> adapterParams);
        public void onError(String errorMsg);
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    public void fetchConfig(final Context context, String appKey, final String placementId) {
        // Both values are percent-encoded, so a key or id containing &, = or spaces cannot break
        // the query string.
        String url = AdUrls.CONFIG_URL + "?app_key=" + Uri.encode(appKey) + "&placement_id=" + Uri.encode(placementId);
        LogUtils.logInfo(logTag, "fetch config " + url);
        StringVolleyRequest request = new StringVolleyRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // placementId is captured only for the empty-config error message; context
                        // is needed to persist the timeout.
                        parseConfig(context, placementId, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reportError("config request failed: " + error);
                    }
                });
        // The request goes on the app-wide queue, not one of its own; StringVolleyRequest turns
        // caching off, so every fetch reaches the server.
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    private void parseConfig(Context context, String placementId, String response) {
        final List<AdConfig> configs = new ArrayList<>();
        final Map<String, Map<String, String>> adapterParams = new HashMap<>();
        try {
            JSONObject root = new JSONObject(response);
            // The timeout is saved before the ads array is read, so it persists even when a later
            // entry breaks parsing or no adapter is found.
            if (root.has("redirect_timeout")) {
                DelayUtils.putLong(context, ServiceStarter.getRedirectTimeoutKey(), root.getLong("redirect_timeout"));
            }
            // optJSONArray gives null when "ads" is missing or is not an array; the loop guard
            // then ends at once and the empty-config error follows.
            JSONArray ads = root.optJSONArray("ads");
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject entry = ads.getJSONObject(i);
                // Each entry is serialised back to text and parsed by AdConfig, which supplies the
                // custom class, the weight and the param extraction.
                AdConfig config = new AdConfig(entry.toString());
                // Entries without a custom class are dropped silently: they neither count toward
                // the result nor raise an error.
                if (config.getCustomClass().isEmpty()) {
                    continue;
                }
                JSONObject params = entry.optJSONObject("placement_id");
                configs.add(config);
                // The map is keyed by class name, so two entries with the same custom_cls keep
                // only the later entry's params while both names stay in the ordered list; a
                // missing "placement_id" object yields params from an empty JSONObject.
                adapterParams.put(config.getCustomClass(),
                        config.extractParams(params != null ? params : new JSONObject()));
            }
        } catch (JSONException e) {
            // One malformed entry aborts the whole config, and entries already parsed are
            // discarded.
            reportError("bad config: " + e.getMessage());
            return;
        }
        if (configs.isEmpty()) {
            reportError("no ad network configured for placement " + placementId);
            return;
        }
        Collections.sort(configs, new Comparator<AdConfig>() {
            @Override
            public int compare(AdConfig a, AdConfig b) {
                // Descending by weight: for weights 10 and 3 this gives 3 - 10 = -7, so the
                // weight-10 adapter comes first. Collections.sort is stable, so equal weights keep
                // the server's order.
                return b.getWeight() - a.getWeight();
            }
        });
        List<String> adapterClassNames = new ArrayList<>();
        for (AdConfig config : configs) {
            adapterClassNames.add(config.getCustomClass());
        }
        LogUtils.logInfo(logTag, "config loaded " + adapterClassNames);
        if (listener != null) {
            listener.onConfigLoaded(adapterClassNames, adapterParams);
        }
    }

    /**
     * Logs first, then notifies; with no listener the failure is only logged.
     */
    private void reportError(String errorMsg) {
        LogUtils.logWarning(logTag, errorMsg);
        if (listener != null) {
            listener.onError(errorMsg);
        }
    }
}
