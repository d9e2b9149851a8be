package com.dorlelor.adsdk.model;

import com.a.a.o;
import com.a.a.t;

/**
 * Error callback for the click tracking request from performClick. Errors are ignored.
 */
final class ClickErrorListener implements o.a_2 {

    ClickErrorListener(NativeAd nativeAd) {

    }

    @Override
    public final void a(t error) {
    }
}
