/*
 * Backs a list view with its own list of CoupleInfo objects. setData appends, clear and removeItem
 * shrink the list, and each calls notifyDataSetChanged. getView reuses row views and works out the
 * day count from the current clock on every bind, so the count changes after midnight once the
 * list redraws. Both dates pass through NetworkUtils.setTimeOfDay(…, 0, 0) before they are
 * compared. A timer of type 100001 is first moved into this year or the next.
 */
package com.norvaria.headlines.activity.plugin.timer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleInfo;
import com.norvaria.headlines.utils.NetworkUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the timer list: title, date and the days left until it (or gone since it). A
 * birthday (100001) counts to its next return.
 */
public class TimerAdapter extends BaseAdapter {
    /**
     * Milliseconds in a 24-hour day: the divisor for the day count.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Context context;
    private final List<CoupleInfo> items = new ArrayList<CoupleInfo>();

    public TimerAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<CoupleInfo> timers) {
        // Appends; without a clear first, reloaded timers appear twice.
        items.addAll(timers);
        notifyDataSetChanged();
    }

    public List<CoupleInfo> getItems() {
        return items;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Whether the list holds a couples timer (100201); only one may exist. */
    public boolean hasCouples() {
        for (CoupleInfo info : items) {
            if (info.type == 100201) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CoupleInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The database id, so a row keeps its id when others are removed.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; every text below is set on each bind, so no data from an earlier row
        // stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_plugin_timer, parent, false);
        }
        CoupleInfo info = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_timer_title)).setText(info.title);
        ((TextView) convertView.findViewById(R.id.tv_timer_date)).setText(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(info.time)));
        // Example for type 100001: a date in March seen in June is first moved to this year's
        // March. That is still before today, so it moves to next year's March and counts as days
        // left, never as days since. A date on or after today is left as it is.
        long today = NetworkUtils.setTimeOfDay(System.currentTimeMillis(), 0, 0);
        long day = NetworkUtils.setTimeOfDay(info.time, 0, 0);
        if (info.type == 100001 && day < today) {
            day = NetworkUtils.setYear(day, NetworkUtils.getYear(today));
            if (day < today) {
                day = NetworkUtils.setYear(day, NetworkUtils.getYear(today) + 1);
            }
        }
        // Rounded, so a daylight-saving hour does not change the count.
        int days = (int) Math.round((double) (day - today) / DAY);
        ((TextView) convertView.findViewById(R.id.tv_timer_days)).setText(days >= 0
                ? context.getString(R.string.plugin_timer_days_left, days)
                : context.getString(R.string.plugin_timer_days_since, -days));
        return convertView;
    }
}
