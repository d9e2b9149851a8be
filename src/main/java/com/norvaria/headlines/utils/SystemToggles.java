/*
 * Wraps the platform's Wi-Fi, audio, connectivity, telephony, camera and settings services in one
 * process-wide instance, so screens can read and flip their quick toggles. Each toggle method
 * reads the current state and tries the change. It then maps the outcome to a small int, and the
 * caller turns that int into a UI reaction. The read methods report state for drawing the toggles.
 * The managers are looked up once in the constructor and kept. The flashlight state lives in a
 * field of the shared instance, so it carries over from one call to the next.
 */
package com.norvaria.headlines.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The quick toggles of the notification centre and the tool page: Wi-Fi, Bluetooth, ringer mode,
 * mobile data, airplane mode, flashlight and screen brightness, on the platform's own services.
 * Toggle results: 1 on, 0 off; -2 for Wi-Fi/Bluetooth/flashlight means the system refused (the
 * caller opens a warning), for mobile data it means there is no SIM; -1 means an app may not switch
 * it, so the caller opens the system settings.
 */
public class SystemToggles {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static SystemToggles instance;

    private Context context;
    private WifiManager wifiManager;
    private AudioManager audioManager;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    /**
     * Torch state as last set by toggleFlashlight; the system's torch state is never read back
     * into it.
     */
    private boolean flashlightOn;

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * instances. Only the application context is kept, so the static field holds no activity.
     */
    public static synchronized SystemToggles getInstance(Context context) {
        if (instance == null) {
            instance = new SystemToggles(context.getApplicationContext());
        }
        return instance;
    }

    private SystemToggles(Context context) {
        this.context = context;
        // getSystemService can answer null where a service is missing, which is why each method
        // checks its manager before using it.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Since Android 10 setWifiEnabled does nothing for apps and answers false: then -2.
     */
    @SuppressWarnings("deprecation")
    public int toggleWifi() {
        if (wifiManager == null) {
            return -2;
        }
        // The wanted state is the opposite of the one reported now, so 1 or 0 is the state that
        // was asked for. For example, Wi-Fi that is on gives enable false and a result of 0.
        boolean enable = !wifiManager.isWifiEnabled();
        try {
            if (!wifiManager.setWifiEnabled(enable)) {
                return -2;
            }
        } catch (SecurityException e) {
            return -2;
        }
        return enable ? 1 : 0;
    }

    public boolean isBluetoothEnabled() {
        // getDefaultAdapter answers null on a device without Bluetooth, and that reads as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * No adapter, a refused enable/disable (always so for apps since Android 13) or a missing
     * permission: -2.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public int toggleBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -2;
        }
        try {
            if (adapter.isEnabled()) {
                // Each branch reports the state it moved to, or -2 when the adapter refused the
                // call.
                return adapter.disable() ? 0 : -2;
            }
            return adapter.enable() ? 1 : -2;
        } catch (SecurityException e) {
            return -2;
        }
    }

    public int getRingerMode() {
        // Without an audio service the ringer reads as normal, so the toggle shows the ring state.
        return audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
    }

