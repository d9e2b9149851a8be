/*
 * Shows a checklist of NotificationInfo entries in a RecyclerView, with a header row at position
 * 0. The constructor copies the given items and inserts a blank entry at index 0, so adapter
 * positions and list indices line up. getItemViewType marks only position 0 as the header,
 * onCreateViewHolder picks the layout from that type, and onBindViewHolder fills the content rows.
 * Tapping a row or its checkbox flips that entry's checked flag in the shared list and calls the
 * OnProtectChangedListener. getItems hands out that same list, so callers read the user's choices
 * straight from it.
 */
package com.norvaria.headlines.activity.plugin.notification.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationInfo;
import com.norvaria.headlines.utils.ViewUtils;

import java.util.ArrayList;

public class ProtectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes compared in getItemViewType and onCreateViewHolder; they only need to differ
     * from each other.
     */
    private int TYPE_HEADER = 0;
    private int TYPE_CONTENT = 1;
    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<NotificationInfo> items = new ArrayList<NotificationInfo>();
    /**
     * Optional; the click handlers skip the callback while it is null.
     */
    private OnProtectChangedListener listener;
    /**
     * Tint used for the checkboxes of content rows.
     */
    public int iconColor;

    public void setListener(OnProtectChangedListener listener) {
        this.listener = listener;
    }

    public ProtectAdapter(Context context, ArrayList<NotificationInfo> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
        // Blank placeholder for the header. Without it every content row would be shifted by one
        // and the first real entry would sit under the header.
        this.items.add(0, new NotificationInfo());
        // Reads the md_widget_color attribute and falls back to the md_dialog_ok_button colour. On
        // API 21 and above the attribute is read again, with the first result as its fallback.
        iconColor = ViewUtils.getColorAttrOrDefault(context, R.attr.md_widget_color, context.getResources().getColor(R.color.md_dialog_ok_button));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            iconColor = ViewUtils.getColorAttrOrDefault(context, R.attr.md_widget_color, iconColor);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; every other position is content.
        return (position == 0) ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NotificationInfo entry = items.get(position);
        View itemView = holder.itemView;
        // The header holder sets its text once in its constructor, so binding leaves it as it is.
        if (holder instanceof ProtectHeaderHolder) {// do nothing
        } else if (holder instanceof ProtectContentHolder) {
            ((ProtectContentHolder) holder).bind(position, itemView);
        }
        // The tag is set for both row types; on the header row it is the blank placeholder.
        itemView.setTag(entry);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is the value getItemViewType gave for the row.
        return (viewType == TYPE_HEADER) ? new ProtectHeaderHolder(inflater.inflate(R.layout.item_layout_protect_header, viewGroup, false)) :
                new ProtectContentHolder(inflater.inflate(R.layout.item_layout_protect_content, viewGroup, false));
    }

    /**
     * Returns the adapter's own list, not a copy, and the placeholder is still at index 0. Changes
     * a caller makes show up in the adapter.
     */
    public ArrayList<NotificationInfo> getItems() {
        return items;
    }

    /**
     * Called after every checked change, from a checkbox tap or a row tap.
     */
    public interface OnProtectChangedListener {
        void onProtectChanged();
    }

    /**
     * Content row: an icon, a label and a checkbox that mirrors the entry's checked flag.
     */
    private class ProtectContentHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private CheckBox checkBox;

        public ProtectContentHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.iv_protect_icon);
            this.title = itemView.findViewById(R.id.tv_protect_title);
            this.checkBox = itemView.findViewById(R.id.cb_protect_check);
        }

        /**
         * setOnClickListener replaces the old listener, so a recycled holder always captures the
         * position it was last bound to. The checkbox tag keeps the entry object so the handlers
         * can reach it without a lookup.
         */
        void bind(final int position, View itemView) {
            icon.setImageDrawable(items.get(position).icon);
            title.setText(items.get(position).label);
            checkBox.setChecked(items.get(position).checked);
            checkBox.setTag(items.get(position));
            ViewUtils.tintCheckBox(checkBox, iconColor);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    NotificationInfo info = (NotificationInfo) cb.getTag();
                    // The tagged entry and items.get(position) are normally the same object. The
                    // size check skips the list write if the list has shrunk below the captured
                    // position.
                    info.checked = cb.isChecked();
                    if (position < items.size()) {
                        items.get(position).checked = cb.isChecked();
                    }
                    if (listener != null) {
                        listener.onProtectChanged();
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row itself does not reach the checkbox, so the check state is
                    // toggled by hand and then written back the same way as a checkbox tap.
                    NotificationInfo info = (NotificationInfo) checkBox.getTag();
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                    info.checked = checkBox.isChecked();
                    if (position < items.size()) {
                        items.get(position).checked = checkBox.isChecked();
                    }
                    if (listener != null) {
                        listener.onProtectChanged();
                    }
                }
            });
            // On API 21 and above, when the row has exactly two children, this clears the
            // background of whichever of them is a CompoundButton, testing the first child before
            // the second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ViewGroup vg = (ViewGroup) itemView;
                if (vg.getChildCount() == 2) {
                    if (vg.getChildAt(0) instanceof CompoundButton) {
                        vg.getChildAt(0).setBackground(null);
                    } else if (vg.getChildAt(1) instanceof CompoundButton) {
                        vg.getChildAt(1).setBackground(null);
                    }
                }
            }
        }
    }

    /**
     * Header row; its title text is set once here from a string resource.
     */
    private class ProtectHeaderHolder extends RecyclerView.ViewHolder {
        public ProtectHeaderHolder(View itemView) {
            super(itemView);
            TextView title = itemView.findViewById(R.id.protect_app_view);
            title.setText(context.getString(R.string.open_recommend_apps));
        }
    }
}
