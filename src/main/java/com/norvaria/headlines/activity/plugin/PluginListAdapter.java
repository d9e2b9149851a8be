/*
 * Holds a copy of the items to show and builds one row per item from item_plugin_list. Binding
 * goes through onBindItem, which subclasses extend to fill the icon and label through
 * bindItemView. The remove button reports a tap to the listener with the row's position at the
 * time of the tap, and the listener decides what to remove.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;

import java.util.ArrayList;

/**
 * Rows of a plugin list: an icon, a name and a remove button each. Subclasses bind their own
 * item type in onBindItem; a tap on the remove button goes to the listener with the row's
 * position.
 */
public class PluginListAdapter<T> extends RecyclerView.Adapter<PluginListAdapter<T>.ViewHolder> {

    /**
     * Protected so subclasses can load labels and icons while binding.
     */
    protected Context context;

    private LayoutInflater inflater;

    /**
     * The adapter's own list. setItems refills it, so the list handed to setItems is not kept.
     */
    private ArrayList<T> items = new ArrayList<T>();

    private OnItemRemovedListener listener;

    public PluginListAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(c);
    }

    public void setListener(OnItemRemovedListener _listener) {
        listener = _listener;
    }

    /**
     * clear runs before addAll, so passing getItems() itself would empty the adapter.
     */
    public void setItems(ArrayList<T> _items) {
        items.clear();
        items.addAll(_items);
        notifyDataSetChanged();
    }

    /**
     * The list itself, not a copy: removing from it removes the row once the list is shown again.
     */
    public ArrayList<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The ViewHolder finds its views by id in this layout.
        return new ViewHolder(inflater.inflate(R.layout.item_plugin_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An override of onBindItem should call super, or its rows never get a remove handler.
        onBindItem(position, holder);
    }

    /**
     * Wires the remove button. The position is read when the button is tapped, so rows moved by
     * an earlier removal report where they are now.
     */
    public void onBindItem(int position, final ViewHolder holder) {
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or the data has changed
                // and not yet been laid out; such a tap is ignored, as is any tap while no
                // listener is set.
                if (listener != null && current != RecyclerView.NO_POSITION) {
                    listener.onItemRemoved(current);
                }
            }
        });
    }

    /**
     * Only sets the two views; callers pass whatever label and icon belong to the item.
     */
    public void bindItemView(ViewHolder holder, String label, Drawable icon) {
        holder.icon.setImageDrawable(icon);
        holder.label.setText(label);
    }

    public interface OnItemRemovedListener {

        void onItemRemoved(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;

        public TextView label;

        public View removeButton;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_plugin_icon);
            label = (TextView) itemView.findViewById(R.id.tv_plugin_label);
            removeButton = itemView.findViewById(R.id.btn_plugin_remove);
        }
    }
}
