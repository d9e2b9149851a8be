/*
 * Reads the timer and the request code from the launching intent. It fills the title field, date
 * label and check box from them, and edits that same CoupleInfo object in place. The date label
 * opens a DatePickerDialog that replaces info.time. The save button copies the title and check box
 * into info, builds the description, and writes through a fresh CoupleTimerDb: update for request
 * 2, add for anything else.
 */
package com.norvaria.headlines.activity.plugin.timer;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleInfo;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleTimerDb;
import com.norvaria.headlines.utils.NetworkUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adds (PLUGIN_TIMER_REQUEST 1) or edits (2) the timer in PLUGIN_TIMER_DATA: its title, date and
 * whether its reminder shows on the lock screen. Saving stores it and returns RESULT_OK.
 */
public class TimerDetailsActivity extends BaseActivity implements View.OnClickListener {
    private CoupleInfo info;
    private int request;
    private EditText titleView;
    private TextView dateView;
    private CheckBox lockScreenBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_timer_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        info = (CoupleInfo) getIntent().getSerializableExtra("PLUGIN_TIMER_DATA");
        // A missing extra counts as 1, an added timer.
        request = getIntent().getIntExtra("PLUGIN_TIMER_REQUEST", 1);
        // Only a new timer has its date and notice type overwritten; its title and type come from
        // the passed object unchanged.
        if (request == 1) {
            // a new timer starts today and reminds on the lock screen
            info.time = NetworkUtils.setTimeOfDay(System.currentTimeMillis(), 0, 0);
            info.noticeType = 1;
        }

        titleView = (EditText) findViewById(R.id.et_timer_title);
        titleView.setText(info.title);
        dateView = (TextView) findViewById(R.id.tv_timer_date);
        dateView.setOnClickListener(this);
        showDate();
        lockScreenBox = (CheckBox) findViewById(R.id.cb_timer_lock_screen);
        // Checked only for noticeType 1; any other value shows unchecked and is saved as 0 unless
        // the user checks it.
        lockScreenBox.setChecked(info.noticeType == 1);
        findViewById(R.id.btn_timer_save).setOnClickListener(this);
    }

    private void showDate() {
        dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(info.time)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_timer_date:
                // The dialog opens on the timer's current date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(info.time);
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // clear() zeroes every field, so the stored time is the start of the
                        // picked day in the default time zone, not the picked day at the current
                        // time. DatePicker months start at 0, as Calendar's do.
                        picked.clear();
                        picked.set(year, month, dayOfMonth);
                        info.time = picked.getTimeInMillis();
                        showDate();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.btn_timer_save:
                saveTimer();
                break;
        }
    }

    /** An empty title keeps the one the timer came with. */
    private void saveTimer() {
        // A title of only spaces counts as empty after trim.
        String title = titleView.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            info.title = title;
        }
        info.noticeType = lockScreenBox.isChecked() ? 1 : 0;
        // the text of the reminder the lock screen or the status bar shows
        info.description = getString(R.string.plugin_timer_message, info.title,
                DateUtils.formatDateTime(this, info.time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        // A new helper for each save, closed right after; only its database write is used here,
        // not its in-memory list.
        CoupleTimerDb timerDb = new CoupleTimerDb(getApplicationContext());
        // Any request other than 2 inserts a new row, and addTimer then sets id and alarmId on
        // this same object.
        if (request == 2) {
            timerDb.updateTimer(info);
        } else {
            timerDb.addTimer(info);
        }
        timerDb.close();
        // Set only after the write, so a caller reloading on RESULT_OK sees the change.
        setResult(RESULT_OK);
        finish();
    }
}
