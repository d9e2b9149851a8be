/*
 * Serves canned rows to content queries in tests. add files each row under its URI's authority
 * plus path and registers this class for that authority the first time that key appears. query
 * walks the stored rows in order, keeps those passing a single equality selection and copies only
 * the projected columns. All instances share one static table, so clear must run between tests.
 */
package com.norvaria.headlines.run;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * Not app code: the phone's own providers that the app reads (the call log, the text-message
 * inbox), holding what the driver or a test puts in. A query gives the rows of that address that
 * match a "column=value" selection, newest (largest "date") first.
 */
public class PhoneProvider extends ContentProvider {
    /**
     * The key is authority + path; each list holds the most recently added row first.
     */
    private static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

    /** Adds a row (column, value, column, value...) under the address, serving its authority from now on. */
    public static void add(Uri uri, Object... columnsAndValues) {
        String key = uri.getAuthority() + uri.getPath();
        if (!rows.containsKey(key)) {
            rows.put(key, new ArrayList<Map<String, Object>>());
            // This runs once per new authority + path key, so a second path under the same
            // authority registers the provider again.
            Robolectric.setupContentProvider(PhoneProvider.class, uri.getAuthority());
        }
        Map<String, Object> row = new HashMap<>();
        // Arguments are read in pairs; an odd trailing column with no value is dropped.
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // Inserting at index 0 makes the latest add the first row a query returns, whatever its
        // date.
        rows.get(key).add(0, row);
    }

    /** Each test's phone starts with empty providers. */
    public static void clear() {
        rows.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Map<String, Object>> found = rows.get(uri.getAuthority() + uri.getPath());
        for (int i = 0; found != null && i < found.size(); i++) {
            Map<String, Object> row = found.get(i);
            // The selection is parsed as one column=value pair and the stored value is compared as
            // text, so a Long 2 matches "2". A null selection keeps every row.
            if (selection != null && !String.valueOf(row.get(selection.split("=")[0].trim()))
                    .equals(selection.split("=")[1].trim())) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // Columns the row lacks come back as null in the cursor.
                values[c] = row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
