/*
 * Queries the call log and the SMS inbox content providers, and turns the newest row of each into
 * a HeadlineItem. Both methods read only the first row of a date-descending query and close the
 * cursor in finally. Any exception, such as a missing permission, is logged at debug level and
 * swallowed. They differ on failure: the missed-call query returns null, while the SMS query
 * returns a partly filled item.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;

/**
 * Reads the latest missed call and the latest text message, as lock-screen messages.
 */
public class RecentMessageQueries {

    private static final String TAG = "RecentMessageQueries";

    /**
     * the newest missed call, opening the phone app; null when there is none or the call log
     * can not be read.
     */
    public static HeadlineItem getLatestMissedCall(Context context) {
        Cursor cursor = null;
        try {
            // The selection keeps only missed calls, and the descending date sort puts the latest
            // one in the first row.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                String name = cursor.getString(1);
                HeadlineItem item = new HeadlineItem();
                item.setTimestamp(cursor.getLong(2));
                item.setTitle(context.getString(R.string.missed_call_title));
                // Falls back to the raw number when no contact name is cached, e.g. for an unknown
                // caller.
                item.setText(TextUtils.isEmpty(name) ? number : name);
                // A fixed id, so a newer missed call replaces the older one in an id-keyed list
                // instead of stacking up.
                item.setUniqueId("com.android.phone");
                item.setPackageName("com.android.phone");
                return item;
            }
        } catch (Exception e) {
            // The empty-string prefix keeps a null exception message from reaching the log call as
            // null.
            Logger.debug(TAG, "" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * the newest received text message, opening the messaging app; an item with empty texts when
     * there is none or the messages can not be read.
     */
    public static HeadlineItem getLatestSms(Context context) {
        // Id and package are set before the query, so even a failed read gives an item for the
        // messaging app.
        HeadlineItem item = new HeadlineItem();
        item.setUniqueId("com.android.mms");
        item.setPackageName("com.android.mms");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[]{"address", "body", "date"}, null, null, "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // The title is the sender's address, not a contact name.
                item.setTitle(cursor.getString(0));
                item.setText(cursor.getString(1));
                item.setTimestamp(cursor.getLong(2));
            }
        } catch (Exception e) {
            Logger.debug(TAG, "" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }
}
