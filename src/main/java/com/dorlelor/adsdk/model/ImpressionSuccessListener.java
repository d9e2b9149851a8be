package com.dorlelor.adsdk.model;

import com.a.a.o;

/**
 * Success callback for the impression request from trackImpression. The response is ignored.
 */
final class ImpressionSuccessListener implements o.b_2 {

    ImpressionSuccessListener(NativeAd nativeAd) {

    }

    @Override
    public final void a(Object response) {
    }
}
