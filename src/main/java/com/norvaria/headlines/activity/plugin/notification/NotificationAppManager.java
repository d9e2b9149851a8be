/*
 * Builds the list of apps that a notification picker shows, and writes the chosen ones back to
 * NotificationCacheManager. A load runs collectApps on the AsyncTask thread pool and fills the
 * shared appItems. onPostExecute then clears the loading flag and hands a copy to the one
 * registered listener. saveApps runs on the caller's thread: it replaces the cache with the
 * checked entries, broadcasts CHANGE_APP inside this package, then calls onAppsSaved. There is
 * only one listener field, so the screen that last called setListener receives both callbacks.
 */
package com.norvaria.headlines.activity.plugin.notification;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide singleton that lists the apps whose notifications may show on the lock screen, off
 * the main thread, and stores the chosen ones in the notification cache. The lock screen reloads
 * its list on CHANGE_APP.
 */
public class NotificationAppManager {

    /**
     * volatile, so the double-checked getInstance hands every thread a fully built object.
     */
    private static volatile NotificationAppManager instance;

    private Context context;
    private PackageManager packageManager;
    private NotificationCacheManager store;
    private NotificationAppListener listener;
    /**
     * True while a LoadAppsTask runs. Further load requests are dropped until onPostExecute resets
     * it, so the listener gets only the result of the first request, whichever mode that was.
     */
    private boolean loading;
    private ArrayList<NotificationInfo> appItems = new ArrayList<NotificationInfo>();
    /**
     * Package names that the messaging mode (all == false) keeps; the list is filled once in the
     * constructor.
     */
    private ArrayList<String> messagePkgs = new ArrayList<String>();

    private NotificationAppManager(Context c) {
        context = c;
        packageManager = context.getPackageManager();
        store = NotificationCacheManager.getInstance(context);
        initMessagePkgs();
    }

    /**
     * The context from the first call is kept for good and later ones are ignored;
     * NotificationTabActivity passes the application object.
     */
    public static NotificationAppManager getInstance(Context _context) {
        if (instance == null) {
            synchronized (NotificationAppManager.class) {
                if (instance == null) {
                    instance = new NotificationAppManager(_context);
                }
            }
        }
        return instance;
    }

    private void initMessagePkgs() {
        messagePkgs.add("com.android.mms");
        messagePkgs.add("com.google.android.apps.messaging");
        messagePkgs.add("com.android.phone");
        messagePkgs.add("com.android.dialer");
        messagePkgs.add("com.google.android.dialer");
        messagePkgs.add("com.whatsapp");
        messagePkgs.add("com.facebook.orca");
        messagePkgs.add("com.facebook.katana");
        messagePkgs.add("com.tencent.mm");
        messagePkgs.add("com.tencent.mobileqq");
        messagePkgs.add("jp.naver.line.android");
        messagePkgs.add("com.skype.raider");
        messagePkgs.add("com.viber.voip");
        messagePkgs.add("org.telegram.messenger");
        messagePkgs.add("com.kakao.talk");
        messagePkgs.add("com.instagram.android");
        messagePkgs.add("com.snapchat.android");
        messagePkgs.add("com.google.android.talk");
        messagePkgs.add("com.google.android.gm");
        messagePkgs.add("com.google.android.email");
    }

    /**
     * First run: the installed messaging apps, all checked.
     */
    public void loadApps() {
        startLoad(false);
    }

    /**
     * Every launcher app except this one, checked where the cache holds it, checked ones first.
     */
    public void loadAllApps() {
        startLoad(true);
    }

