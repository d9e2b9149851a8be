package com.dorlelor.adsdk.model;

import com.a.a.o;
import com.a.a.t;

/**
 * Error callback for the impression request from trackImpression. Errors are ignored.
 */
final class ImpressionErrorListener implements o.a_2 {

    ImpressionErrorListener(NativeAd nativeAd) {

    }

    @Override
    public final void a(t error) {
    }
}
