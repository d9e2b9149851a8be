/*
 * Manages the lock picker. A background LoadAppsTask asks AppListManager for the launcher apps,
 * split into locked and all, then feeds the all tab's adapter and the locked tab's fragment.
 * Changes reach this activity from two sides: check boxes call onLockChanged, and the locked
 * fragment calls removeItem and refreshItem with positions in lockedApps. Each path updates
 * lockedApps, the store and the tab title, then restarts ApplockService when app lock is on.
 */
package com.norvaria.headlines.activity.applock;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.applock.adapter.AppLockCheckAdapter;
import com.norvaria.headlines.activity.applock.model.AppItem;
import com.norvaria.headlines.activity.applock.model.AppLockStore;
import com.norvaria.headlines.service.ApplockService;

import java.util.ArrayList;

/**
 * The app picker. The "all" tab lists every launcher app with a lock check box; the "locked" tab
 * is an AppLockListFragment whose rows unlock an app. Each change is written to the lock store at
 * once and ApplockService is started again, because it reads the store only when started.
 */
public class ApplockTabActivity extends BaseActivity implements View.OnClickListener, AppLockCheckAdapter.OnLockChangedListener {

    private AppListManager appListManager;

    private AppLockStore lockStore;

    /**
     * The locked apps in the order the locked tab shows them. The fragment shows a copy, so a
     * position in its list is the same position here.
     */
    private ArrayList<AppItem> lockedApps = new ArrayList<AppItem>();

    /**
     * The all tab's source; the adapter copies it, so the two lists hold the same AppItem objects.
     */
    private ArrayList<AppItem> allApps = new ArrayList<AppItem>();

    private AppLockListFragment lockedFragment;

    private AppLockCheckAdapter allAdapter;

    private TextView lockedTab;

    private TextView allTab;

    private View lockedContainer;

    private RecyclerView allList;

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_tab);

        appListManager = AppListManager.getInstance(getApplicationContext());
        lockStore = AppLockStore.getInstance(getApplicationContext());

        lockedTab = (TextView) findViewById(R.id.tv_tab_locked);
        allTab = (TextView) findViewById(R.id.tv_tab_all);
        lockedTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        lockedContainer = findViewById(R.id.fl_applock_locked);
        progress = findViewById(R.id.progress_applock_tab);

        allAdapter = new AppLockCheckAdapter(this);
        allAdapter.setListener(this);
        allList = (RecyclerView) findViewById(R.id.recycler_applock_all);
        allList.setLayoutManager(new LinearLayoutManager(this));
        allList.setAdapter(allAdapter);

        // commitNow, so the fragment has its adapter before the apps arrive.
        lockedFragment = AppLockListFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_applock_locked, lockedFragment).commitNow();

        // Opens on the all tab; the locked title shows 0 until the load ends.
        selectTab(false);
        updateTabTitles();
        // THREAD_POOL_EXECUTOR lets the load run beside other AsyncTasks instead of waiting in the
        // default serial queue.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_locked:
                selectTab(true);
                break;
            case R.id.tv_tab_all:
                selectTab(false);
                break;
            default:
                break;
        }
    }

    private void selectTab(boolean locked) {
        lockedTab.setSelected(locked);
        allTab.setSelected(!locked);
        lockedContainer.setVisibility(locked ? View.VISIBLE : View.GONE);
        allList.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

    private void updateTabTitles() {
        lockedTab.setText(getString(R.string.applock_tab_locked, lockedApps.size()));
    }

    /**
     * A check box in the all tab changed: the item's locked flag already holds the new state.
     */
    @Override
    public void onLockChanged(AppItem item) {
        // add and remove keep lockedApps and the store in step. remove matches by reference,
        // because AppItem keeps Object.equals, so it only finds the item when lockedApps holds
        // that same object.
        if (item.locked) {
            lockStore.addPackage(item.packageName);
            lockedApps.add(item);
        } else {
            lockStore.removePackage(item.packageName);
            lockedApps.remove(item);
        }
        // The fragment keeps its own copy, so it must be handed the list again after each change.
        lockedFragment.onDataChanged(lockedApps);
        updateTabTitles();
        restartService();
    }

    /**
     * Called by the locked tab after it took the row at position out of its own list.
     */
    public void removeItem(int position) {
        // remove(int) returns the removed item, so position must index lockedApps exactly as it
        // indexed the fragment's list before the fragment removed the row; an index past the end
        // throws IndexOutOfBoundsException.
        AppItem item = lockedApps.remove(position);
        lockStore.removePackage(item.packageName);
        restartService();
    }

    /**
     * Called by the locked tab after a row at position changed. The all tab binds its rows again
     * on its next layout, by which time the fragment has cleared the item's locked flag.
     */
    public void refreshItem(int position) {
        // The position belongs to the locked list, not the all list, so the whole all list is
        // rebound.
        allAdapter.notifyDataSetChanged();
        updateTabTitles();
    }

    /**
     * Only while app lock is switched on; the switch on the app-lock tab starts and stops the
     * service.
     */
    private void restartService() {
        // With app lock off, the store change still counts; the service reads it when the switch
        // starts it.
        if (config.getBoolean("APPLOCK_START")) {
            Intent intent = new Intent(this, ApplockService.class);
            startService(intent);
        }
    }

    /**
     * Lists the launcher apps off the main thread. The lists are new for every load and replace
     * the shown ones only when it ends.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the background thread and read only in onPostExecute, so the shown lists are
         * never touched off the main thread.
         */
        private ArrayList<AppItem> loadedLocked = new ArrayList<AppItem>();

        private ArrayList<AppItem> loadedAll = new ArrayList<AppItem>();

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            appListManager.loadLauncherApps(loadedLocked, loadedAll);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progress.setVisibility(View.GONE);
            // Swaps in the new lists on the main thread; the adapter and the fragment then copy
            // them.
            lockedApps = loadedLocked;
            allApps = loadedAll;
            allAdapter.setApps(allApps);
            lockedFragment.onDataChanged(lockedApps);
            updateTabTitles();
        }
    }
}
