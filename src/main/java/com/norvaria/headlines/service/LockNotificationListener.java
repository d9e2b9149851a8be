/*
 * Notification listener that mirrors posted and removed status-bar notifications into
 * SHOW_APP_MESSAGE, DELETE_APP_MESSAGE and metachanged broadcasts, and cancels system
 * notifications when the app asks. After every post or removal it stores a getActiveNotifications
 * snapshot in the static activeNotifications. CancelReceiver searches that snapshot when a
 * CANCLE_APP_MESSAGE broadcast arrives. The cancelledByApp flag links the receiver to
 * onNotificationRemoved, so a removal this service caused does not echo back as a DELETE
 * broadcast. Messages are keyed by package plus notification id, except for one package that is
 * keyed by its package name alone.
 */
package com.norvaria.headlines.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.AppInfo;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.MediaButtonHelper;
import com.norvaria.headlines.utils.RecentMessageQueries;

import java.util.List;

/**
 * 通知类
 *
 */
@SuppressLint("NewApi")
public class LockNotificationListener extends NotificationListenerService {

    public static final String TAG = LockNotificationListener.class.getName();

    protected static LockNotificationListener instance;

    public static StatusBarNotification[] activeNotifications;

    private boolean cancelledByApp;

    public static List<String> mediaInfo;
    private CancelReceiver cancelReceiver;
    private Context context;
    private StatsManager preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        cancelReceiver = new CancelReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvaria.headlines.action.CANCLE_APP_MESSAGE");
        // Only senders that hold the given permission can reach this receiver. It is unregistered
        // in onDestroy.
        registerReceiver(cancelReceiver, intentFilter, "com.norvaria.headlines.permission.INTERNAL_BROADCAST", null);

        // onDestroy clears instance only when it still points to this object, so destroying an
        // older listener never clears a newer one.
        instance = this;

        preferences = StatsManager.getInstance(context);

        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        if (appPrefs.getBoolean("SET_NOTIFI_ENABLE_WITH_MESSAGE", false)) {
            appPrefs.putBoolean("SET_NOTIFI_ENABLE_WITH_MESSAGE", false);
            appPrefs.putBoolean("NOTIFICATION_PREVIEW", true);
            preferences.logEvent("\u5f00\u542f\u901a\u77e5\u7684\u7528\u6237\u6570");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cancelReceiver);
        cancelReceiver = null;

        mediaInfo = null;

        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Notification notification = sbn.getNotification();
            if (notification == null) {
                return;
            }

            String pkgName = sbn.getPackageName();

            // Notifications from this app are not forwarded. Only the snapshot is refreshed, so
            // that CancelReceiver can still match them.
            if (pkgName.equals("com.norvaria.headlines")) {
                refreshActiveNotifications();
                return;
            }

