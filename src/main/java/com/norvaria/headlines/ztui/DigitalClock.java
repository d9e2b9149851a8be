/*
 * Shows the current hours and minutes as text, formatted by the device's 12/24-hour setting at
 * each refresh. While the view is attached, a receiver calls refreshTime on each minute tick and
 * on any time or time zone change. It is registered on attach and unregistered on detach, so the
 * two stay paired with the window lifecycle.
 */
package com.norvaria.headlines.ztui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The lock-screen clock: hours and minutes in the system's 12/24-hour setting. While attached it
 * follows the minute tick and changes of time or time zone.
 */
public class DigitalClock extends TextView {

    private static final String FORMAT_24 = "kk:mm";
    /**
     * The 12-hour pattern has no AM/PM marker, so only the hour and the minutes appear.
     */
    private static final String FORMAT_12 = "h:mm";

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTime();
        }
    };

    public DigitalClock(Context context) {
        this(context, null);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors do not call this; the host calls it to get the 60 sp single-line look and a
     * first reading.
     */
    public void init() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        setSingleLine(true);
        refreshTime();
    }

    public void applyColor(int color) {
        setTextColor(color);
    }

    public void refreshTime() {
        String format = DateFormat.is24HourFormat(getContext()) ? FORMAT_24 : FORMAT_12;
        setText(DateFormat.format(format, Calendar.getInstance()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getContext().registerReceiver(timeReceiver, filter);
        // Refreshes at once, because ticks sent while the view was detached were never received.
        refreshTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Must follow the registration made in onAttachedToWindow, since unregistering a receiver
        // that was never registered throws.
        getContext().unregisterReceiver(timeReceiver);
    }
}
