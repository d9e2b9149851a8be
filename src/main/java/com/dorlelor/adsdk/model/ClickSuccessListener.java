package com.dorlelor.adsdk.model;

import com.a.a.o;

/**
 * Success callback for the click tracking request from performClick. The response is ignored.
 */
final class ClickSuccessListener implements o.b_2 {
    
    ClickSuccessListener(NativeAd nativeAd) {

    }
    
    @Override
    public final void a(Object response) {
    }
}
