package com.norvaria.headlines.prefs;

import android.content.Context;

import com.norvaria.headlines.utils.PluginItem;

import java.util.List;

/**
 * The unlock settings being edited, shared by the settings screens until BaseActivity saves them.
 */
public class UnlockSettings {
    private static UnlockSettings instance;

    public int unlockStyle;
    public int unlockPasswordStyle;
    /** The style last tapped in the style picker; its set-up screen opens once any check has passed. */
    public int selectedStyle;
    public int countValue;
    public int currentBackgroundIndex;
    public int digitColor;
    public int digitShapeResId;
    public int mynameColor;
    public int modeIndex;
    public int myloverColor;
    public int offsetValue;
    public int puzzleColor;
    public int spanValue;
    public boolean active;
    public boolean unlockMyname;
    public boolean unlockMylover;
    public boolean unlockPuzzle;
    public String nameText;
    public String mynameText;
    public String myloverText;
    public String puzzleText;
    public String keyText;
    /** The look of the lock being shared, read by ShareImageUtil.createLockerShareBanner. */
    public int textColor;
    public int slideType;
    /** The plugin colour being edited in the slide-style editors. */
    public int unlockColor;
    public int slideTextColor;
    public int slideIconColor;
    public int notifyIconColor;
    public int cameraIconColor;
    public int alarmIconRes;
    public int keyBackgroundRes;
    public int keyColor;
    public int passcodeLength;
    public int pninColor;
    public int lninColor;
    public int cninColor;
    public int gpinColor;
    public float pninScale;
    public float ppinScale;
    public float lninScale;
    public float cninScale;
    public float gpinScale;
    public String slideText;
    public String alarmText;
    /** The weather shown by the calendar plugin: temperature text and condition icon. */
    public String labelText;
    public int weatherErrorIconRes;
    public long timePasscode;
    public long lastTime;
    public long startTime;
    /** The pattern drawn on the set-up screen, saved with the other settings. */
    public List<PluginItem> items;

    public static synchronized UnlockSettings getInstance(Context context) {
        if (instance == null) {
            instance = new UnlockSettings();
            // saveUnlockSettings writes timePasscode back: it starts from the stored value.
            instance.timePasscode = new BasePrefs(context).getLong("TIME_PASSCODE", 0L);
        }
        return instance;
    }

    public List<PluginItem> getItems() {
        return items;
    }
}
