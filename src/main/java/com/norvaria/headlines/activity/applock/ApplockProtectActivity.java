/*
 * Shows the recommended apps that AppListManager loads, lets the user uncheck some, and on the
 * button writes the checked ones to AppLockStore. The manager reports through AppListListener:
 * onLoadStarted disables the button, and onAppsLoaded fills the adapter and enables it. Check box
 * taps come back through onLockChanged and only recount. Nothing is saved until the button is
 * pressed, after which the service may be started and the picker opens.
 */
package com.norvaria.headlines.activity.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.applock.adapter.AppLockCheckAdapter;
import com.norvaria.headlines.activity.applock.model.AppItem;
import com.norvaria.headlines.activity.applock.model.AppLockStore;
import com.norvaria.headlines.service.ApplockService;

import java.util.ArrayList;

/**
 * First visit to app lock: the installed apps of the recommended list (social, mail, cloud), all
 * checked. The button locks the checked ones and goes on to the app picker.
 */
public class ApplockProtectActivity extends BaseActivity implements View.OnClickListener,
        AppLockCheckAdapter.OnLockChangedListener, AppListManager.AppListListener {

    private AppListManager appListManager;

    private AppLockStore lockStore;

    private RecyclerView recyclerView;

    private Button protectButton;

    private AppLockCheckAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_protect);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_protect_listapp);
        protectButton = (Button) findViewById(R.id.button_protect_app);

        adapter = new AppLockCheckAdapter(this);
        adapter.setListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        lockStore = AppLockStore.getInstance(getApplicationContext());
        // The manager outlives this screen and holds one listener, so it is cleared in onDestroy.
        appListManager = AppListManager.getInstance(getApplicationContext());
        appListManager.setListener(this);
        appListManager.startLoad(false);
    }

    @Override
    public void onLoadStarted() {
        // Keeps the button off while a load runs, so a click never counts or saves a half-filled
        // list.
        protectButton.setEnabled(false);
    }

    @Override
    public void onAppsLoaded(ArrayList<AppItem> appItems) {
        // The manager's shared list; the adapter keeps its own copy.
        adapter.setApps(appItems);
        updateButtonText();
        protectButton.setEnabled(true);
        // Attached only once the apps are there, because onClick reads them.
        protectButton.setOnClickListener(this);
    }

    /**
     * Only recounts: the flag has already changed in the adapter's list, and the button reads it
     * again from there.
     */
    @Override
    public void onLockChanged(AppItem item) {
        updateButtonText();
    }

    /**
     * Counts the items whose locked flag is set in the adapter's list; with 5 apps of which 2 were
     * unchecked, the button text is formatted with 3.
     */
    private void updateButtonText() {
        int checked = 0;
        ArrayList<AppItem> apps = adapter.getApps();
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).locked) {
                checked++;
            }
        }
        protectButton.setText(getString(R.string.button_protect, checked));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_protect_app:
                ArrayList<AppItem> apps = adapter.getApps();
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).locked) {
                        // AppLockStore ignores a package that is already stored, so pressing
                        // again, or having locked the app earlier, adds no second row.
                        lockStore.addPackage(apps.get(i).packageName);
                    }
                }
                // ApplockService reads the store only when started, and runs only while app lock
                // is switched on.
                if (config.getBoolean("APPLOCK_START")) {
                    startService(new Intent(this, ApplockService.class));
                }
                // finish takes this screen off the back stack, so back from the picker does not
                // return to the first-visit list.
                startActivity(new Intent(this, ApplockTabActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appListManager != null) {
            appListManager.setListener(null);
        }
    }
}
