/*
 * Builds its grid in code, with no layout file: five columns of round swatches, one per entry of
 * COLORS. A tap passes that colour to the listener if one is set. The swatch size and the spacing
 * are derived from 40dp.
 */
package com.norvaria.headlines.activity.plugin;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * The colour page of the slide-style editor: a grid of colours; a tap tells the listener.
 */
public class PluginPicker extends Fragment {

    public interface PluginPickerListener {
        void onColorSelected(int color);
    }

    /**
     * Fifteen colours in five columns make three rows.
     */
    private static final int[] COLORS = { 0xFFFFFFFF, 0xFF000000, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF607D8B };

    private PluginPickerListener listener;

    public static PluginPicker newInstance() {
        return new PluginPicker();
    }

    public void setListener(PluginPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 40dp in pixels: at density 2.0 this gives 80 px, so the spacing and padding are 20 px.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(5);
        grid.setVerticalSpacing(size / 4);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                // The int is boxed to Integer to fit the Object return type.
                return COLORS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused, but each call gives it a new drawable.
                View view = convertView != null ? convertView : new View(parent.getContext());
                // GridView children need AbsListView layout params; this makes every swatch size
                // by size.
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(GradientDrawable.OVAL);
                swatch.setColor(COLORS[position]);
                // A thin grey ring gives a swatch an edge even when its colour matches the
                // background.
                swatch.setStroke(2, 0xFF888888);
                view.setBackgroundDrawable(swatch);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing.
                if (listener != null) {
                    listener.onColorSelected(COLORS[position]);
                }
            }
        });
        return grid;
    }
}