    /**
     * Ring -> vibrate -> silent -> ring. Entering or leaving silent needs "do not disturb" access
     * since Android 7; without it the silent step is skipped. Returns the new mode (0 silent,
     * 1 vibrate, 2 ring).
     */
    public int toggleRingerMode() {
        if (audioManager == null) {
            // -1 is the code the caller treats as "open the settings".
            return -1;
        }
        int next;
        // Any mode other than normal or vibrate, that is silent, wraps round to normal.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                next = AudioManager.RINGER_MODE_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                next = AudioManager.RINGER_MODE_SILENT;
                break;
            default:
                next = AudioManager.RINGER_MODE_NORMAL;
                break;
        }
        try {
            audioManager.setRingerMode(next);
        } catch (SecurityException e) {
            // When the step needed do-not-disturb access, the cycle falls back to normal. From
            // vibrate this skips silent, so the cycle goes vibrate -> ring.
            next = AudioManager.RINGER_MODE_NORMAL;
            try {
                audioManager.setRingerMode(next);
            } catch (SecurityException ignore) {
                // Even when the fallback is refused, the mode is read back so the caller shows
                // what the system holds.
                return audioManager.getRingerMode();
            }
        }
        // The result is read from the system rather than taken from next, so a change the system
        // ignored still reports the true mode.
        return audioManager.getRingerMode();
    }

    /**
     * Reads the "mobile_data" setting, falling back to the connected mobile network.
     */
    @SuppressWarnings("deprecation")
    public boolean isMobileDataEnabled() {
        try {
            // The two-argument getInt throws SettingNotFoundException when the key is absent, and
            // that leads to the network check below.
            return Settings.Global.getInt(context.getContentResolver(), "mobile_data") == 1;
        } catch (Settings.SettingNotFoundException e) {
            if (connectivityManager == null) {
                return false;
            }
            // A connected mobile network counts as enabled; missing network info or no connection
            // counts as off.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return info != null && info.isConnected();
        } catch (Exception e) {
            // Any other failure while reading the setting is taken as off.
            return false;
        }
    }

    /**
     * Only system apps may switch mobile data: -2 without a ready SIM, otherwise -1 (settings).
     */
    public int toggleMobileData() {
        // A missing telephony service, or any SIM state other than ready, gives -2.
        if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return -2;
        }
        return -1;
    }

    public boolean isAirplaneModeOn() {
        // The default 0 makes a missing setting read as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Airplane mode is a protected global setting since Android 4.2: -1, the caller opens the
     * settings.
     */
    public int toggleAirplaneMode() {
        return -1;
    }

    /**
     * The torch of the first back camera with a flash unit: 1 on, 0 off, -2 none or busy.
     */
    public int toggleFlashlight() {
        // The torch call needs API 23. Below that, or without a flash unit, the answer is -2
        // before the camera service is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return -2;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be absent (null), which counts as no flash.
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    // setTorchMode throws on failure, so the field below flips only when the call
                    // went through.
                    cameraManager.setTorchMode(id, !flashlightOn);
                    flashlightOn = !flashlightOn;
                    // Only the first camera with a flash is used, and the loop ends here.
                    return flashlightOn ? 1 : 0;
                }
            }
        } catch (CameraAccessException e) {
            return -2;
        } catch (RuntimeException e) {
            // Runtime errors from the camera service also give -2.
            return -2;
        }
        // Reached when no camera reported a flash unit.
        return -2;
    }

    /**
     * System brightness, 0..255.
     */
    public int getBrightness() {
        // 128 is the answer when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /**
     * While the bar is dragged: the lock window's DismissActivity takes the brightness (0..100 as
     * 0..255) for its window at once.
     */
    public void previewBrightness(int progress) {
        Intent intent = new Intent("com.norvaria.headlines.action.TOOL_SCREEN_BRIGHTNESS");
        // Naming this app's package keeps the broadcast to the app's own receivers.
        intent.setPackage(context.getPackageName());
        // Maps 0..100 to 0..255 with truncation: 50 -> 127.5 -> 127, and 100 -> 255.
        intent.putExtra("EXTRA_SCREEN_BRIGHTNESS", (int) (progress / 100f * 255));
        context.sendBroadcast(intent);
    }

    /**
     * Writes the system brightness (0..255, manual mode) when the app may write settings.
     */
    public void saveBrightness(int brightness) {
        // Before API 23 there is no canWrite check, so only newer systems are asked. When writing
        // is not allowed, the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            return;
        }
        try {
            // Manual mode is written first, so the level written below is the one applied rather
            // than an adaptive one.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // The value is clamped before writing: 300 -> 255 and -5 -> 0. A refused write is
            // dropped without effect.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    Math.max(0, Math.min(255, brightness)));
        } catch (SecurityException e) {
        }
    }
}