    private void startLoad(boolean all) {
        if (!loading) {
            loading = true;
            new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, all);
        }
    }

    /**
     * Runs on a background thread, and rebuilds appItems from scratch on every call.
     */
    private void collectApps(boolean all) {
        appItems.clear();
        ArrayList<String> cached = new ArrayList<String>();
        // The stored choice; it only sets checked in the all mode.
        store.loadPackageNames(cached);
        HashSet<String> seen = new HashSet<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // One ResolveInfo per launcher activity, so a package with several launcher activities
        // comes back more than once.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo app : apps) {
            String pkg = app.activityInfo.packageName;
            // Skips this app itself, and uses the set to skip every repeat of a package. Each
            // package therefore gets one row, with the label and icon of its first launcher
            // activity.
            if (pkg.equals(context.getPackageName()) || !seen.add(pkg)) {
                continue;
            }
            if (!all && !messagePkgs.contains(pkg)) {
                continue;
            }
            NotificationInfo info = new NotificationInfo();
            info.packageName = pkg;
            info.label = app.loadLabel(packageManager).toString();
            info.icon = app.loadIcon(packageManager);
            // In the messaging mode every row starts checked, whatever the cache holds; in the all
            // mode only cached packages are checked.
            info.checked = all ? cached.contains(pkg) : true;
            appItems.add(info);
        }
        // Sorted in BY_NAME order first. The two passes below keep that order within the checked
        // group and within the unchecked group. Example: [A unchecked, B checked, C unchecked]
        // becomes [B, A, C].
        Collections.sort(appItems, NotificationInfo.BY_NAME);
        if (all) {
            ArrayList<NotificationInfo> checkedFirst = new ArrayList<NotificationInfo>();
            for (NotificationInfo info : appItems) {
                if (info.checked) {
                    checkedFirst.add(info);
                }
            }
            for (NotificationInfo info : appItems) {
                if (!info.checked) {
                    checkedFirst.add(info);
                }
            }
            appItems.clear();
            appItems.addAll(checkedFirst);
        }
    }

    /**
     * Icons of the given packages, in the order the set gives; uninstalled ones are skipped.
     */
    public void loadIcons(List<Drawable> icons, HashSet<String> packages) {
        // Cleared first, so the caller's list object is reused, and its positions follow the set's
        // iteration order.
        icons.clear();
        for (String pkg : packages) {
            try {
                icons.add(packageManager.getApplicationIcon(pkg));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Replaces the cache with the checked apps, tells the lock screen (CHANGE_APP) and the
     * listener.
     */
    public void saveApps(List<NotificationInfo> apps) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (NotificationInfo info : apps) {
            // Unchecked rows and rows with an empty package name are left out; an empty result
            // still clears the cache below.
            if (info.checked && !TextUtils.isEmpty(info.packageName)) {
                values.add(store.toContentValues(info));
            }
        }
        // Clear, then insert: the cache ends up holding exactly the checked apps, not a merge with
        // the old choice.
        store.clearAll();
        store.insertAll(values);
        Intent intent = new Intent("com.norvaria.headlines.action.CHANGE_APP");
        // setPackage limits the broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        if (listener != null) {
            listener.onAppsSaved();
        }
    }

    public void setListener(NotificationAppListener _listener) {
        listener = _listener;
    }

    /**
     * Clears the listener only if it is still this one, so a closing screen does not take the
     * listener of the screen it opened.
     */
    public void removeListener(NotificationAppListener _listener) {
        if (listener == _listener) {
            listener = null;
        }
    }

    public interface NotificationAppListener {

        void onAppsLoaded(ArrayList<NotificationInfo> appList);

        void onAppsSaved();
    }

    private class LoadAppsTask extends AsyncTask<Boolean, String, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // Any exception ends collection at that point; onPostExecute still runs and delivers
            // whatever appItems holds by then.
            try {
                collectApps(params[0]);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reset on the main thread before the callback, so a listener may start a new load
            // from inside onAppsLoaded.
            loading = false;
            if (listener != null) {
                // Hands over a copy, so the next collectApps clearing appItems does not change a
                // list an adapter already shows; with no listener the result is dropped.
                listener.onAppsLoaded(new ArrayList<NotificationInfo>(appItems));
            }
        }
    }
}
