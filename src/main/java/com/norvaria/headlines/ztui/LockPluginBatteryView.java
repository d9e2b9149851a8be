/*
 * Shows the battery level as a five-step icon, a percentage text and a charging marker. The last
 * saved level and status are loaded on attach, and applyBatteryInfo later redraws only when either
 * of them changes. Child views are looked up in onFinishInflate, so the setters and updateView
 * need inflation to have finished.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.BatteryPrefs;
import com.norvaria.headlines.receiver.BatteryHelper;

public class LockPluginBatteryView extends RelativeLayout {

    private Context context;
    private BatteryPrefs batteryPrefs;

    private int status;//充电状态
    private int level;//充电电量

    private ImageView batteryImage;//电池图标
    private ImageView chargeIcon;//充电标志
    private TextView levelText;//电量文本

    public LockPluginBatteryView(Context context) {
        this(context, null);
    }

    public LockPluginBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        batteryPrefs = BatteryPrefs.getInstance(this.context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        batteryImage = findViewById(R.id.battery_image);
        chargeIcon = findViewById(R.id.battery_charg_stat);
        levelText = findViewById(R.id.battery_text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init battery
        level = batteryPrefs.getInt("BATTERY_LEVEL", 40);
        status = batteryPrefs.getInt("BATTERY_STATUS", BatteryManager.BATTERY_STATUS_UNKNOWN);
        updateView();
    }

    public void setTextSize(float size) {
        levelText.setTextSize(size);
    }

    public void setTextColor(int color) {
        // The colour tints the battery icon as well as the text.
        batteryImage.setColorFilter(color);
        levelText.setTextColor(color);
    }

    public void updateView() {
        // 电池图标
        if (level <= 20) {
            batteryImage.setImageResource(R.drawable.battery_low);
        } else if (level <= 40) {
            batteryImage.setImageResource(R.drawable.battery_level_m);
        }  else if (level <= 70) {
            batteryImage.setImageResource(R.drawable.battery_level_h);
        } else if (level <= 90) {
            batteryImage.setImageResource(R.drawable.battery_level_xh);
        } else {
            batteryImage.setImageResource(R.drawable.battery_level_xxh);
        }

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            chargeIcon.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so the layout does not shift when charging
            // starts.
            chargeIcon.setVisibility(INVISIBLE);
        }

        levelText.setText(level + "%");
    }

    public void applyBatteryInfo(BatteryHelper.BatteryStatus info) {
        boolean update = false;
        // 判断更新状态
        if (status != info.status || level != info.level) {
            update = true;
        }

        // 赋值
        status = info.status;
        level = info.level;

        // 更新View
        if (update) {
            updateView();
        }
    }
}
