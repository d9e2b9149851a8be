/*
 * Stores timers in one SQLite table and mirrors them in the in-memory timers list, which every
 * method keeps in step with its writes. loadTimers rebuilds the list from the table; add, update
 * and remove change a row, then the matching list entries. Callers only ever receive copies of the
 * list. All public methods are synchronized on the helper, and each new instance starts with an
 * empty list until loadTimers runs.
 */
package com.norvaria.headlines.activity.plugin.timer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The couple timers, stored in timer.db in the order they were added. getTimers() is the list as
 * last loaded or changed through this object.
 */
public class CoupleTimerDb extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "coupletimer";

    /**
     * Holds the very objects passed to addTimer and updateTimer, so later changes to those objects
     * show here too.
     */
    private final List<CoupleInfo> timers = new ArrayList<CoupleInfo>();

    public CoupleTimerDb(Context context) {
        super(context, "timer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " description TEXT, time INTEGER, type INTEGER, noticetype INTEGER, alarmid INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every timer.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * reads all timers from the database; the returned list is a copy.
     */
    public synchronized List<CoupleInfo> loadTimers() {
        timers.clear();
        // Ordered by _id; with AUTOINCREMENT, ids only grow, so this is insertion order.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"_id", "title", "description",
                "time", "type", "noticetype", "alarmid"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                CoupleInfo info = new CoupleInfo();
                info.id = cursor.getInt(0);
                info.title = cursor.getString(1);
                info.description = cursor.getString(2);
                info.time = cursor.getLong(3);
                info.type = cursor.getInt(4);
                info.noticeType = cursor.getInt(5);
                info.alarmId = cursor.getInt(6);
                timers.add(info);
            }
        } finally {
            cursor.close();
        }
        // A new list holding the same CoupleInfo objects as timers.
        return new ArrayList<CoupleInfo>(timers);
    }

    public synchronized List<CoupleInfo> getTimers() {
        return new ArrayList<CoupleInfo>(timers);
    }

    /**
     * stores a new timer; it gets its id, and its alarm id is the same number so each timer has
     * its own reminder.
     */
    public synchronized void addTimer(CoupleInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        // insert returns the new row id; a failed insert returns -1, which then becomes the id.
        info.id = (int) db.insert(TABLE_NAME, null, toValues(info));
        info.alarmId = info.id;
        // The second write stores an alarmId equal to the id, which was only known after the
        // insert.
        db.update(TABLE_NAME, toValues(info), "_id=?", new String[]{String.valueOf(info.id)});
        timers.add(info);
    }

    public synchronized void updateTimer(CoupleInfo info) {
        getWritableDatabase().update(TABLE_NAME, toValues(info), "_id=?", new String[]{String.valueOf(info.id)});
        // Replaces every cached entry with this id; a timer not in the list, for example before
        // loadTimers, only changes its row.
        for (int i = 0; i < timers.size(); i++) {
            if (timers.get(i).id == info.id) {
                timers.set(i, info);
            }
        }
    }

    public synchronized void removeTimer(CoupleInfo info) {
        getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(info.id)});
        // Walks backwards, so removing one element does not shift those still to be checked.
        for (int i = timers.size() - 1; i >= 0; i--) {
            if (timers.get(i).id == info.id) {
                timers.remove(i);
            }
        }
    }

    /**
     * _id is left out, so inserts get a fresh id and updates keep theirs.
     */
    private ContentValues toValues(CoupleInfo info) {
        ContentValues values = new ContentValues();
        values.put("title", info.title);
        values.put("description", info.description);
        values.put("time", info.time);
        values.put("type", info.type);
        values.put("noticetype", info.noticeType);
        values.put("alarmid", info.alarmId);
        return values;
    }
}
