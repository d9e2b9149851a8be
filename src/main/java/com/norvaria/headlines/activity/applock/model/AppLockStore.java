/*
 * Stores locked package names through LockerDbHelper. Every call gets the database from the helper
 * and runs one query or statement with no caching, so readers always see the latest add or remove.
 */
package com.norvaria.headlines.activity.applock.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvaria.headlines.database.LockerDbHelper;

import java.util.ArrayList;

/**
 * The locked apps, one package name a row in the applock table of LockerDbHelper.
 */
public class AppLockStore {

    /**
     * volatile, together with the double check in getInstance, keeps a second thread from seeing a
     * half-built store or making a second one.
     */
    private static volatile AppLockStore instance;

    private LockerDbHelper dbHelper;

    private AppLockStore(Context context) {
        dbHelper = LockerDbHelper.getInstance(context);
    }

    /**
     * Only the first context's helper is kept; contexts passed in later calls are ignored.
     */
    public static AppLockStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLockStore.class) {
                if (instance == null) {
                    instance = new AppLockStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * A new list on every call, in the order the packages were locked.
     */
    public ArrayList<String> getLockedPackages() {
        ArrayList<String> packages = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("applock", new String[]{"packagename"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return packages;
    }

    /**
     * A package already in the table is not added a second time.
     */
    public void addPackage(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both placeholders take the same name. The SELECT yields a row only when no row already
        // has that name, so a duplicate inserts nothing and raises no error.
        db.execSQL("INSERT INTO applock(packagename) SELECT ? WHERE NOT EXISTS"
                + " (SELECT 1 FROM applock WHERE packagename = ?)", new Object[]{packageName, packageName});
    }

    public void removePackage(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM applock WHERE packagename = ?", new Object[]{packageName});
    }
}
