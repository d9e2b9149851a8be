/*
 * Keeps the shortcut list in one SQLite table behind a single instance built on the application
 * context. Every method is synchronized on that instance, so loads, removals and saves never
 * interleave. loadApps reads rows ordered by _id, and saveApps rewrites the whole table in one
 * transaction, so the order of the given list is the order read back later.
 */
package com.norvaria.headlines.activity.plugin.applauncher.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored app shortcuts of the lock screen, in the order they were added.
 */
public class AppLauncherDb extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "applauncher";

    /**
     * Created lazily with the application context, so the singleton never keeps an activity alive.
     */
    private static AppLauncherDb instance;

    public static synchronized AppLauncherDb getInstance(Context context) {
        if (instance == null) {
            instance = new AppLauncherDb(context.getApplicationContext());
        }
        return instance;
    }

    private AppLauncherDb(Context context) {
        super(context, "applauncher.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id INTEGER PRIMARY KEY, packagename TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored shortcut and leaves an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * fills the list with the stored shortcuts, replacing what it held.
     */
    public synchronized void loadApps(ArrayList<AppLaunchEntry> apps) {
        // Rows go into a separate list first, so if the query throws, the caller's list is left as
        // it was.
        ArrayList<AppLaunchEntry> loaded = new ArrayList<AppLaunchEntry>();
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"packagename"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                loaded.add(new AppLaunchEntry(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        // The caller's list object is refilled rather than replaced, so anyone holding it sees the
        // new contents.
        apps.clear();
        apps.addAll(loaded);
    }

    public synchronized void removeApp(String packageName) {
        // Deletes every row with this package name, duplicates included; an unknown name deletes
        // nothing.
        getWritableDatabase().delete(TABLE_NAME, "packagename=?", new String[]{packageName});
    }

    /**
     * replaces the stored shortcuts with the given packages, in their order.
     */
    public synchronized void saveApps(List<String> packageNames) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts commit together; if anything throws before
            // setTransactionSuccessful, endTransaction rolls back and the old list stays.
            db.delete(TABLE_NAME, null, null);
            for (String packageName : packageNames) {
                ContentValues values = new ContentValues();
                values.put("packagename", packageName);
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
