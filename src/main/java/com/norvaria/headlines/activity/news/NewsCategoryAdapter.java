/*
 * Feeds a list of news categories, one row per NewsCategoryItem, from an internal list that the
 * add, remove and insert methods edit and then refresh. Each row shows the localized category name
 * and a switch. The switch is set from the item's status, and toggling it writes back to that same
 * item in the list. Positions 0 and 1 are always drawn without a switch or drag handle, whichever
 * categories sit there.
 */
package com.norvaria.headlines.activity.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.ztui.RecyclingImageView;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for news categories
 */
public class NewsCategoryAdapter extends BaseAdapter {

    private static final String TAG = NewsCategoryAdapter.class.getName();
    private Context context;

    /**
     * Owned by this adapter. getCategories returns this live list, so edits made through it are
     * not shown until notifyDataSetChanged runs.
     */
    private List<NewsCategoryItem> categories = new ArrayList<NewsCategoryItem>();

    private LayoutInflater inflater;


    /**
     * The context is kept for the localized titles built in getView. The inflater is created once
     * here instead of once per row.
     */
    public NewsCategoryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Appends to the end. Null is ignored and no refresh fires.
     */
    public void addCategories(List<NewsCategoryItem> categories) {
        if (categories != null) {
            this.categories.addAll(categories);
            notifyDataSetChanged();
        }
    }

    /**
     * The index must be in range, or the list throws IndexOutOfBoundsException before any refresh.
     */
    public void removeCategory(int index) {
        categories.remove(index);
        notifyDataSetChanged();
    }

    /**
     * An index equal to the size appends at the end. An index outside 0 to size throws before any
     * refresh.
     */
    public void insertCategory(int index, NewsCategoryItem category) {
        categories.add(index, category);
        notifyDataSetChanged();
    }


    public List<NewsCategoryItem> getCategories() {
        return this.categories;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the live item, so a change made to it shows at the next bind.
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are removed or inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and tagged with its holder only when no recycled view is offered.
        // Otherwise the holder is read back from the tag, so every convertView passed in must come
        // from this adapter.
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_news_category, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the switch listener below can capture it. Each bind captures the item of the
        // row it is drawing.
        final NewsCategoryItem category = categories.get(position);

        // The first two categories are fixed: no switch and no drag handle
        if (position == 0 || position == 1) {
            holder.switchButton.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
        } else {
            // Visibility is reset on every bind because a recycled row may have been hidden while
            // it showed position 0 or 1.
            holder.switchButton.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.VISIBLE);
        }

        // The title comes from the category code, so the text follows the current locale.
        String title = NewsCategoryItem.localizeName(context, category.getCode());
        holder.title.setText(title);
        // The listener is replaced before setChecked, so any callback from the check below, or
        // from a later tap, updates this row's category rather than the one the recycled view
        // showed before.
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stored as 1 for on and 0 for off.
                int status = isChecked ? 1 : 0;
                category.setStatus(status);
            }
        });
        int status = category.getStatus();
        // Any non-zero status shows as on. For example, 1 and 2 are both on and only 0 is off.
        boolean check = status != 0;
        holder.switchButton.setChecked(check);
        return convertView;
    }

    /**
     * Holds the three child views of item_news_category, so a recycled row needs no further
     * findViewById calls.
     */
    class ViewHolder {

        public TextView title;
        public RecyclingImageView dragHandle;
        public SwitchButton switchButton;

        public ViewHolder(View convertView) {
            // These ids must exist in item_news_category. A missing one leaves its field null, and
            // the first getView that touches it throws NullPointerException.
            this.title = convertView.findViewById(R.id.tv_news_title);
            this.switchButton = convertView.findViewById(R.id.sbtn_news);
            this.dragHandle = convertView.findViewById(R.id.drag_handle);
        }
    }
}
