/*
 * Settings screen for the VIP options: five switches, each backed by one VipPrefs flag. The
 * switches are first set from the stored flags, and only then are listeners attached. Tapping a
 * row flips its switch. Every switch change, whether from a row or from the switch itself, writes
 * its flag in onCheckedChanged. The right-screen switch also hides the weather and news rows while
 * it is on and shows them while it is off.
 */
package com.norvaria.headlines.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.VipPrefs;
import com.norvaria.headlines.ztui.materialdesign.SwitchButton;

public class VIPSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchButton adSwitch;
    private SwitchButton rightScreenSwitch;
    private SwitchButton weatherSwitch;
    private SwitchButton newsSwitch;
    private SwitchButton searchSwitch;

    private RelativeLayout weatherLayout;
    private RelativeLayout newsLayout;

    private VipPrefs vipPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_setting);

        vipPreferences = new VipPrefs(this);

        initViews();
    }

    private void initViews() {
        adSwitch = findViewById(R.id.vip_setting_ad_button);
        rightScreenSwitch = findViewById(R.id.vip_setting_right_screen_button);
        weatherSwitch = findViewById(R.id.sbtn_vip_setting_weather);
        newsSwitch = findViewById(R.id.sbtn_vip_setting_news);
        searchSwitch = findViewById(R.id.vip_setting_search_button);

        weatherLayout = findViewById(R.id.rl_vip_setting_weather);
        newsLayout = findViewById(R.id.rl_vip_setting_news);

        adSwitch.setChecked(vipPreferences.isAdSwitchOn());
        rightScreenSwitch.setChecked(vipPreferences.isRightScreenOn());
        weatherSwitch.setChecked(vipPreferences.isRightScreenWeatherOn());
        newsSwitch.setChecked(vipPreferences.isRightScreenNewsOn());
        searchSwitch.setChecked(vipPreferences.isScreenSearchOn());

        findViewById(R.id.vip_setting_ad_layout).setOnClickListener(this);
        findViewById(R.id.vip_setting_right_screen_layout).setOnClickListener(this);
        weatherLayout.setOnClickListener(this);
        newsLayout.setOnClickListener(this);
        findViewById(R.id.vip_setting_search_layout).setOnClickListener(this);

        // Listeners are attached only after the initial setChecked calls, so loading the stored
        // values does not write them back.
        adSwitch.setOnCheckedChangeListener(this);
        rightScreenSwitch.setOnCheckedChangeListener(this);
        weatherSwitch.setOnCheckedChangeListener(this);
        newsSwitch.setOnCheckedChangeListener(this);
        searchSwitch.setOnCheckedChangeListener(this);

        // Same rule as in onCheckedChanged: the weather and news rows are shown only while the
        // right-screen flag is off.
        if(vipPreferences.isRightScreenOn()) {
            weatherLayout.setVisibility(View.GONE);
            newsLayout.setVisibility(View.GONE);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            newsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A row tap decides from the stored flag, not from the switch state. For example, with
            // the ad flag true, tapping the row calls setChecked(false), which fires
            // onCheckedChanged and stores false. Every row below works the same way.
            case R.id.vip_setting_ad_layout:
                if(vipPreferences.isAdSwitchOn()) {
                    adSwitch.setChecked(false);
                } else {
                    adSwitch.setChecked(true);
                }
                break;
            case R.id.vip_setting_right_screen_layout:
                if(vipPreferences.isRightScreenOn()) {
                    rightScreenSwitch.setChecked(false);
                } else {
                    rightScreenSwitch.setChecked(true);
                }
                break;
            case R.id.rl_vip_setting_weather:
                if(vipPreferences.isRightScreenWeatherOn()) {
                    weatherSwitch.setChecked(false);
                } else {
                    weatherSwitch.setChecked(true);
                }
                break;
            case R.id.rl_vip_setting_news:
                if(vipPreferences.isRightScreenNewsOn()) {
                    newsSwitch.setChecked(false);
                } else {
                    newsSwitch.setChecked(true);
                }
                break;
            case R.id.vip_setting_search_layout:
                if(vipPreferences.isScreenSearchOn()) {
                    searchSwitch.setChecked(false);
                } else {
                    searchSwitch.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This is the only place the flags are written. It runs for direct switch toggles and for
        // row taps alike.
        switch ( buttonView.getId()) {
            case R.id.vip_setting_ad_button:
                vipPreferences.setAdSwitch(isChecked);
                break;
            case R.id.vip_setting_right_screen_button:
                // Turning the right screen on hides the weather and news rows, and turning it off
                // shows them again. Their own flags are left unchanged either way.
                if(isChecked) {
                    weatherLayout.setVisibility(View.GONE);
                    newsLayout.setVisibility(View.GONE);
                } else {
                    weatherLayout.setVisibility(View.VISIBLE);
                    newsLayout.setVisibility(View.VISIBLE);
                }
                vipPreferences.setRightScreen(isChecked);
                break;
            case R.id.sbtn_vip_setting_weather:
                vipPreferences.setRightScreenWeather(isChecked);
                break;
            case R.id.sbtn_vip_setting_news:
                vipPreferences.setRightScreenNews(isChecked);
                break;
            case R.id.vip_setting_search_button:
                vipPreferences.setScreenSearch(isChecked);
                break;
            default:
                break;
        }
    }
}
