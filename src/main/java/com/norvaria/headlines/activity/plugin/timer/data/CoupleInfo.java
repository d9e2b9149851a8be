/*
 * A timer record that CoupleTimerDb stores one column per field, and that screens pass between
 * them as a serializable extra.
 */
package com.norvaria.headlines.activity.plugin.timer.data;

import java.io.Serializable;

/**
 * A couple timer: a date to count to or from, its alarm and how it is announced. It travels in
 * the PLUGIN_TIMER_DATA extra of the timer message.
 */
public class CoupleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row _id, set by CoupleTimerDb.addTimer or loadTimers; TimerAdapter uses it as the item
     * id.
     */
    public int id;

    public String title;

    /** the text of the timer message. */
    public String description;

    /** the date of the timer, in milliseconds. */
    public long time;

    /** the kind of timer, e.g. 100001 a yearly date, 100201 one shown in the status bar. */
    public int type;

    /** 1: the message goes to the lock screen, else to the status bar. */
    public int noticeType;

    /**
     * addTimer sets it equal to id.
     */
    public int alarmId;
}
