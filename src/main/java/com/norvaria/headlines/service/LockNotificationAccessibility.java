/*
 * Accessibility service that listens only for notification-state events and turns posted
 * notifications into broadcasts sent to this app. Music-player packages produce a metachanged
 * broadcast carrying artist and track. Any notification that yields text produces a
 * SHOW_APP_MESSAGE broadcast with package, title, text and an optional icon. onCreate consumes a
 * one-time preference flag: it turns on notification preview and logs a stats event. The static
 * mediaInfo keeps the last music texts for other components and is cleared on destroy.
 */
package com.norvaria.headlines.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.MediaButtonHelper;

import java.util.List;

/**
 * 辅助服务
 *
 */
public class LockNotificationAccessibility extends AccessibilityService {
    public static List<String> mediaInfo;
    public static final String TAG = LockNotificationAccessibility.class.getName();
    private Context context;
    private PackageManager packageManager;
    private StatsManager notificationPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        packageManager = context.getPackageManager();
        notificationPreferences = StatsManager.getInstance(context);

        AppPrefs appPrefs = new AppPrefs(context);
        // The flag is cleared in the same step that enables preview, so the event is logged once
        // each time the flag is set.
        if (appPrefs.getBoolean("SET_NOTIFI_ENABLE_WITH_MESSAGE", false)) {
            appPrefs.putBoolean("SET_NOTIFI_ENABLE_WITH_MESSAGE", false);
            appPrefs.putBoolean("NOTIFICATION_PREVIEW", true);
            notificationPreferences.logEvent("\u5f00\u542f\u901a\u77e5\u7684\u7528\u6237\u6570");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mediaInfo = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            String pkgName = (String) event.getPackageName();
            Parcelable parcelable = event.getParcelableData();

            if (parcelable instanceof Notification) {
                Notification notification = (Notification) parcelable;

                // For music and chat packages, indexes 0 and 1 of these texts are read. A list
                // shorter than two throws, and the catch below drops the whole event.
                List<String> texts = LockerUtils.getNotificationTexts(pkgName, notification);

                if (MediaButtonHelper.musicPlayerPackages.contains(pkgName)) {
                    mediaInfo = texts;
                    // setPackage limits delivery of the broadcast to this app.
                    Intent musicIntent = new Intent("com.norvaria.headlines.metachanged");
                    musicIntent.setPackage(getPackageName());
                    musicIntent.putExtra("artist", mediaInfo.get(0));
                    musicIntent.putExtra("track", mediaInfo.get(1));
                    sendBroadcast(musicIntent);
                }

                String title = "";
                String text = "";
                Bitmap icon = null;

                // For chat packages, title and text come from the extracted texts, and the icon
                // comes from getNotificationBitmap with largeIcon as the fallback. For every other
                // package only the first event text is used, the title stays empty and there is no
                // icon.
                if (LockerUtils.chatPackages.contains(pkgName)) {
                    title = texts.get(0);
                    text = texts.get(1);

                    icon = LockerUtils.getNotificationBitmap(notification);

                    if (icon == null) {
                        icon = notification.largeIcon;
                    }
                } else {
                    List<CharSequence> newTexts = event.getText();
                    if (newTexts.size() > 0) {
                        text = newTexts.get(0).toString();
                    }
                }

                // An empty title is replaced with the app's label. An unknown package throws
                // NameNotFoundException, which the catch swallows, so nothing is broadcast.
                if (TextUtils.isEmpty(title)) {
                    ApplicationInfo ai = packageManager.getApplicationInfo(pkgName, 0);
                    String name = ai.loadLabel(packageManager).toString();
                    title = name;
                }

                // A notification with no text produces no message broadcast.
                if (!TextUtils.isEmpty(text)) {
                    Intent intent = new Intent("com.norvaria.headlines.action.SHOW_APP_MESSAGE");
                    intent.setPackage(getPackageName());
                    intent.putExtra("EXTRA_PKGNAME", pkgName);
                    intent.putExtra("EXTRA_TITLE", title);
                    intent.putExtra("EXTRA_CONTENT_TEXT", text);
                    intent.putExtra("EXTRA_ICON_BITMAP", icon);

                    sendBroadcast(intent);
                }
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        // notificationTimeout of 100 ms is the minimum gap the system keeps between two events of
        // this type delivered to this service.
        info.notificationTimeout = 100;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
    }
}