            // Notifications with the FLAG_ONGOING_EVENT bit set are skipped for every package
            // except the one named here.
            if (((notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT) && !"com.tencent.mobileqq".equals(pkgName)) {
                return;
            }

            // For this package, the title and text extras of the posted notification are
            // overwritten with the latest SMS returned by RecentMessageQueries. A null item
            // throws, and the catch swallows it.
            if ("com.android.mms".equals(pkgName)) {
                HeadlineItem item = RecentMessageQueries.getLatestSms(LockerApplication.getInstance());
                notification.extras.putString("android.text", item.getText());
                notification.extras.putString("android.title", item.getTitle());
            }
            CharSequence titleText = notification.extras.getCharSequence("android.title");
            String title = titleText == null ? null : titleText.toString();

            // A title that matches the fixed running-status string for the device language,
            // Chinese or English, is dropped.
            if (AppInfo.isChineseLanguage(this) && "QQ \u6b63\u5728\u8fd0\u884c\u3002".equals(title)) {
                return;
            }
            if (AppInfo.isEnglishLanguage(this) && "qq is running".equals(title)) {
                return;
            }

            // Example: package "x.y" with id 7 gives "x.y-7". onNotificationRemoved builds the
            // same form, so adds and deletes pair up.
            String pkgName_id = pkgName + "-" + sbn.getId();
            int id = sbn.getId();
            Bitmap icon = notification.largeIcon;
            // getKey exists only from Lollipop on. Below that the key is empty and is left out of
            // the intent.
            String key = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? sbn.getKey() : "";

            // Music metadata is sent from this listener only on API 18.
            if (MediaButtonHelper.musicPlayerPackages.contains(pkgName) && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaInfo = LockerUtils.getNotificationTexts(pkgName, notification);
                Intent musicIntent = new Intent("com.norvaria.headlines.metachanged");
                musicIntent.setPackage(getPackageName());
                musicIntent.putExtra("artist", mediaInfo.get(0));
                musicIntent.putExtra("track", mediaInfo.get(1));
                sendBroadcast(musicIntent);
            }

            if ("jp.naver.line.android".equals(pkgName)) {
                pkgName_id = pkgName;
            }

            // Text is chosen in this order: the last of textLines, then text, then infoText, then
            // bigText. Example: textLines ["a","b"] gives "b". A present but empty textLines array
            // gives "" and the other extras are never tried.
            CharSequence[] textlines = notification.extras.getCharSequenceArray("android.textLines");
            CharSequence text = "";
            if (textlines != null) {
                if (textlines.length > 0) {
                    text = textlines[textlines.length - 1].toString();
                }
            } else if (!TextUtils.isEmpty(notification.extras.getCharSequence("android.text"))) {
                text = notification.extras.getCharSequence("android.text");
            } else if (!TextUtils.isEmpty(notification.extras.getCharSequence("android.infoText"))) {
                text = notification.extras.getCharSequence("android.infoText");
            } else if (!TextUtils.isEmpty(notification.extras.getCharSequence("android.bigText"))) {
                text = notification.extras.getCharSequence("android.bigText");
            }

            Intent intent = new Intent("com.norvaria.headlines.action.SHOW_APP_MESSAGE");
            intent.setPackage(getPackageName());
            intent.putExtra("EXTRA_PKGNAME", pkgName);
            intent.putExtra("EXTRA_PKGNAME_ID", pkgName_id);
            intent.putExtra("EXTRA_ID", id);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra("EXTRA_KEY", key);
            }
            intent.putExtra("EXTRA_TITLE", title);
            intent.putExtra("EXTRA_CONTENT_TEXT", text.toString());
            // The large icon is attached only for chat packages.
            if (LockerUtils.chatPackages.contains(pkgName)) {
                intent.putExtra("EXTRA_ICON_BITMAP", icon);
            }
            sendBroadcast(intent);

            refreshActiveNotifications();
        } catch (Exception e) {
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            String pkgName = sbn.getPackageName();
            String pkgName_id = pkgName + "-" + sbn.getId();
            if ("jp.naver.line.android".equals(pkgName)) {
                pkgName_id = pkgName;
            }

            // cancelledByApp is reset after every removal, so only the first removal that follows
            // a cancel is suppressed.
            if (!cancelledByApp) {
                Intent intent = new Intent("com.norvaria.headlines.action.DELETE_APP_MESSAGE");
                intent.setPackage(getPackageName());
                intent.putExtra("EXTRA_PKGNAME", pkgName);
                intent.putExtra("EXTRA_PKGNAME_ID", pkgName_id);
                sendBroadcast(intent);
            }
            cancelledByApp = false;

            refreshActiveNotifications();
        } catch (Exception e) {

        }
    }

    private void refreshActiveNotifications() {
        try {
            activeNotifications = getActiveNotifications();
        } catch (Exception e) {

        }
    }

    class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.norvaria.headlines.action.CANCLE_APP_MESSAGE")) {
                    // Without a snapshot there is nothing to match, so the request is ignored.
                    if (activeNotifications == null) {
                        return;
                    }

                    String pkgName = intent.getStringExtra("EXTRA_PKGNAME");
                    int id = intent.getIntExtra("EXTRA_ID", -1);
                    String key = intent.getStringExtra("EXTRA_KEY");

                    // Both package and id are required; -1 is the default that marks a missing id.
                    if (!TextUtils.isEmpty(pkgName) && id != -1) {
                        for (StatusBarNotification sbn : activeNotifications) {
                            if (sbn == null || TextUtils.isEmpty(sbn.getPackageName())) {
                                continue;
                            }

                            // From Lollipop on, when both keys are present, a match needs the same
                            // id plus either a key ending with the notification's key or this
                            // app's package. Otherwise, on API 18 and later, a match needs the
                            // same id plus the same package or this app's package.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(sbn.getKey())) {

                                if (("com.norvaria.headlines".equals(sbn.getPackageName()) || key.endsWith(sbn.getKey()))
                                        && id == sbn.getId()) {
                                    // The flag is set before cancelling, so the resulting
                                    // onNotificationRemoved sees it and skips the DELETE
                                    // broadcast.
                                    cancelledByApp = true;
                                    cancelNotification(sbn.getKey());
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (("com.norvaria.headlines".equals(sbn.getPackageName()) || pkgName.equals(sbn.getPackageName()))
                                        && id == sbn.getId()) {
                                    cancelledByApp = true;
                                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
