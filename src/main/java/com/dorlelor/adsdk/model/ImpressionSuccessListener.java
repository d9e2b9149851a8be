/*
 * Success callback for the impression tracking request; the response is ignored.
 */
package com.dorlelor.adsdk.model;

import com.android.volley.Response;

final class ImpressionSuccessListener implements Response.Listener<String> {

    ImpressionSuccessListener(NativeAd nativeAd) {

    }

    @Override
    public final void onResponse(String response) {
    }
}
