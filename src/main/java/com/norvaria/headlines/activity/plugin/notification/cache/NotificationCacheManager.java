/*
 * Keeps a list of package names in one SQLite table, reached through NotificationDbHelper behind a
 * singleton for the whole process. insertAll writes rows in one transaction, loadPackages and
 * loadPackageNames read every row back in cursor order, and clearAll deletes them all.
 * toContentValues builds the row for one NotificationInfo, ready for insertAll. If the database
 * can't be opened or a statement fails, the error is swallowed and outputs stay empty or
 * unchanged.
 */
package com.norvaria.headlines.activity.plugin.notification.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationCacheManager
{
    private NotificationDbHelper dbHelper;
    private static NotificationCacheManager instance;
    
    /**
     * Created lazily on first call. It keeps the application context, so the singleton never holds
     * on to an activity.
     */
    public static NotificationCacheManager getInstance(Context context)
    {
        if (instance == null)
            instance = new NotificationCacheManager(context.getApplicationContext());
        return instance;
    }
    
    private NotificationCacheManager(Context context)
    {
        this.dbHelper = new NotificationDbHelper(context);
    }

    /**
     * All or nothing: returns the list size after a commit, or 0. A failed insert returns before
     * setTransactionSuccessful, so endTransaction in finally rolls back the rows already added. An
     * empty list commits nothing and returns 0.
     */
    public int insertAll(ArrayList<ContentValues> dataList){
        int count = 0;
        SQLiteDatabase db = null;
        try{
            db = dbHelper.getReadableDatabase();
        }catch (Exception ignore){return count;}
        try{
            db.beginTransaction();
            for(int i=0;i<dataList.size();i++) {
                if (db.insert(NotificationDbHelper.TABLE_NAME, null,dataList.get(i)) < 0) {
                    return 0;
                }
            }
            db.setTransactionSuccessful();
            return dataList.size();
        }catch (Exception ignore){
            return 0;
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Fills packageNames in cursor order and maps each name to a 1-based position. For rows a, b,
     * c the map gets a→1, b→2, c→3. packageIds is not cleared: older keys stay, and a repeated
     * name keeps its last position.
     */
    public void loadPackages(List<String> packageNames, HashMap<String, Long> packageIds){
        //将数据从本地存储中读取
        SQLiteDatabase db = null;
        Long order = 1L;
        try{
            db = dbHelper.getReadableDatabase();
        }catch (Exception ignore){return;}
        StringBuilder selectDataSQL = new StringBuilder();
        selectDataSQL.append("SELECT * FROM ").append(NotificationDbHelper.TABLE_NAME);
        Cursor cursor = null;
        try {
            // Cleared before the query, so a failed query leaves the list empty.
            packageNames.clear();
            cursor = db.rawQuery(selectDataSQL.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                String packageName;
                while (cursor.moveToNext()) {
                    // Column 1 is pkgname, because the table is created with _id first.
                    packageName = cursor.getString(1);
                    packageNames.add(packageName);
                    packageIds.put(packageName, order++);
                }
            }
        }catch(Exception e) {}finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * read app pkglist in the db
     * @param packageNames
     */
    public void loadPackageNames(ArrayList<String> packageNames){
        //将数据从本地存储中读取
        SQLiteDatabase db = null;
        try{
            db = dbHelper.getReadableDatabase();
        }catch (Exception ignore){return;}
        StringBuilder selectDataSQL = new StringBuilder();
        selectDataSQL.append("SELECT * FROM ").append(NotificationDbHelper.TABLE_NAME);
        Cursor cursor = null;
        try {
            // Same read as loadPackages, but only the names are collected.
            packageNames.clear();
            cursor = db.rawQuery(selectDataSQL.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    packageNames.add(cursor.getString(1));
                }
            }
        }catch(Exception e) {}finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row; any error is ignored and the table is left as it was.
     */
    public void clearAll() {
    	try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		final String sql = "DELETE FROM " + NotificationDbHelper.TABLE_NAME;
    		db.execSQL(sql);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Only pkgname is filled; SQLite assigns _id because an INTEGER PRIMARY KEY column takes the
     * rowid.
     */
    public ContentValues toContentValues(NotificationInfo notificationItemInfo) {
        ContentValues values = new ContentValues(1);
        values.put(NotificationDbHelper.Columns.PACKAGE_NAME, notificationItemInfo.packageName);
        return values;
    }
}
