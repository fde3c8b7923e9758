/*
 * Opens the single statistics database file and creates its three fixed tables on first open. All
 * stores reach it through the static get/db helpers. These share one helper instance tied to the
 * application context, so every caller works on the same SQLiteDatabase.
 */
package com.galtenor.staticslio.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The statistics database: posts (regular records), ctrl (control entries), adv_ctrl (advert
 * control entries). Tables of the advert/statistic beans are made by AdvDataImpl on first use.
 */
public class StatDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "staticslio.db";
    public static final String TABLE_POSTS = "posts";
    public static final String TABLE_CTRL = "ctrl";
    public static final String TABLE_ADV_CTRL = "adv_ctrl";
    private static StatDbHelper sHelper;
    private final Context appContext;

    private StatDbHelper(Context context) {
        // Schema version 1. onCreate runs only when the database file does not exist yet.
        super(context, DB_NAME, null, 1);
        appContext = context;
    }

    public static synchronized StatDbHelper get(Context context) {
        // The application context is preferred, so callers passing an Activity or Service still
        // reuse the same helper; a different context replaces the shared helper.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper == null || sHelper.appContext != app) {
            sHelper = new StatDbHelper(app);
        }
        return sHelper;
    }

    public static SQLiteDatabase db(Context context) {
        // getWritableDatabase opens the file on its first call and returns the same open database
        // until close, which PostStore.flush triggers.
        return get(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_POSTS + " (post_key TEXT PRIMARY KEY, fun_id INTEGER, data TEXT,"
                + " network INTEGER, old INTEGER, time INTEGER)");
        // With fun_id as primary key there is one interval per funId; saveCtrlMap relies on this
        // to replace entries.
        db.execSQL("CREATE TABLE " + TABLE_CTRL + " (fun_id INTEGER PRIMARY KEY, interval_time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ADV_CTRL + " (ctrl_key TEXT PRIMARY KEY, fun_id INTEGER, app_id TEXT,"
                + " stat_id INTEGER, upload_cycle INTEGER, valid_time INTEGER, behave_flag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
