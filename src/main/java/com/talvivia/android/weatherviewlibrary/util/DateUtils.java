/*
 * Formats dates and times for display and maps English three-letter weekday names such as "Mon" to
 * week positions and to the locale's short weekday names. The two static tables hold Monday-first
 * and Sunday-first positions from 1 to 7; they are filled once in the static block and only read
 * afterwards.
 */
package com.talvivia.android.weatherviewlibrary.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    private static final Map<String, Integer> mondayFirstIndex = new HashMap<>();
    private static final Map<String, Integer> sundayFirstIndex = new HashMap<>();

    static {
        mondayFirstIndex.put("Mon", 1);
        mondayFirstIndex.put("Tue", 2);
        mondayFirstIndex.put("Wed", 3);
        mondayFirstIndex.put("Thu", 4);
        mondayFirstIndex.put("Fri", 5);
        mondayFirstIndex.put("Sat", 6);
        mondayFirstIndex.put("Sun", 7);

        sundayFirstIndex.put("Sun", 1);
        sundayFirstIndex.put("Mon", 2);
        sundayFirstIndex.put("Tue", 3);
        sundayFirstIndex.put("Wed", 4);
        sundayFirstIndex.put("Thu", 5);
        sundayFirstIndex.put("Fri", 6);
        sundayFirstIndex.put("Sat", 7);
    }

    public static String formatMonthDay(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        // The string is parsed by the Date(String) constructor, which throws
        // IllegalArgumentException if it cannot parse it; the result is month and day as two
        // digits each, in the default time zone.
        return formatter.format(new Date(date));
    }

    public static String formatTime(Context context, long time) {

        String pattern;
        // The distance is absolute, so past and future times are treated alike. On a 24-hour
        // clock, 5 hours gives 18,000,000 / 86,400,000 = 0, so "HH:mm" is used; 30 hours gives 1,
        // which adds the date. The 12-hour branch uses a 12-hour window instead.
        long interval = Math.abs(time - System.currentTimeMillis());
        if (DateFormat.is24HourFormat(context)) {
            if (interval / (1000 * 60 * 60 * 24) < 1) {
                pattern = "HH:mm";
            } else {
                pattern = "MM-dd HH:mm";
            }
        } else {
            if (interval / (1000 * 60 * 60 * 12) < 1) {
                pattern = "hh:mm";
            } else {
                pattern = "MM-dd hh:mm";
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(new Date(time));
    }

    /**
     * Follows the locale's first day of the week: Sunday picks the Sunday-first table, and any
     * other day keeps the Monday-first one. A name not in the table gives null, and unboxing it
     * throws NullPointerException.
     */
    private static int getWeekdayIndex(String weekday) {
        Map<String, Integer> weekdayFirstIndex = mondayFirstIndex;

        Calendar cal = Calendar.getInstance();
        int firstDayOfWeek = cal.getFirstDayOfWeek();

        if (Calendar.SUNDAY == firstDayOfWeek) {
            weekdayFirstIndex = sundayFirstIndex;
        } else if (Calendar.MONDAY == firstDayOfWeek) {
            weekdayFirstIndex = mondayFirstIndex;
        }

        return weekdayFirstIndex.get(weekday);
    }

    public static String getShortWeekday(String weekday) {
        // Keys are case-sensitive English abbreviations, and a name not in the table throws
        // NullPointerException on unboxing; "Wed" gives 4, the Calendar constant for Wednesday.
        int index = sundayFirstIndex.get(weekday);
        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();

        // This array is indexed by Calendar day constants (SUNDAY = 1 to SATURDAY = 7), the
        // Sunday-first positions, whatever day the locale's week starts on. Element 0 is empty.
        return shortWeekdays[index];
    }
}
