/*
 * Asks the fingerprint SDK whether a usable sensor exists and turns identify result codes into
 * labels for the log.
 */
package com.norvaria.headlines.utils;

import android.content.Context;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * The Samsung Pass fingerprint sensor.
 */
public class FingerprintUtils {

    /** Whether the phone has a fingerprint sensor that Samsung Pass can use. */
    public static boolean isSupported(Context context) {
        try {
            Spass spass = new Spass();
            // initialize throws on a device the SDK does not support; the catch turns that, and
            // any other failure, into false.
            spass.initialize(context);
            return spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (Exception e) {
            return false;
        }
    }

    /** The name of an identify result, for the log. */
    public static String getStatusName(int status) {
        switch (status) {
            case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                return "STATUS_AUTHENTIFICATION_SUCCESS";
            case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
                return "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
            case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                // The timeout code is logged without its _FAILED suffix.
                return "STATUS_TIMEOUT";
            case SpassFingerprint.STATUS_USER_CANCELLED:
                return "STATUS_USER_CANCELLED";
            // Every code not listed above, known or unknown, gets the failure label.
            default:
                return "STATUS_AUTHENTIFICATION_FAILED";
        }
    }
}
