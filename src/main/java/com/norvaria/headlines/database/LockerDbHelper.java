/*
 * Singleton SQLiteOpenHelper for the lockerscreen.db file at schema version 1. It creates three
 * tables: a string key-value store (sharepref) used by PrefDao, plus applock and news tables.
 */
package com.norvaria.headlines.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LockerDbHelper extends SQLiteOpenHelper
{
    private static volatile LockerDbHelper instance;

    /**
     * Holding the application context keeps the singleton from retaining whichever Activity or
     * Service first asked for it.
     */
    public static synchronized LockerDbHelper getInstance(Context context) {
        if(instance == null) {
            synchronized(LockerDbHelper.class) {
                if(instance == null) {
                    instance = new LockerDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private LockerDbHelper(Context context){
        super(context, "lockerscreen.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SharedKey carries no unique constraint. One row per key is kept only because PrefDao
        // checks before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS sharepref(_id INTEGER PRIMARY KEY, SharedKey TEXT, SharedValue TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS applock(_id INTEGER PRIMARY KEY, packagename TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS news(_id INTEGER PRIMARY KEY, title TEXT, category TEXT, open INTEGER, _order INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored rows, including saved preferences, before
        // recreating the empty tables.
        db.execSQL("DROP TABLE IF EXISTS sharepref");
        db.execSQL("DROP TABLE IF EXISTS applock");
        db.execSQL("DROP TABLE IF EXISTS news");
        onCreate(db);
    }
}
