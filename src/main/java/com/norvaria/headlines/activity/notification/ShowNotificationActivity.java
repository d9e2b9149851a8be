/*
 * Lets the user pick which apps to save for notification display. The shared app manager loads the
 * app list and hands it to onAppsLoaded, which builds the checkable list. Each check change
 * recounts the items and relabels the button. Pressing the button replaces the saved set in the
 * cache store with the checked entries and moves on to NotificationTabActivity.
 */
package com.norvaria.headlines.activity.notification;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.notification.NotificationAppManager;
import com.norvaria.headlines.activity.plugin.notification.NotificationTabActivity;
import com.norvaria.headlines.activity.plugin.notification.adapter.ProtectAdapter;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationInfo;

import java.util.ArrayList;

public class ShowNotificationActivity extends BaseActivity implements View.OnClickListener, ProtectAdapter.OnProtectChangedListener,
        NotificationAppManager.NotificationAppListener {
    private NotificationAppManager appManager;
    private RecyclerView recyclerView;
    private Button protectButton;
    private ProtectAdapter adapter;

    private NotificationCacheManager store;
    private int selectedCount;
    private int savedCount = 0;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applock_protect);

        savedCount = 0;

        recyclerView = findViewById(R.id.recycler_protect_listapp);
        protectButton = findViewById(R.id.button_protect_app);
        appManager = NotificationAppManager.getInstance(LockerApplication.getInstance());
        appManager.loadApps();
        // The manager is a shared instance, so this activity registers as its listener here and
        // unregisters in onDestroy.
        appManager.setListener(this);
        store = NotificationCacheManager.getInstance(LockerApplication
                .getInstance());
    }

    @Override
    public void onAppsSaved() {
    }

    @Override
    public void onAppsLoaded(ArrayList<NotificationInfo> appList) {
        // The label starts with the total app count. onProtectChanged later replaces it with
        // the checked count.
        String buttonText = getString(R.string.button_protect, appList.size());
        protectButton.setText(buttonText);

        // The adapter is created first and the button's click listener is set only after it, so
        // onClick and onProtectChanged both find an adapter.
        adapter = new ProtectAdapter(this, appList);
        adapter.setListener(this);
        recyclerView.setHasFixedSize(true);// 固定大小
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        protectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_protect_app:
                // Disabled at once so a second tap cannot save twice while the delayed navigation
                // is pending. It is not re-enabled, because this screen finishes.
                v.setEnabled(false);
                ArrayList<NotificationInfo> list = adapter.getItems();

                ArrayList<ContentValues> values = new ArrayList<ContentValues>();
                // E.g. 10 apps with 3 checked, one of them with an empty package name, give 2
                // saved rows, while the button label from countSelected showed 3.
                for (int i = 0; i < list.size(); i++) {
                    NotificationInfo appInfo = list.get(i);
                    // Only checked apps with a non-empty package name are saved.
                    if (appInfo.checked && !TextUtils.isEmpty(appInfo.packageName)) {
                        values.add(store.toContentValues(appInfo));
                        savedCount++;
                    }
                }
                // May receive an empty list when nothing is checked. The new choice replaces the
                // stored one.
                store.clearAll();
                store.insertAll(values);
                // After a 150 ms delay, the tab screen opens and this one finishes without setting
                // a result. NotificationActivity reloads its icons on request 49 regardless of the
                // result code.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ShowNotificationActivity.this, NotificationTabActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 150);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProtectChanged() {
        // Recounts the whole list on each change rather than tracking the difference.
        selectedCount = countSelected();
        String buttonText = getString(R.string.button_protect, selectedCount);
        protectButton.setText(buttonText);
    }

    private int countSelected() {
        ArrayList<NotificationInfo> list = adapter.getItems();
        int selected = 0;
        for (int i = 0; i < list.size(); i++) {
            // Counts every checked item, including those with an empty package name, which onClick
            // skips when saving.
            if (list.get(i).checked) {
                selected++;
            }
        }
        return selected;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared manager so that it neither keeps calling nor keeps holding
        // this destroyed activity.
        if (appManager != null) {
            appManager.removeListener(this);
        }
    }
}
