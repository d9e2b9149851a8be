/*
 * After a call mode is seen, polls the audio mode once a second on the main thread and broadcasts
 * within the app when the mode returns to normal. updateMode is the entry point: call modes start
 * the poll through activate, and normal mode stops it through deactivate. The shared active flag
 * and the single modeChecker runnable keep at most one check queued.
 */
package com.norvaria.headlines.utils.helper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the lock screen away while the audio is in a call (internet calls as well, which the
 * phone state does not report). Fed with AudioManager.getMode(): once active it watches the mode
 * and broadcasts AUDIO_RETURN_LOCKER when the call audio has ended.
 */
public class AdModeHandler {

    private static AdModeHandler instance;

    /**
     * Poll interval in milliseconds.
     */
    private static final long CHECK_INTERVAL = 1000;

    private Context context;

    private AudioManager audioManager;

    /**
     * Uses the main looper, so checks and the broadcast run on the main thread whichever thread
     * calls activate.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean active;

    public static synchronized AdModeHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AdModeHandler(context.getApplicationContext());
        }
        return instance;
    }

    private AdModeHandler(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * true for the audio modes of a call (ringing, in a call, in an internet call), in which the
     * lock screen is kept down.
     */
    public static boolean isNormalMode(int mode) {
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * true for the audio mode outside calls, in which the lock screen comes back.
     */
    public static boolean isSilentMode(int mode) {
        return mode == AudioManager.MODE_NORMAL;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * starts watching the audio mode until the call audio ends.
     */
    public void activate() {
        if (!active) {
            // The flag guard means repeated activate calls queue no second check.
            active = true;
            // The first check runs one interval later, not at once.
            handler.postDelayed(modeChecker, CHECK_INTERVAL);
        }
    }

    public void deactivate() {
        active = false;
        // removeCallbacks drops a queued check, and the cleared flag stops any check that still
        // runs.
        handler.removeCallbacks(modeChecker);
    }

    /**
     * the audio mode read when the screen went off: a call mode keeps the lock screen away,
     * the normal mode ends the watch.
     */
    public void updateMode(int mode) {
        // Modes that are neither a call mode nor normal leave the watch as it is.
        if (isNormalMode(mode)) {
            activate();
        } else if (isSilentMode(mode)) {
            deactivate();
        }
    }

    private Runnable modeChecker = new Runnable() {
        @Override
        public void run() {
            // A check posted before deactivate ends here.
            if (!active) {
                return;
            }
            // Each check reads the live mode, not the one passed to updateMode.
            if (isSilentMode(audioManager.getMode())) {
                Intent intent = new Intent("com.norvaria.headlines.action.AUDIO_RETURN_LOCKER");
                intent.setPackage(context.getPackageName());
                // After the broadcast no further check is posted, so the poll ends here.
                context.sendBroadcast(intent);
            } else {
                // Any mode other than normal checks again one interval later.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };
}
