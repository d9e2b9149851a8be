/*
 * Asks the keyguard service whether the device lock is secured, for callers that must know whether
 * only the user can remove it.
 */
package com.norvaria.headlines.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * The state of the system keyguard.
 */
public class LockStateUtils {

    /**
     * true when the system keyguard is secured by a PIN, pattern or password, which an activity
     * can not dismiss.
     */
    public static boolean isLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service reads as not locked.
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }
}
