/*
 * Reads and writes pattern skin sets in a single-table SQLite database, pattern.db, which is
 * created on first open. queryAll turns rows into PatternItem objects in sort_index order and
 * links built-in sets to their skin table. toContentValues and insertAll write new rows;
 * PatternPresenter.addPattern uses both.
 */
package com.norvaria.headlines.activity.password.pattern.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvaria.headlines.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored pattern skin sets, in their own database.
 */
public class PatternDao {
    private static final String TABLE = "pattern";
    private final SQLiteOpenHelper helper;

    public PatternDao(Context context) {
        // The application context keeps the helper from holding an activity.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "pattern.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLite assigns _id; the other columns mirror PatternItem's fields one to one.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_type INTEGER,"
                        + " category INTEGER, state INTEGER, sort_index INTEGER, file_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Every stored set by sortIndex; built-in ones get their category's skins as resource. */
    public List<PatternItem> queryAll() {
        List<PatternItem> list = new ArrayList<>();
        // Ordering by sort_index gives the tab order; rows with equal sort_index come back in no
        // defined order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "sort_index");
        try {
            while (cursor.moveToNext()) {
                PatternItem item = new PatternItem();
                item.resourceType = cursor.getInt(cursor.getColumnIndex("resource_type"));
                item.category = cursor.getInt(cursor.getColumnIndex("category"));
                item.state = cursor.getInt(cursor.getColumnIndex("state"));
                item.sortIndex = cursor.getInt(cursor.getColumnIndex("sort_index"));
                item.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                // Only a built-in set whose category lies inside the skins table gets a resource.
                // Category -1, as online sets have, or a category past the end leaves resource
                // null.
                if (item.resourceType == 1001 && item.category >= 0
                        && item.category < AppConstants.defaultPatternResources.length) {
                    item.resource = AppConstants.defaultPatternResources[item.category];
                }
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public ContentValues toContentValues(PatternItem item) {
        ContentValues values = new ContentValues();
        values.put("resource_type", item.resourceType);
        values.put("category", item.category);
        values.put("state", item.state);
        values.put("sort_index", item.sortIndex);
        // _id is left out, so each insert gets a new key.
        values.put("file_name", item.fileName);
        return values;
    }

    /** Inserts the rows in one transaction. */
    public void insertAll(List<ContentValues> valuesList) {
        // All inserts run in one transaction, committed when the loop finishes. An exception skips
        // setTransactionSuccessful, so endTransaction rolls every row back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : valuesList) {
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
