/*
 * Keeps one selected index, and getView checks the radio button of the row at that index. The
 * caller changes the index with setSelected and then refreshes the list.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Rows of a single-choice list: a text and a radio button each, the selected row checked. The
 * row layout holds single_choice_text and single_choice_radio.
 */
public class SingleChoiceAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private String[] items;

    /**
     * Any index outside the items, such as -1, leaves every row unchecked.
     */
    private int selected;

    private int layoutId;

    public SingleChoiceAdapter(Context context, String[] items, int selected, int layoutId) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.selected = selected;
        this.layoutId = layoutId;
    }

    /**
     * The caller refreshes the list with notifyDataSetChanged.
     */
    public void setSelected(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; its text and check are set on every call, so it never keeps an
        // old row's check.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        ((TextView) convertView.findViewById(com.norvaria.headlines.R.id.single_choice_text)).setText(items[position]);
        ((RadioButton) convertView.findViewById(com.norvaria.headlines.R.id.single_choice_radio)).setChecked(position == selected);
        return convertView;
    }
}
