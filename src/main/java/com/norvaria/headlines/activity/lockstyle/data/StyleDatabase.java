/*
 * Keeps the installed online styles in one SQLite table. Each row has an autoincrement _id and is
 * looked up by the pair of category and path. toValues turns a StyleRecord into the columns that
 * insert takes. queryId and delete match rows by category and path, and query rebuilds the records
 * of one category. Every call opens the database through the helper when it is needed.
 */
package com.norvaria.headlines.activity.lockstyle.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed online styles, in style.db (table style).
 */
public class StyleDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "style";

    public StyleDatabase(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which throws away every stored style.
        super(context, "style.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT, category INTEGER, "
                + "path TEXT, identity TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and then created again empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The _id column is left out, so SQLite assigns it on insert and record.id is never written.
     */
    public ContentValues toValues(StyleRecord record) {
        ContentValues values = new ContentValues();
        values.put("sku", record.sku);
        values.put("category", record.category);
        values.put("path", record.path);
        values.put("identity", record.identity);
        values.put("status", record.status);
        return values;
    }

    /** The new row's id, -1 on failure. */
    public long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** The id of the row of this category and path, -1 when there is none. */
    public long queryId(int category, String path) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "_id" }, "category=? AND path=?",
                new String[] { String.valueOf(category), path }, null, null, null);
        try {
            // The cursor is closed in finally even when reading throws. When several rows match,
            // only the first one the cursor yields is used.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public void delete(StyleRecord record) {
        // Removes every row with the record's category and path. record.id is not consulted, so
        // duplicate rows all go.
        getWritableDatabase().delete(TABLE, "category=? AND path=?",
                new String[] { String.valueOf(record.category), record.path });
    }

    /** Every style of this category, oldest first. */
    public List<StyleRecord> query(int category) {
        List<StyleRecord> records = new ArrayList<StyleRecord>();
        // The reads below follow this column order, from 0 for _id to 5 for status. Sorting by the
        // autoincrement _id gives insertion order.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "_id", "sku", "category", "path", "identity", "status" },
                "category=?", new String[] { String.valueOf(category) }, null, null, "_id");
        try {
            // When no row matches, the result is an empty list, never null.
            while (cursor.moveToNext()) {
                StyleRecord record = new StyleRecord();
                record.id = cursor.getLong(0);
                record.sku = cursor.getString(1);
                record.category = cursor.getInt(2);
                record.path = cursor.getString(3);
                record.identity = cursor.getString(4);
                record.status = cursor.getInt(5);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
