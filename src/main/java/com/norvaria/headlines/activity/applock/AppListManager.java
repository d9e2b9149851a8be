/*
 * Builds lists of apps for the app-lock screens from the package manager, through one process-wide
 * instance. startLoad runs one of two loaders on a background thread. loadLockedApps keeps
 * launcher apps whose packages the lock store reports as locked. loadInstalledApps keeps installed
 * apps from a fixed package list, each marked locked. Both write into the shared appItems list,
 * which onPostExecute hands to the registered listener on the main thread, while loadLauncherApps
 * fills the caller's lists synchronously instead. The launcher-based loaders skip packages in the
 * static ignoredPackages list, which the constructor fills once.
 */
package com.norvaria.headlines.activity.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.norvaria.headlines.activity.applock.model.AppItem;
import com.norvaria.headlines.activity.applock.model.AppLockStore;

import java.util.ArrayList;
import java.util.List;

public class AppListManager {


       /**
        * Static, so it is shared by the whole process; initIgnoredPackages appends on each call,
        * so entries can repeat, which the contains() checks tolerate.
        */
       public static ArrayList<String> ignoredPackages = new ArrayList<String>();

    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed object written
     * by another thread.
     */
    private static volatile AppListManager instance;

    /**
     * Scratch field overwritten by every per-package lookup. In the launcher loaders the lookup
     * only checks that the package still exists, while loadInstalledApps reads the label and icon
     * from it.
     */
    private ApplicationInfo info;

    private Context context;

    private PackageManager packageManager;

    private AppListListener listener;

    /**
     * Set by startLoad and cleared in onPostExecute on the main thread; while it is set, further
     * startLoad calls are dropped, not queued.
     */
    private boolean loading;

    private AppLockStore lockStore;

    /**
     * Reread from the lock store at the start of each launcher-based load, so store changes show
     * up on the next load.
     */
    private ArrayList<String> lockedPackages = new ArrayList<String>();

    /**
     * Result of the latest background load. It is cleared when each load starts and passed by
     * reference to the listener, so a later load changes the list the listener still holds.
     */
    private ArrayList<AppItem> appItems = new ArrayList<AppItem>();
    private ArrayList<String> socialPkgs = new ArrayList();



