/*
 * Loads the launcher apps on a background task and shows them with check boxes through
 * ProtectAdapter, each app held in a NotificationInfo. The button is wired only once the list has
 * loaded, since onClick and onProtectChanged read the adapter. Each change of a check box updates
 * the count on the button. Saving stores the checked package names and broadcasts CHANGE_APP
 * inside this app, then closes with RESULT_OK.
 */
package com.norvaria.headlines.activity.plugin.applauncher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.applauncher.data.AppLaunchEntry;
import com.norvaria.headlines.activity.plugin.applauncher.data.AppLauncherDb;
import com.norvaria.headlines.activity.plugin.notification.adapter.ProtectAdapter;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationInfo;
import com.norvaria.headlines.utils.LockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Chooses the app shortcuts of the lock screen: every launcher app except this one and the home
 * apps, with a check box, the stored shortcuts checked and first. The button stores the checked
 * apps in AppLauncherDb and tells the lock screen (CHANGE_APP), which loads them again.
 */
public class AppLauncherTabActivity extends BaseActivity implements View.OnClickListener,
        ProtectAdapter.OnProtectChangedListener {
    private RecyclerView recyclerView;
    private Button saveButton;
    private ProtectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_protect);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_protect_listapp);
        saveButton = (Button) findViewById(R.id.button_protect_app);
        // The thread pool executor keeps the load from waiting behind other tasks on the serial
        // AsyncTask executor.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the main thread through onPostExecute, so the views can be touched here.
     */
    private void onAppsLoaded(ArrayList<NotificationInfo> appList) {
        adapter = new ProtectAdapter(this, appList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Sets the first count, which reflects the stored shortcuts checked at load.
        onProtectChanged();
        // Wired only now: before this, adapter is null and a tap on the button would reach a null
        // adapter.
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onProtectChanged() {
        int selected = 0;
        for (NotificationInfo info : adapter.getItems()) {
            if (info.checked) {
                selected++;
            }
        }
        // The count is filled into the string resource as its format argument.
        saveButton.setText(getString(R.string.app_shortcuts_save, selected));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_protect_app) {
            ArrayList<String> packages = new ArrayList<String>();
            for (NotificationInfo info : adapter.getItems()) {
                // A row with no package name is left out of the saved list.
                if (info.checked && info.packageName != null) {
                    packages.add(info.packageName);
                }
            }
            AppLauncherDb.getInstance(this).saveApps(packages);
            // the lock screen loads its shortcuts again
            Intent changed = new Intent("com.norvaria.headlines.action.CHANGE_APP");
            // setPackage keeps the broadcast inside this app's own receivers.
            changed.setPackage(getPackageName());
            sendBroadcast(changed);
            setResult(RESULT_OK);
            finish();
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<NotificationInfo>> {

        @Override
        protected ArrayList<NotificationInfo> doInBackground(Void... params) {
            ArrayList<AppLaunchEntry> stored = new ArrayList<AppLaunchEntry>();
            AppLauncherDb.getInstance(AppLauncherTabActivity.this).loadApps(stored);
            HashSet<String> storedPackages = new HashSet<String>();
            for (AppLaunchEntry entry : stored) {
                storedPackages.add(entry.packageName);
            }
            // Fills LockerUtils.launcherPackages, which the loop below reads, so it must run
            // first.
            LockerUtils.loadLauncherPackages(AppLauncherTabActivity.this);
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // There is one ResolveInfo per launcher activity, so an app with two such activities
            // appears twice here.
            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
            ArrayList<NotificationInfo> checkedApps = new ArrayList<NotificationInfo>();
            ArrayList<NotificationInfo> otherApps = new ArrayList<NotificationInfo>();
            HashSet<String> seen = new HashSet<String>();
            for (ResolveInfo app : apps) {
                String pkg = app.activityInfo.packageName;
                // seen.add returns false for a package already added, so only its first activity
                // becomes a row.
                if (pkg.equals(getPackageName()) || LockerUtils.launcherPackages.contains(pkg) || !seen.add(pkg)) {
                    continue;
                }
                NotificationInfo info = new NotificationInfo();
                info.packageName = pkg;
                info.label = app.loadLabel(packageManager).toString();
                info.icon = app.loadIcon(packageManager);
                // A stored package that is no longer installed never becomes a row, so the next
                // save leaves it out.
                info.checked = storedPackages.contains(pkg);
                (info.checked ? checkedApps : otherApps).add(info);
            }
            Collections.sort(checkedApps, NotificationInfo.BY_NAME);
            Collections.sort(otherApps, NotificationInfo.BY_NAME);
            // The checked apps come first, each group sorted by name.
            checkedApps.addAll(otherApps);
            return checkedApps;
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationInfo> appList) {
            // The task still runs to the end; when the screen is closing, its result is just
            // dropped.
            if (!isFinishing()) {
                onAppsLoaded(appList);
            }
        }
    }
}
