/*
 * Shows the news countries to choose from and returns the chosen lower-case code and display name
 * to the caller. Up to five recently chosen codes are kept in a ring of SharedPrefs slots driven
 * by a running counter. They are listed first, marked with a history icon, ahead of the full
 * sorted list, so a recent country appears twice. Picking an entry records it in the history, then
 * sets the result and finishes.
 */
package com.norvaria.headlines.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvivia.android.libs.activateservice.SharedPrefsUtils;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsSourceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_source);
        ListView listView = findViewById(R.id.news_source_countries);
        final List<Country> sources = new ArrayList<>();
        // Sorts the shared COUNTRIES list in place, so every other reader of that list sees the
        // sorted order too.
        Collections.sort(CountryCodes.COUNTRIES);

        // recently used sources are listed first, marked as history
        List<String> history = loadSourceHistory();
        for(int i = 0; i < history.size(); i++) {
            String code = history.get(i);
            for(int n = 0; n < CountryCodes.COUNTRIES.size(); n++) {
                Country country = CountryCodes.COUNTRIES.get(n);
                if(country.getLowerCode().equals(code)) {
                    // A copy is made so that marking the history entry as selected leaves the
                    // shared country object unmarked.
                    Country newCountry = new Country(country.getLowerCode(), country.getName());
                    newCountry.setSelected(true);
                    sources.add(newCountry);
                    break;
                }
            }
        }
        sources.addAll(CountryCodes.COUNTRIES);
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this,
                R.layout.item_news_source_country, android.R.id.text1, sources) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = super.getView(position, convertView, parent);
                TextView textView = convertView.findViewById(android.R.id.text1);
                textView.setTextColor(getResources().getColor(R.color.fragment_setting_color));
                Country country = sources.get(position);
                ImageView imgHistory = convertView.findViewById(R.id.news_source_history);
                // Here selected means the row came from the history. Views are recycled, so the
                // icon is set explicitly in both cases.
                if(country.isSelected()) {
                    imgHistory.setVisibility(View.VISIBLE);
                } else {
                    imgHistory.setVisibility(View.GONE);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the history rows too, so they index into sources rather than
                // COUNTRIES.
                Country selected = sources.get(position);
                Intent intent = new Intent();
                String code = selected.getLowerCode();
                String name = selected.getName();
                recordRecentSource(code);
                intent.putExtra("country_code", code);
                intent.putExtra("display_country_name", name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The counter counts every new code ever recorded, and a code lives in slot counter mod 5. The
     * slots are read newest first: a counter of 7 reads slots 1, 0, 4, 3, 2, while a counter of 2
     * reads only slots 1 and 0. Empty slots are skipped.
     */
    private List<String> loadSourceHistory() {
        List<String> result = new ArrayList<>();
        int counter = SharedPrefsUtils.getInt(getApplicationContext(),
                "used_source_history", "used_source_history_max_num", 0);
        for(int i = 0; i < 5; i++) {
            counter--;
            if(counter < 0) {
                break;
            }
            int index = counter % 5;
            String itemValue = SharedPrefsUtils.getString(getApplicationContext(),
                            "used_source_history", historyItemKey(index), "");
            if(!TextUtils.isEmpty(itemValue)) {
                result.add(itemValue);
            }
        }
        return result;
    }

    /**
     * Yields the keys used_source_history_item0 through used_source_history_item4.
     */
    private String historyItemKey(int index) {
        return "used_source_history_item" + String.valueOf(index);
    }

    /**
     * Empty codes are ignored. A code that is not yet stored is written to slot counter mod 5, and
     * the counter is incremented, so the oldest entry is overwritten once five are stored.
     */
    private void recordRecentSource(String countryCode) {
        if(TextUtils.isEmpty(countryCode)) {
            return;
        }
        List<String> history = loadSourceHistory();
        if(history.contains(countryCode)) {
            int counter = SharedPrefsUtils.getInt(getApplicationContext(),
                    "used_source_history", "used_source_history_max_num", 0);

            // move the code to the newest slot, shifting the newer entries down by one
            String old = "";
            for(int i = 0; i < 5; i++) {
                counter--;
                if(counter < 0) {
                    break;
                }

                if(countryCode.equals(old)) {
                    break;
                }
                int index = counter % 5;
                String itemValue = SharedPrefsUtils.getString(getApplicationContext(),
                        "used_source_history", historyItemKey(index), "");
                if("".equals(old)) {
                    SharedPrefsUtils.putString(getApplicationContext(),
                            "used_source_history", historyItemKey(index), countryCode);
                } else {
                    SharedPrefsUtils.putString(getApplicationContext(),
                            "used_source_history", historyItemKey(index), old);
                }
                old = itemValue;
            }
        } else {
            int counter = SharedPrefsUtils.getInt(getApplicationContext(),
                    "used_source_history", "used_source_history_max_num", 0);
            int index = counter % 5;
            SharedPrefsUtils.putString(getApplicationContext(),
                    "used_source_history", historyItemKey(index), countryCode);
            SharedPrefsUtils.putInt(getApplicationContext(),
                    "used_source_history", "used_source_history_max_num", counter + 1);
        }
    }
}
