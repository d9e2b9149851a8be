package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for Samsung Pass's com.samsung.android.sdk.pass.Spass. It answers as a phone without
 * Samsung Pass: initialize fails as on a device of another vendor, and no feature is enabled.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("This device does not provide Samsung Pass.",
                SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
