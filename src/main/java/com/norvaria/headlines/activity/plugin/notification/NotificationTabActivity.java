/*
 * Registers itself as the manager's listener, starts loadAllApps, and builds the list only when
 * onAppsLoaded arrives; until then the adapter and the save button's click handler stay unset.
 * Check changes in the adapter call onProtectChanged, which recounts the checked rows into the
 * button text. Saving goes through the manager, whose onAppsSaved callback closes the screen.
 * onDestroy unregisters only if this screen is still the listener.
 */
package com.norvaria.headlines.activity.plugin.notification;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.notification.adapter.ProtectAdapter;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationInfo;

import java.util.ArrayList;

/**
 * Chooses the apps whose notifications show on the lock screen: every launcher app with a check
 * box, the stored choice checked. The button saves the choice and returns RESULT_OK.
 */
public class NotificationTabActivity extends BaseActivity implements View.OnClickListener,
        ProtectAdapter.OnProtectChangedListener, NotificationAppManager.NotificationAppListener {
    private NotificationAppManager appManager;
    private RecyclerView recyclerView;
    private Button saveButton;
    private ProtectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_protect);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_protect_listapp);
        saveButton = (Button) findViewById(R.id.button_protect_app);
        // Passes the application object, since the singleton keeps whatever context it is first
        // built with.
        appManager = NotificationAppManager.getInstance(LockerApplication.getInstance());
        appManager.setListener(this);
        // If a load is already running this call is dropped, and that load's result arrives here
        // instead, because this screen is now the listener.
        appManager.loadAllApps();
    }

    @Override
    public void onAppsLoaded(ArrayList<NotificationInfo> appList) {
        adapter = new ProtectAdapter(this, appList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Sets the button text for the checked rows the list arrives with.
        onProtectChanged();
        // Set only after loading, so a tap earlier does nothing and adapter is never null in
        // onClick.
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onProtectChanged() {
        // Recounts every row each time, so the count stays right after any number of changes.
        int selected = 0;
        for (NotificationInfo info : adapter.getItems()) {
            if (info.checked) {
                selected++;
            }
        }
        saveButton.setText(getString(R.string.button_protect, selected));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_protect_app) {
            // Passes every row; saveApps keeps only the checked ones.
            appManager.saveApps(adapter.getItems());
        }
    }

    @Override
    public void onAppsSaved() {
        // Reached through the manager once the cache is written and the broadcast is sent.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appManager != null) {
            appManager.removeListener(this);
        }
    }
}
