/*
 * Feeds a GridView with the locked apps. setApps copies a list in and redraws, clearApps empties
 * it, and getView binds the icon and label for each cell. Cells are recycled through a ViewHolder
 * stored as the view's tag.
 */
package com.norvaria.headlines.activity.applock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.applock.model.AppItem;

import java.util.ArrayList;

/**
 * Icons and names of the locked apps for the grid on the app-lock tab.
 */
public class AppGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * A copy of the list given to setApps: AppListManager clears and refills its own list on the
     * next load, off the main thread.
     */
    private ArrayList<AppItem> apps = new ArrayList<AppItem>();

    public AppGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setApps(ArrayList<AppItem> appItems) {
        apps.clear();
        apps.addAll(appItems);
        notifyDataSetChanged();
    }

    /**
     * Empties only the adapter's copy; the caller's list is untouched.
     */
    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppItem getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across setApps calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated and its holder tagged only once; a recycled cell reuses its
        // holder, which saves the findViewById calls on each scroll.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_applock_grid, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.label = (TextView) convertView.findViewById(R.id.tv_app_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bind sets both icon and label, so nothing from the cell's previous app remains.
        AppItem item = apps.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.label);
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
