/*
 * Opens notification.db at schema version 1 with a single table of an integer _id key and a
 * pkgname column. A version change drops the table and creates it again, so stored names are lost
 * on upgrade.
 */
package com.norvaria.headlines.activity.plugin.notification.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {
    public final static String TABLE_NAME = "notificationcache";
    public final static class Columns {
        public final static String _ID = "_id";
        public final static String PACKAGE_NAME = "pkgname";
    }

    public NotificationDbHelper(Context context) {
        super(context, "notification.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    protected void createTables(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + Columns._ID + " INTEGER PRIMARY KEY,"
                + Columns.PACKAGE_NAME + " INTEGER"
                + ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop and re-create the table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreates the empty table after the drop.
        onCreate(db);
    }
}
