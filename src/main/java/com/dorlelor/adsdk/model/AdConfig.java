/*
 * Holds one ad source entry parsed from JSON (weight, platform and custom adapter class name), and
 * can flatten any JSON object into a string map.
 */
package com.dorlelor.adsdk.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig implements Serializable{
    private int weight;
    private String customClass;
    private String platform;

    public AdConfig() {
        this(null);
    }

    public AdConfig(String json) {
        // Null or empty JSON leaves the defaults, weight 0 and null strings; malformed JSON fails
        // in the JSONObject constructor before any setter runs, so the defaults stay as well.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optInt and optString return 0 and an empty string for absent keys, so a missing
                // field becomes 0 or "" rather than null.
                setWeight(jsonObject.optInt("weight"));
                setPlatform(jsonObject.optString("platform"));
                setCustomClass(jsonObject.optString("custom_cls"));
                jsonObject.optJSONObject("placement_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Copies every key with its value turned into a string by optString, skipping empty keys; for
     * example {"id":123,"":"x"} gives {"id":"123"}.
     */
    public Map<String,String> extractParams(JSONObject jsonObject) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Map<String,String> paramsMap = new HashMap<>();
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                paramsMap.put(key, jsonObject.optString(key));
            }
        }

        return paramsMap;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setCustomClass(String customClass) {
        this.customClass = customClass;
    }

    public String getCustomClass() {
        return customClass;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        return "AdConfig{" +
                "weight=" + weight +
                ", platform='" + platform + '\'' +
                ", customCls='" + customClass + '\'' +
                '}';
    }
}
