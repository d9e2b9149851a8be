/*
 * Shows plugin items in a vertical list, or an empty text in its place when there are none. The
 * adapter can be set before or after the view exists; onViewCreated attaches an adapter set
 * earlier. The fragment is also the adapter's remove listener, and it marks a removed row as gone
 * for the list. It works only inside an ApplockTabActivity.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.applock.ApplockTabActivity;

import java.util.ArrayList;

/**
 * A list of plugin items with a remove button on each row, and an empty text when there are
 * none. Subclasses create the adapter and listen to it; the hosting tab activity is told of
 * removals through hostActivity.
 */
public class PluginListFragment<T> extends Fragment implements PluginListAdapter.OnItemRemovedListener {

    /**
     * Set in onAttach, so it can be used from onCreate on.
     */
    protected ApplockTabActivity hostActivity;

    protected PluginListAdapter<T> adapter;

    private RecyclerView recyclerView;

    private View emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the fragment is hosted by any other activity.
        hostActivity = (ApplockTabActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plugin_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_plugin_list);
        emptyView = view.findViewById(R.id.tv_plugin_empty);
        // The layout manager is set before the adapter, so the adapter is never attached without a
        // layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An adapter set in onCreate, before the view existed, is attached now.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // Shows the empty text at once while there is no adapter or it holds no items.
        updateEmptyView();
    }

    public void setAdapter(PluginListAdapter<T> _adapter) {
        adapter = _adapter;
        if (recyclerView != null) {
            // Only attaches once the view exists; before that, onViewCreated attaches the adapter
            // instead.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The adapter refills its own list from items, so items must not be the adapter's list.
     */
    public void showItems(ArrayList<T> items) {
        // setAdapter must have been called first, because adapter is used without a null check.
        adapter.setItems(items);
        updateEmptyView();
    }

    public void onDataChanged(ArrayList<T> items) {
        showItems(items);
    }

    /**
     * Marks the row as gone for the list; the subclass then takes the item out of the data.
     */
    @Override
    public void onItemRemoved(int position) {
        // Only tells the list that the row is gone; the item list and the empty text are not
        // changed here.
        adapter.notifyItemRemoved(position);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = adapter == null || adapter.getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            // recyclerView is set together with emptyView in onViewCreated, so it is not null
            // here.
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
