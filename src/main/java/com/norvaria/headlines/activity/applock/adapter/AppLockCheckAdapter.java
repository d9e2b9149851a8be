/*
 * Binds apps to rows with an icon, a label and a check box, and turns a tap on either the box or
 * the row into setLocked. setLocked writes the new state to the AppItem and then tells the single
 * listener. Callers read results back through getApps, which exposes the adapter's own list rather
 * than a copy.
 */
package com.norvaria.headlines.activity.applock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.applock.model.AppItem;

import java.util.ArrayList;

/**
 * Apps with a check box each that shows and sets AppItem.locked. Only the flag changes here; the
 * listener decides what a change means (save it, or count it).
 */
public class AppLockCheckAdapter extends RecyclerView.Adapter<AppLockCheckAdapter.AppHolder> {

    private LayoutInflater inflater;

    /**
     * A copy of the list given to setApps, holding the same AppItem objects, so a change made
     * here is seen by every list that holds the item.
     */
    private ArrayList<AppItem> apps = new ArrayList<AppItem>();

    /**
     * When this is null, taps still change item flags but no one is told.
     */
    private OnLockChangedListener listener;

    public AppLockCheckAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnLockChangedListener _listener) {
        listener = _listener;
    }

    public void setApps(ArrayList<AppItem> appItems) {
        apps.clear();
        apps.addAll(appItems);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so callers see flag changes as they happen.
     */
    public ArrayList<AppItem> getApps() {
        return apps;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(inflater.inflate(R.layout.item_layout_protect_content, parent, false));
    }

    @Override
    public void onBindViewHolder(final AppHolder holder, int position) {
        AppItem item = apps.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.label);
        // setChecked does not fire OnClickListener, so binding a row never reports a change.
        holder.checkBox.setChecked(item.locked);
        // The check box has toggled itself by the time its click arrives; a tap on the rest of
        // the row toggles it by hand.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(holder, holder.checkBox.isChecked());
            }
        });
        // Listeners are set on each bind and capture the holder, not the position, so a recycled
        // row always acts on the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling and then reading keeps the box and the flag equal: an unchecked row
                // becomes checked and setLocked gets true.
                holder.checkBox.toggle();
                setLocked(holder, holder.checkBox.isChecked());
            }
        });
    }

    private void setLocked(AppHolder holder, boolean locked) {
        // The holder's current adapter position, not the one at bind time, picks the item, so
        // inserts or removals since the bind do not hit the wrong app.
        int position = holder.getAdapterPosition();
        // NO_POSITION comes while the row is being removed or the data is waiting for a layout;
        // the tap is then dropped without changing any flag.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        AppItem item = apps.get(position);
        item.locked = locked;
        if (listener != null) {
            listener.onLockChanged(item);
        }
    }

    public interface OnLockChangedListener {

        void onLockChanged(AppItem item);
    }

    static class AppHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        TextView title;

        CheckBox checkBox;

        AppHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_protect_icon);
            title = (TextView) itemView.findViewById(R.id.tv_protect_title);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_protect_check);
        }
    }
}