    private AppListManager(Context context) {

        this.context = context;

        packageManager = context.getPackageManager();

        lockStore = AppLockStore.getInstance(context);

        initIgnoredPackages() ;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static AppListManager getInstance(Context context) {

        if (instance == null) {

            synchronized (AppListManager.class) {
                if (instance == null) {
                    instance = new AppListManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears before refilling, so repeated loads do not grow the list.
     */
    private void initSocialPkgs() {
        this.socialPkgs.clear();

        this.socialPkgs.add("com.facebook.orca");
        this.socialPkgs.add("com.facebook.katana");
        this.socialPkgs.add("com.instagram.android");
        this.socialPkgs.add("com.google.android.youtube");
        this.socialPkgs.add("com.whatsapp");
        this.socialPkgs.add("com.tencent.mm");
        this.socialPkgs.add("com.android.mms");
        this.socialPkgs.add("com.google.android.talk");
        this.socialPkgs.add("jp.naver.line.android");
        this.socialPkgs.add("com.snapchat.android");
        this.socialPkgs.add("com.google.android.apps.plus");
        this.socialPkgs.add("com.skype.raider");
        this.socialPkgs.add("org.telegram.messenger");
        this.socialPkgs.add("com.tinder");
        this.socialPkgs.add("kik.android");
        this.socialPkgs.add("com.sgiggle.production");
        this.socialPkgs.add("com.viber.voip");
        this.socialPkgs.add("com.imo.android.imoim");
        this.socialPkgs.add("com.sec.chaton");
        this.socialPkgs.add("com.bbm");
        this.socialPkgs.add("com.immomo.momom");
        this.socialPkgs.add("com.google.android.gm");
        this.socialPkgs.add("com.google.android.apps.inbox");
        this.socialPkgs.add("com.google.android.email");
        this.socialPkgs.add("com.yahoo.mobile.client.android.mail");
        this.socialPkgs.add("com.microsoft.office.outlook");
        this.socialPkgs.add("com.my.mail");
        this.socialPkgs.add("com.cloudmagic.mail");
        this.socialPkgs.add("com.mailboxapp");
        this.socialPkgs.add("com.aol.mobile.aolapp");
        this.socialPkgs.add("com.google.android.apps.photos");
        this.socialPkgs.add("com.dropbox.android");
        this.socialPkgs.add("com.microsoft.skydrive");
        this.socialPkgs.add("com.google.android.apps.docs");
        this.socialPkgs.add("com.box.android");
        this.socialPkgs.add("com.flyingottersoftware.mega");
        this.socialPkgs.add("nz.mega.android");
        this.socialPkgs.add("com.evernote");
        this.socialPkgs.add("com.microsoft.office.onenote");
        this.socialPkgs.add("com.google.android.keep");

        this.socialPkgs.add("com.socialnmobile.dictapps.notepad.color.note");
    }


    /**
     * Lists every installed app, not only launcher apps, and keeps those in socialPkgs, each
     * marked locked whatever the lock store holds; a package whose lookup throws is skipped.
     * Example: if com.whatsapp is the only listed package installed, appItems ends with one locked
     * item.
     */
    private void loadInstalledApps() {

        appItems.clear();
        initSocialPkgs();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo application : apps) {
            if (socialPkgs.contains(application.packageName)) {
                try {
                    info = packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA);
                    AppItem appItem = new AppItem();

                    appItem.packageName = application.packageName;

                    appItem.label = packageManager.getApplicationLabel(info).toString();

                    appItem.icon = packageManager.getApplicationIcon(info);
                    appItem.locked = true;
                    appItems.add(appItem);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fills the caller's lists on the calling thread. lockedApps holds the same AppItem objects as
     * allApps, so changing locked on one is seen in both. A package that cannot be looked up
     * (removed between listing and lookup) is skipped.
     */
    public void loadLauncherApps(ArrayList<AppItem> lockedApps, ArrayList<AppItem> allApps) {
        lockedPackages = lockStore.getLockedPackages();

        // An exception escaping the loop ends the scan, so the caller's lists may be left partly
        // filled.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> installedApps = packageManager.queryIntentActivities(intent, 0);

            for (ResolveInfo app : installedApps) {

                // Home launchers, this app and the installer packages added in initIgnoredPackages
                // never reach either list.
                if (!ignoredPackages.contains(app.activityInfo.packageName)) {

                    try {
                        // Only checks that the package still resolves; the label and icon come
                        // from the ResolveInfo.
                        info = packageManager.getApplicationInfo(app.activityInfo.packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    AppItem appItem = new AppItem();


                    if (lockedPackages.contains(app.activityInfo.packageName)) {
                        appItem.locked = true;
                    } else {
                        appItem.locked = false;
                    }

                    appItem.packageName = app.activityInfo.packageName;

                    appItem.label = app.loadLabel(packageManager).toString();

                    appItem.icon = app.loadIcon(packageManager);

                    // Every item goes into allApps and only locked ones also go into lockedApps,
                    // so lockedApps is a subset of allApps.
                    if (appItem.locked) {
                        lockedApps.add(appItem);
                    }
                    allApps.add(appItem);

                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Adds this app, the named lock and installer packages, and every package that answers the
     * HOME intent. It is called from the constructor, and another call adds the same entries
     * again.
     */
    public void initIgnoredPackages() {

        ignoredPackages.add(context.getPackageName());
       ignoredPackages.add("com.diy.applock");
        ignoredPackages.add("com.android.packageinstaller");
        ignoredPackages.add("com.google.android.packageinstaller");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> allHomes = null;
        if (manager != null) {
            allHomes = manager.queryIntentActivities(intent, 0);
        }


        // home launchers are never offered for locking
        for (ResolveInfo resolveInfo : allHomes) {

            ignoredPackages.add(resolveInfo.activityInfo.packageName);

        }

    }

    /**
     * Runs the same scan as loadLauncherApps but keeps only the locked items, writing them into
     * appItems for LoadAppsTask to deliver.
     */
    public void loadLockedApps() {

        appItems.clear();

        lockedPackages = lockStore.getLockedPackages();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> installedApps = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo app : installedApps) {

                if (!ignoredPackages.contains(app.activityInfo.packageName)) {

                    try {
                        info = packageManager.getApplicationInfo(app.activityInfo.packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    AppItem appItem = new AppItem();

                    if (lockedPackages.contains(app.activityInfo.packageName)) {
                        appItem.locked = true;
                    } else {
                        appItem.locked = false;
                    }

                    appItem.packageName = app.activityInfo.packageName;

                    appItem.label = app.loadLabel(packageManager).toString();

                    appItem.icon = app.loadIcon(packageManager);

                    if (appItem.locked) {
                        appItems.add(appItem);
                    }
                }
            }

        } catch (Exception e) {

        }
    }


    /**
     * true loads the locked launcher apps, and false loads the fixed suggested list. onPreExecute
     * runs inside executeOnExecutor on the calling thread, so onLoadStarted reaches only a
     * listener set before this call. onAppsLoaded goes to whichever listener is set when the load
     * ends.
     */
    public void startLoad(boolean isLocked) {

        if (!loading) {
            loading = true;
            new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isLocked);
        }
    }

    public void setListener(AppListListener listener) {

        this.listener = listener;
    }

    public interface AppListListener {

        void onAppsLoaded(ArrayList<AppItem> appItems);

        void onLoadStarted();
    }

    /**
     * Reads the shared listener on the main thread before and after the load; doInBackground only
     * fills appItems.
     */
    private class LoadAppsTask extends AsyncTask<Boolean, String, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (listener != null) {

                listener.onLoadStarted();
            }
        }

        @Override
        protected Void doInBackground(Boolean... params) {


            // Unboxes the single argument that startLoad passes.
            if (params[0]) {

                loadLockedApps();

            } else {

                loadInstalledApps();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared before the listener is notified, so onAppsLoaded can start another load.
            loading = false;

            if (listener != null) {

                listener.onAppsLoaded(appItems);
            }
        }
    }
}
