/*
 * Keeps one app-wide message list and a view that can be shown over the lock screen. While the
 * centre is closed, add and remove edit the static list directly. While it is open, they are
 * forwarded to the NotificationLayout instead. show inflates the layout and adds it through
 * WindowManager with LockerUtils' overlay parameters, and hide removes it. The unread counter
 * counts additions and is reset when the centre opens.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.ztui.lockscreen.NotificationLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification centre of the lock screen: keeps the messages shown to the user, newest first,
 * and shows them in a NotificationLayout window over the lock screen.
 */
public class NotificationOverlay {

    private static NotificationOverlay instance;

    /** the messages, newest first; the open notification centre's list keeps it in step. */
    public static List<HeadlineItem> notifications = new ArrayList<HeadlineItem>();

    /** messages added since the notification centre was last opened. */
    public static int unreadCount;

    private Context context;

    private WindowManager windowManager;

    private NotificationLayout notificationLayout;

    public static synchronized NotificationOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationOverlay(context.getApplicationContext());
        }
        return instance;
    }

    private NotificationOverlay(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * adds a message; one with the same id replaces the old one.
     */
    public void addNotification(HeadlineItem item) {
        // While the centre is open, deduplication and insertion are left to the layout, so this
        // branch does not touch notifications itself.
        if (notificationLayout != null) {
            notificationLayout.addNotification(item);
        } else {
            // Removing first keeps ids unique; e.g. a second message with the same id moves to the
            // top instead of appearing twice.
            removeById(item.getUniqueId());
            notifications.add(0, item);
        }
        // Counted even when a message replaced an older one, so the count can exceed the number of
        // distinct messages until show resets it or a removal caps it.
        unreadCount++;
    }

    /**
     * removes the messages with the given id.
     */
    public void removeNotificationsByPackage(String id, boolean clearable) {
        if (notificationLayout != null) {
            notificationLayout.removeNotification(id, clearable);
        } else if (clearable) {
            removeById(id);
        }
        // Caps the unread count at the list size, so removals never leave more unread messages
        // than exist.
        unreadCount = Math.min(unreadCount, notifications.size());
    }

    private void removeById(String id) {
        // Walks backwards so that remove(i) does not shift entries still to be checked; a null id
        // matches nothing.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (id != null && id.equals(notifications.get(i).getUniqueId())) {
                notifications.remove(i);
            }
        }
    }

    /**
     * opens the notification centre over the lock screen; back closes it.
     */
    public void show() {
        if (notificationLayout == null) {
            notificationLayout = (NotificationLayout) LayoutInflater.from(context)
                    .inflate(R.layout.layout_notification_center, null);
            // Focusable in touch mode so the view can receive the back key that the listener below
            // handles.
            notificationLayout.setFocusableInTouchMode(true);
            notificationLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hide();
                        return true;
                    }
                    return false;
                }
            });
            // The layout is added only once; a second show while it is open just clears the unread
            // count.
            windowManager.addView(notificationLayout, LockerUtils.createOverlayLayoutParams());
        }
        unreadCount = 0;
    }

    /**
     * closes the notification centre.
     */
    public void hide() {
        if (notificationLayout != null) {
            windowManager.removeView(notificationLayout);
            // Clearing the field lets show build a new layout and routes later adds back to the
            // static list.
            notificationLayout = null;
        }
    }
}
