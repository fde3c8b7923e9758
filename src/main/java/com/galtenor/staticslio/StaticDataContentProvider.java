/*
 * Exposes tables of the statistics database to the app's other processes through a content URI
 * whose last path segment names the table. init must run before tableUri or getType, because both
 * read the static authority fields. Every query, insert, update and delete goes to the database
 * that StatDbHelper.db returns.
 */
package com.galtenor.staticslio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galtenor.staticslio.store.StatDbHelper;

/**
 * Gives other processes of the app access to the statistics database: content://AUTHORITY/TABLE.
 */
public class StaticDataContentProvider extends ContentProvider {
    public static String AUTHORITY;
    public static Uri CONTENT_URI;

    /**
     * Records the provider's authority (already "&lt;package&gt;.staticslioprovider").
     */
    public static void init(String authority) {
        AUTHORITY = authority;
        CONTENT_URI = Uri.parse("content://" + authority);
    }

    public static Uri tableUri(String table) {
        return Uri.withAppendedPath(CONTENT_URI, table);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return StatDbHelper.db(getContext());
    }

    /**
     * The table named by the uri's path; only plain names are accepted.
     */
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        // The name must start with a letter or underscore and hold only letters, digits and
        // underscores. For example, "post_data" passes, while "a b" and "1x" throw.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("bad uri " + uri);
        }
        return name;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on a unique key replaces the old row. A
        // negative id means the insert failed, and the method then returns null.
        long id = db().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db().update(table(uri), values, selection, selectionArgs);
    }
}
