package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for Samsung Pass's com.samsung.android.sdk.pass.SpassFingerprint. It answers as a
 * phone without a fingerprint sensor: every call throws UnsupportedOperationException, as the
 * SDK does when the fingerprint service is missing.
 */
public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 4;
    public static final int STATUS_USER_CANCELLED = 8;
    public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 100;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
    }

    public void startIdentify(IdentifyListener listener) {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
    }

    public void cancelIdentify() {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
    }

    public int getIdentifiedFingerprintIndex() {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
    }
}
