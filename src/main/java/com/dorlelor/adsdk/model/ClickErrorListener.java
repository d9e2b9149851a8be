/*
 * Error callback for the click tracking request; it keeps nothing from the ad and ignores the
 * error.
 */
package com.dorlelor.adsdk.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ClickErrorListener implements Response.ErrorListener {

    ClickErrorListener(NativeAd nativeAd) {

    }

    @Override
    public final void onErrorResponse(VolleyError error) {
    }
}
