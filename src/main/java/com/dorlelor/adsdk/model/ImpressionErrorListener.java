/*
 * Error callback for the impression tracking request; the ad passed in is not kept and the failure
 * is ignored.
 */
package com.dorlelor.adsdk.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ImpressionErrorListener implements Response.ErrorListener {

    ImpressionErrorListener(NativeAd nativeAd) {

    }

    @Override
    public final void onErrorResponse(VolleyError error) {
    }
}
