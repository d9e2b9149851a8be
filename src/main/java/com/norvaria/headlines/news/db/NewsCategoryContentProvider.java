/*
 * Exposes one SQLite table of news categories through a content provider, serving a collection URI
 * and a single-row URI that ends in a numeric id. Each operation matches the URI, builds its
 * statement with NewsCategorySqlBuilder on the table, and runs it against the database from the
 * nested open helper. The write operations then notify observers of the URI, while query registers
 * that URI on the returned cursor so those notifications reach it. The helper is created in
 * onCreate, which must run before any other call.
 */
package com.norvaria.headlines.news.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class NewsCategoryContentProvider extends ContentProvider {
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // These codes are what match() returns; any other path, including one whose last segment
        // is not a number, yields NO_MATCH and reaches the default branch that throws.
        URI_MATCHER.addURI(NewsCategoryContract.AUTHORITY, "categories", NewsCategoryContract.Categories.CATEGORIES_DIR);
        URI_MATCHER.addURI(NewsCategoryContract.AUTHORITY, "categories/#", NewsCategoryContract.Categories.CATEGORIES_ITEM);
    }

    private NewsCategoryDbHelper dbHelper;

    public NewsCategoryContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        NewsCategorySqlBuilder builder = new NewsCategorySqlBuilder();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case NewsCategoryContract.Categories.CATEGORIES_DIR:
                count = builder.table(NewsCategoryContract.Categories.TABLE)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case NewsCategoryContract.Categories.CATEGORIES_ITEM:
                // For categories/5 the last segment is "5", bound as the _ID argument; the
                // caller's selection is still passed through a second where call on the same
                // builder.
                String where = uri.getLastPathSegment();
                count = builder.table(NewsCategoryContract.Categories.TABLE)
                        .where(NewsCategoryContract.Categories._ID + "=?", where)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        // This is what tells cursors registered by query on this URI that rows changed.
        this.getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        assert db != null;

        Uri insertUri;
        switch (URI_MATCHER.match(uri)) {
            case NewsCategoryContract.Categories.CATEGORIES_DIR:
                // insertOrThrow raises SQLException instead of returning -1 when the row cannot be
                // inserted, so a failed insert sends no notification. The returned URI appends the
                // new row id, e.g. categories/12 for id 12.
                long rowId = db.insertOrThrow(NewsCategoryContract.Categories.TABLE, null, values);
                insertUri = Uri.parse(NewsCategoryContract.Categories.CONTENT_URI + "/" + rowId);
                break;
            case NewsCategoryContract.Categories.CATEGORIES_ITEM:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        this.getContext().getContentResolver().notifyChange(uri, null, false);

        return insertUri;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper creates or opens the database file only on the first
        // getReadableDatabase or getWritableDatabase call, so returning true here does no disk
        // work.
        this.dbHelper = new NewsCategoryDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db =  dbHelper.getReadableDatabase();
        Cursor cursor;
        NewsCategorySqlBuilder builder = new NewsCategorySqlBuilder();

        switch (URI_MATCHER.match(uri)) {
            // The collection URI adds no id filter; only the caller's selection restricts the
            // rows.
            case NewsCategoryContract.Categories.CATEGORIES_DIR:

                break;
            case NewsCategoryContract.Categories.CATEGORIES_ITEM:
                String where = uri.getLastPathSegment();
                builder.where(NewsCategoryContract.Categories._ID + "=?", where);

                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The table and the caller's selection are set after the switch, so for an item URI the id
        // clause is registered on the builder before the caller's selection.
        builder.table(NewsCategoryContract.Categories.TABLE)
                .where(selection, selectionArgs);
        cursor = builder.query(db, projection, sortOrder);

        assert getContext() != null;
        // Ties the cursor to this URI so the notifyChange calls in insert, update and delete can
        // prompt it to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        NewsCategorySqlBuilder builder = new NewsCategorySqlBuilder();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case NewsCategoryContract.Categories.CATEGORIES_DIR:
                count = builder.table(NewsCategoryContract.Categories.TABLE)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case NewsCategoryContract.Categories.CATEGORIES_ITEM:
                String where = uri.getLastPathSegment();
                count = builder.table(NewsCategoryContract.Categories.TABLE)
                        .where(NewsCategoryContract.Categories._ID + "=?", where)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        this.getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    private static class NewsCategoryDbHelper extends SQLiteOpenHelper {
        NewsCategoryDbHelper(Context context) {
            super(context, NewsCategoryContract.DATABASE_NAME, null, NewsCategoryContract.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID uses AUTOINCREMENT, so SQLite does not hand out the id of a deleted row again;
            // status and order are integers and the country code is text.
            db.execSQL("CREATE TABLE " + NewsCategoryContract.Categories.TABLE + " (" +
                    NewsCategoryContract.Categories._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    NewsCategoryContract.Categories.CATEGORY_NAME + " TEXT," +
                    NewsCategoryContract.Categories.CATEGORY_COUNTRY_CODE + " TEXT," +
                    NewsCategoryContract.Categories.CATEGORY_STATUS + " INTEGER," +
                    NewsCategoryContract.Categories.CATEGORY_ORDER + " INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising DATABASE_VERSION drops the table with every stored category and recreates it
            // empty; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS " + NewsCategoryContract.Categories.TABLE);
            onCreate(db);
        }
    }
}
