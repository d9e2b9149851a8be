/*
 * Base lock-screen container that other lock views extend. Its constructor gathers the app's
 * preference stores, stats manager, screen info, inflater and channel loader, then reads the
 * unlock style, password style and display switches once. Subclasses read these fields instead of
 * querying preferences again, so a setting changed later takes effect only in a newly built view.
 * The layout never intercepts or consumes touches itself, so input goes to its children. It also
 * offers a shared shake animation for error feedback.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.ScreenInfo;

public class LockLayout extends RelativeLayout {

    Context context;
    BasePrefs basePrefs;
    AppPrefs appPrefs;
    PrefDao prefDao;
    UnlockSettings unlockSettings;
    StatsManager statsManager;
    LayoutInflater inflater;
    ScreenInfo screenInfo;
    /**
     * The initial 0 never survives, because the constructor always overwrites it from PrefDao.
     */
    int unlockPasswordStyle = 0;
    int unlockStyle;
    boolean hideStatusBar;
    boolean searchMode;
    boolean newsShow;
    boolean batteryEnabled;
    ChannelConfigLoader channelConfigLoader;

    /**
     * The inflater calls this two-argument form, which passes a default style of 0.
     */
    public LockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Fields are set before any subclass field initializer runs, so subclasses can use context
        // and basePrefs there.
        this.context = context;
        statsManager = StatsManager.getInstance(context);
        screenInfo = ScreenInfo.getInstance();
        prefDao = PrefDao.getInstance(LockerApplication.getInstance());
        basePrefs = new BasePrefs(LockerApplication.getInstance());
        unlockSettings = UnlockSettings.getInstance(LockerApplication.getInstance());
        appPrefs = new AppPrefs(context);
        inflater = LayoutInflater.from(context);
        channelConfigLoader = ((LockerApplication) context.getApplicationContext()).getChannelConfigLoader();

        unlockPasswordStyle = prefDao.getInt("UNLOCK_PASSWORD_STYLE");
        unlockStyle = prefDao.getInt("UNLOCK_STYLE");
        hideStatusBar = appPrefs.getBoolean("HIDE_STATUS_BAR", false);
        searchMode = basePrefs.getBoolean("search_mode", true);
        newsShow = basePrefs.getBoolean("news_show", true);
        // the battery plugin switch of the settings screen
        batteryEnabled = appPrefs.getBoolean("BATTERY_NOTIFY", true);
    }

    /**
     * Shakes the view sideways with shrinking swings of 50, 40, 30, 20 and 10 px, alternating left
     * and right and returning to 0 between them, all in 300 ms at constant speed; a null view is
     * ignored.
     */
    protected void shakeView(View view) {
        if (view != null)  {
            ObjectAnimator objectAnimator =
                    ObjectAnimator.ofFloat(view, "translationX", -50f, 0f, 40f, 0f,
                            -30f, 0f, 20f, 0f, -10f, 0f);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
        }
    }

    /**
     * Returning false leaves every touch with the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returning false leaves unhandled touches to the parent view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
