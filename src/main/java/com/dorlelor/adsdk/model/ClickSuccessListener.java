/*
 * Success callback for the click tracking request; the response body is ignored.
 */
package com.dorlelor.adsdk.model;

import com.android.volley.Response;

final class ClickSuccessListener implements Response.Listener<String> {
    
    ClickSuccessListener(NativeAd nativeAd) {

    }
    
    @Override
    public final void onResponse(String response) {
    }
}
