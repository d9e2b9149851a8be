/*
 * Shows the colour names with the saved colour checked; a tap stores the colour and moves the
 * check.
 */
package com.norvaria.headlines.activity.plugin;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;

/**
 * The time and date plugin of the lock screen (EXTRA_PLUGIN 0, the only plugin with settings):
 * picks the colour of its clock, date and temperature. The choice is saved at once as
 * PLUGIN_CALENDAR_COLOR, which the lock screen reads each time it is shown.
 */
public class LockPluginActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * In the order of the plugin_color_names array.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFFFC107, 0xFF03A9F4, 0xFFE91E63, 0xFF4CAF50};

    private SingleChoiceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_plugin);
        // The stored colour, or the resource colour when none has been stored yet.
        int current = preferences.getInt("PLUGIN_CALENDAR_COLOR", getResources().getColor(R.color.plugin_calendar_color));
        // Stays -1 when the current colour matches none of COLORS, and then no row is checked,
        // since no position equals -1.
        int selected = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == current) {
                selected = i;
            }
        }
        adapter = new SingleChoiceAdapter(this, getResources().getStringArray(R.array.plugin_color_names), selected, R.layout.view_single_dialog);
        ListView colorList = (ListView) findViewById(R.id.lv_plugin_color);
        colorList.setAdapter(adapter);
        colorList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes COLORS directly, so the name array must not be longer than
        // COLORS.
        preferences.putInt("PLUGIN_CALENDAR_COLOR", COLORS[position]);
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
    }
}
