/*
 * Lists locked apps through the plugin list fragment and adapter, with each row showing the app's
 * label and icon. The adapter reports data changes and removals back to this fragment. Before
 * showing the list, the fragment copies it. On a removal, it updates the adapter's list and the
 * host activity, marks the app unlocked and shows the list again.
 */
package com.norvaria.headlines.activity.applock;

import android.content.Context;
import android.os.Bundle;

import com.norvaria.headlines.activity.applock.model.AppItem;
import com.norvaria.headlines.activity.plugin.PluginListAdapter;
import com.norvaria.headlines.activity.plugin.PluginListFragment;

import java.util.ArrayList;

public class AppLockListFragment extends PluginListFragment<AppItem> {

    public static AppLockListFragment newInstance(){
        return new AppLockListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AppLockAdapter(hostActivity);
        adapter.setListener(this);
        setAdapter(adapter);
    }

    @Override
    public void onDataChanged(ArrayList<AppItem> items) {

        // Copies the list so showItems gets one separate from the adapter's own.
        ArrayList<AppItem> arrayList = new ArrayList<>();
        arrayList.addAll(items);

        showItems(arrayList);
    }

    @Override
    public void onItemRemoved(int position) {

        super.onItemRemoved(position);

        try {
            // Fetched before removal, because afterwards the position names the next item. An
            // exception, such as an out-of-range position, skips the remaining steps.
            AppItem item = adapter.getItem(position);
            adapter.getItems().remove(position);
            hostActivity.removeItem(position);
            hostActivity.refreshItem(position);
            item.locked = false;

            onDataChanged(adapter.getItems());

        } catch (Exception e) {

        }

    }

    public class AppLockAdapter extends PluginListAdapter<AppItem>{

        public AppLockAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindItem(int position, PluginListAdapter<AppItem>.ViewHolder holder) {  //设置applock数据
            super.onBindItem(position, holder);

            AppItem item = getItem(position);
            bindItemView(holder, item.label, item.icon);
        }



    }
}
