/*
 * Detects ROMs that gate windows over the lock screen with their own permission. It does so by
 * reading hidden system properties, the manufacturer and brand, and whether a vendor
 * permission-editor activity resolves. It also checks the overlay permission through whichever
 * mechanism the API level offers, and switches off a system keyguard that is not secure. The
 * checks are independent static calls; only skipLock is shared state, created on the first
 * skipScreenLock and reused after.
 */
package com.norvaria.headlines.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Checks for ROMs that keep their own permission for windows over the lock screen (MIUI,
 * Coolpad), and whether this app may draw such windows.
 */
public class DeviceCompat {

    /** Set on every MIUI build, e.g. "V10". */
    private static final String MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    /**
     * Read only by isMiuiBackup, as a second sign of the ROM when the version name is missing or
     * the editor does not resolve.
     */
    private static final String MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    /** MIUI's per-app permission editor (Security app). */
    public static final String ACTION_MIUI_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR";
    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden before API 23. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * MIUI with its own permission editor. MIUI keeps "show on lock screen" apart from the
     * overlay permission and does not report it, so these devices are always sent to the editor.
     */
    public static boolean isMiui(Context context) {
        // No version name rules the ROM out before the package manager is queried.
        if (TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_NAME))) {
            return false;
        }
        Intent intent = new Intent(ACTION_MIUI_PERM_EDITOR);
        // Also needs the vendor's permission-editor activity to resolve, so a build that reports
        // the property but lacks the editor is not counted here.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * A Xiaomi device or MIUI build that the property and editor check above did not match.
     */
    public static boolean isMiuiBackup() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                || !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_CODE));
    }

    /**
     * Coolpad (Yulong) devices, whose security center also blocks windows over the lock screen.
     */
    public static boolean isCoolpad() {
        // Manufacturer and brand are joined and lower-cased, so either field, in any letter case,
        // can carry the name.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        return maker.contains("coolpad") || maker.contains("yulong");
    }

    /**
     * Whether the app may show its window over other apps and the lock screen: the overlay
     * permission on API 23 and later, the SYSTEM_ALERT_WINDOW app op on API 19 to 22. Older
     * versions grant it with the manifest permission.
     */
    public static boolean isPermissionEnabled(Context context) {
        // From API 23 the public check exists; the reflection below runs only on API 19 to 22,
        // where checkOp taking an op number is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method checkOp = AppOpsManager.class.getMethod("checkOp",
                        int.class, int.class, String.class);
                int mode = (Integer) checkOp.invoke(appOps, OP_SYSTEM_ALERT_WINDOW,
                        Process.myUid(), context.getPackageName());
                // Only MODE_ALLOWED counts; ignored, errored and default modes all read as not
                // granted.
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                // The op cannot be read on this ROM: the manifest permission is all there is.
                return true;
            }
        }
        return true;
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties; "" when it is
     * unset or cannot be read.
     */
    private static String getSystemProperty(String key) {
        try {
            // Looked up by reflection on every call; any failure, such as a missing class or
            // method, falls to the catch and gives "".
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when the phone has no usable network connection.
     */
    public static boolean isOffline() {
        return !NetworkUtils.isNetworkAvailable(com.norvaria.headlines.LockerApplication.getInstance());
    }

    /**
     * Created once by skipScreenLock and kept for the process, so every later call disables the
     * keyguard through the same lock object.
     */
    private static android.app.KeyguardManager.KeyguardLock skipLock;

    /**
     * True when the system lock is only a swipe (no PIN, pattern or password): this app may then
     * switch it off itself. A secure lock can only be removed by the user.
     */
    public static boolean canSkipScreenLock() {
        android.app.KeyguardManager keyguardManager = (android.app.KeyguardManager) com.norvaria.headlines.LockerApplication
                .getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        // Taken from the application instance, so callers need no context.
        return !keyguardManager.isKeyguardSecure();
    }

    /**
     * Switches the system swipe lock off, so only this app's lock screen shows.
     */
    @SuppressWarnings("deprecation")
    public static void skipScreenLock(Context context) {
        // Built from the application context, so the static field does not hold a shorter-lived
        // context.
        if (skipLock == null) {
            android.app.KeyguardManager keyguardManager = (android.app.KeyguardManager) context.getApplicationContext()
                    .getSystemService(Context.KEYGUARD_SERVICE);
            skipLock = keyguardManager.newKeyguardLock("DeviceCompat");
        }
        // Called on every invocation, including later ones that reuse skipLock.
        skipLock.disableKeyguard();
    }
}
