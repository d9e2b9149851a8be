/*
 * Settings screen for news. It shows the current news country, toggles the NEWS_NOTIFY preference,
 * creates a news shortcut and opens the source and category screens. Picking a source goes through
 * NewsSourceActivity with request code 100; the returned code and name are saved in AppPrefs and
 * the code is passed to SyncNewsCategoryIntentService. The country label comes from the saved
 * display name, or else from looking up the saved code in CountryCodes.
 */
package com.norvaria.headlines.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.news.SyncNewsCategoryIntentService;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

import java.util.Iterator;

public class NewsSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private LinearLayout shortcutLayout;
    private TextView countryNameView;
    private SwitchButton updateSwitch;
    private AppPrefs prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_news);
        prefs = new AppPrefs(LockerApplication.getInstance());
        shortcutLayout = this.findViewById(R.id.ll_news_shorcut);
        shortcutLayout.setOnClickListener(this);
        this.findViewById(R.id.btn_news_ok).setOnClickListener(this);

        countryNameView = findViewById(R.id.news_source_display_country_name);
        // When no display name was saved, the saved code is compared with each country's
        // lower-case code. If nothing matches, or no code was saved, the label shows an empty
        // string.
        String displayName = prefs.getString("NEWS_CURRENT_DISPLAY_COUNTRY_NAME", "");
        if(TextUtils.isEmpty(displayName)) {
            String countryCode = prefs.getString("NEWS_CURRENT_COUNTRY_CODE", "");
            if(!TextUtils.isEmpty(countryCode)) {
                Iterator<Country> iterator = CountryCodes.COUNTRIES.iterator();
                while (iterator.hasNext()) {
                    Country country = iterator.next();
                    if (countryCode.equals(country.getLowerCode())) {
                        displayName = country.getName();
                        break;
                    }
                }
            }
        }
        countryNameView.setText(displayName);

        this.findViewById(R.id.ll_plug_news_update).setOnClickListener(this);
        updateSwitch = this
                .findViewById(R.id.sbtn_plug_news_update);
        // Notifications count as on when the preference has never been written.
        updateSwitch.setChecked(prefs.getBoolean("NEWS_NOTIFY", true));
        // The listener is registered after the initial setChecked, so restoring the state does not
        // write it back.
        updateSwitch.setOnCheckedChangeListener(this);
        this.findViewById(R.id.news_source).setOnClickListener(this);
        this.findViewById(R.id.news_category).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sbtn_plug_news_update:
                prefs.putBoolean("NEWS_NOTIFY", isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The shortcut row and the OK button both create the shortcut.
            case R.id.ll_news_shorcut:
            case R.id.btn_news_ok:
                LockerUtils.createNewsShortcut(this);
                break;
            case R.id.news_source:
                Intent intent = new Intent(this, NewsSourceActivity.class);
                startActivityForResult(intent, 100);
                break;

            // The category screen is started without asking for a result, so its RESULT_OK is
            // never read here.
            case R.id.news_category:
                Intent cateIntent = new Intent(this, NewsCategoryActivity.class);
                startActivity(cateIntent);
                break;

            case R.id.ll_plug_news_update:
                // The next state is taken from the stored preference, not from the switch. The
                // click itself writes nothing; the stored value changes through onCheckedChanged
                // when the switch flips.
                if(prefs.getBoolean("NEWS_NOTIFY", true)) {
                    updateSwitch.setChecked(false);
                } else {
                    updateSwitch.setChecked(true);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed pick replaces the stored code and name and passes the code to the service.
        // Any other result goes to the superclass.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            String code = data.getStringExtra("country_code");
            String name = data.getStringExtra("display_country_name");
            countryNameView.setText(name);
            prefs.putString("NEWS_CURRENT_COUNTRY_CODE", code);
            prefs.putString("NEWS_CURRENT_DISPLAY_COUNTRY_NAME", name);
            Intent intent = new Intent(this, SyncNewsCategoryIntentService.class);
            intent.putExtra("country_code", code);
            startService(intent);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
