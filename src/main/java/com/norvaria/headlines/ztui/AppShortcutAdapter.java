/*
 * setItems copies the given entries into the adapter's own list and refreshes everything; each row
 * is a RecyclingImageView built in code as a fixed square, and binding loads the app's icon from
 * the PackageManager. A tap reports the holder's current adapter position, and getItem lets the
 * listener turn that position back into an AppLaunchEntry.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvaria.headlines.activity.plugin.applauncher.data.AppLaunchEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of app icons in the notification centre (the apps chosen for the lock screen's
 * launcher). A tap reports the position to the AppShortcutListener.
 */
public class AppShortcutAdapter extends RecyclerView.Adapter<AppShortcutAdapter.ShortcutHolder> {

    private Context context;
    private PackageManager packageManager;
    private List<AppLaunchEntry> items = new ArrayList<AppLaunchEntry>();
    private AppShortcutListener listener;
    private int iconSize;
    private int iconPadding;

    public AppShortcutAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        float density = context.getResources().getDisplayMetrics().density;
        // dp are turned into pixels once; at density 3 the icon is 168 px with 24 px padding.
        this.iconSize = (int) (56 * density);
        this.iconPadding = (int) (8 * density);
    }

    public void setItems(List<AppLaunchEntry> apps) {
        // The elements are copied, so later changes to the caller's list do not reach the adapter
        // without another setItems.
        items.clear();
        items.addAll(apps);
        // A full refresh, with no per-item change animations.
        notifyDataSetChanged();
    }

    public AppLaunchEntry getItem(int position) {
        return items.get(position);
    }

    public void setAppShortcutListener(AppShortcutListener listener) {
        this.listener = listener;
    }

    @Override
    public ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclingImageView icon = new RecyclingImageView(context);
        // RecyclerView.LayoutParams because the icon view is the whole row.
        icon.setLayoutParams(new RecyclerView.LayoutParams(iconSize, iconSize));
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ShortcutHolder(icon);
    }

    @Override
    public void onBindViewHolder(final ShortcutHolder holder, int position) {
        try {
            // The icon is looked up by packageName on every bind.
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(items.get(position).packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is no longer installed shows the system default icon instead of
            // failing.
            holder.icon.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
        // A new listener on each bind replaces the one left from the view's earlier item.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, not taken from bind time, so it follows
                    // moves; it is -1 (NO_POSITION) when the holder has no current position, which
                    // a listener calling getItem has to allow for.
                    listener.onAppClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ShortcutHolder extends RecyclerView.ViewHolder {
        RecyclingImageView icon;

        ShortcutHolder(RecyclingImageView icon) {
            super(icon);
            this.icon = icon;
        }
    }

    public interface AppShortcutListener {
        void onAppClick(int position);
    }
}
