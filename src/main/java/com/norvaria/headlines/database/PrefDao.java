/*
 * Stores typed settings as strings in the sharepref table and reads them back, converting on the
 * way out. Every put goes through upsertValue, which checks keyExists and then updates or inserts.
 * Every get goes through queryValue, which starts from a per-key default and replaces it with the
 * stored row if one is found. All methods synchronize on the single instance, so the
 * check-then-write in upsertValue cannot interleave with another call on this object. Database
 * errors are swallowed: failed writes are lost silently and failed reads fall back to the default.
 */
package com.norvaria.headlines.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvaria.headlines.utils.AppConstants;

public class PrefDao {
    private static volatile PrefDao instance;

    private LockerDbHelper dbHelper;

    /**
     * Double-checked locking on the volatile field builds exactly one instance. Context arguments
     * passed on later calls are ignored.
     */
    public static PrefDao getInstance(Context context) {
        if(instance == null) {
            synchronized(PrefDao.class) {
                if(instance == null) {
                    instance = new PrefDao(context);
                }
            }
        }
        return instance;
    }

    private PrefDao(Context context){
        if(dbHelper == null) {
            dbHelper = LockerDbHelper.getInstance(context);
        }
    }

    /**
     * Also returns false on any database error, which makes upsertValue fall through to an insert.
     */
    private synchronized boolean keyExists(String key) {
        boolean exists = false;
        Cursor cursor =null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()){
                String sql = new StringBuffer()
                        .append("select ").append("SharedKey")
                        .append(" from ").append("sharepref")
                        .append(" where ").append("SharedKey").append(" = ? ")
                        .toString();
                cursor = db.rawQuery(sql, new String[]{key});
                if (cursor != null) {
                    // More than one row can match if duplicates were inserted. Any count of one or
                    // more counts as present.
                    if (cursor.getCount() >= 1){
                        exists = true;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    private synchronized void insertValue(String key, String value){
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db !=null && db.isOpen()){
                String sql = new StringBuffer()
                        .append("insert into ").append("sharepref")
                        .append(" (").append("SharedKey").append(", ").append("SharedValue")
                        .append(") values (?, ?)")
                        .toString();
                db.execSQL(sql, new Object[]{key, value});
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates every row with this key if one exists, otherwise inserts a new row. The nested
     * synchronized calls re-enter the same lock.
     */
    private synchronized void upsertValue(String key, String value) {
        if(keyExists(key)) {
            try{
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if(db !=null && db.isOpen()){
                    String sql = new StringBuffer()
                            .append("update ").append("sharepref")
                            .append(" SET ").append("SharedValue").append(" = ? ")
                            .append("where ").append("SharedKey").append(" = ? ")
                            .toString();
                    db.execSQL(sql, new String[]{value, key});
                }
            } catch (Exception e) {
            }
        } else {
            insertValue(key, value);
        }
    }

    private synchronized String queryValue(String key) {
        // defaults for keys that have not been stored yet
        String value = "";
        // Keys without a case here default to an empty string. For an unstored key of that kind,
        // getInt fails in Integer.valueOf with NumberFormatException, while getBoolean returns
        // false.
        switch(key){
            case "ACTIVE_LOCKER_START":
                value = String.valueOf(true);
                break;
            case "APPLOCK_START":
                value = String.valueOf(false);
                break;
            case "TOPACTIVITY_PERMISSIONS":
                value = String.valueOf(false);
                break;
            case "UNLOCK_STYLE":
                value = String.valueOf(0);
                break;
            case "UNLOCK_PASSWORD_STYLE":
                value = String.valueOf(0);
                break;
            case "MAIN_SCREEN_STYLE":
                value = String.valueOf(0);
                break;
            case "UNLOCK_MODE":
                value = String.valueOf(0);
                break;
            case "LATEST_WALLPAPER_CATEGORY":
                value = AppConstants.categories[0];
                break;
            case "HOTWORD_TITLE":
                value = "";
                break;
        }
        Cursor cursor =null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()){
                String sql = new StringBuffer()
                        .append("select ").append("SharedValue")
                        .append(" from ").append("sharepref")
                        .append(" where ").append("SharedKey").append(" = ? ")
                        .toString();
                cursor = db.rawQuery(sql, new String[]{key});
                // Only the first matching row is read. A missing row leaves the default from the
                // switch in place.
                if (cursor != null && cursor.moveToNext()){
                    value = cursor.getString(0);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    public synchronized int getInt(String key) {
        // Stored values are decimal strings. For example, putInt("UNLOCK_MODE", 2) stores "2" and
        // this parses it back to 2. A non-numeric stored value throws.
        return Integer.valueOf(queryValue(key));
    }

    public synchronized boolean getBoolean(String key) {
        // Boolean.valueOf is true only for "true", ignoring case, so any other or malformed value
        // reads as false.
        return Boolean.valueOf(queryValue(key));
    }

    public synchronized String getString(String key) {
        return queryValue(key);
    }

    public synchronized void putInt(String key, int value) {
        upsertValue(key, String.valueOf(value));
    }

    public synchronized void putBoolean(String key, boolean value) {
        upsertValue(key, String.valueOf(value));
    }

    public synchronized void putString(String key, String value) {
        // A null value is stored as the four-character string "null", which getString later
        // returns as text rather than as null.
        upsertValue(key, String.valueOf(value));
    }
}
