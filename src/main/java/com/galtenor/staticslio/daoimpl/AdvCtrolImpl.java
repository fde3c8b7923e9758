/*
 * Persists the advert control entries in the adv_ctrl table of the shared statistics database and
 * reads them back into a map. insertMapToDB writes each entry under its map key inside one
 * transaction, replacing any row with the same key. queryDBToMap rebuilds the beans column by
 * column. Every failure is logged and swallowed, so the only sign a caller gets is a null map from
 * the query.
 */
package com.galtenor.staticslio.daoimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.store.StatDbHelper;
import com.galtenor.staticslio.util.LogUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Table of the advert control entries, keyed "funId,appId".
 */
public class AdvCtrolImpl {
    private final Context context;

    public AdvCtrolImpl(Context context) {
        this.context = context;
    }

    /**
     * Calling this before insertMapToDB replaces the whole stored set. insertMapToDB alone only
     * overwrites rows with matching keys and keeps the rest.
     */
    public void deleteAll() {
        try {
            StatDbHelper.db(context).delete(StatDbHelper.TABLE_ADV_CTRL, null, null);
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    public void insertMapToDB(Map<String, AdvCtrlBean> map) {
        try {
            SQLiteDatabase db = StatDbHelper.db(context);
            // One transaction covers the batch: if an exception escapes the loop,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row of this
            // call.
            db.beginTransaction();
            try {
                for (Map.Entry<String, AdvCtrlBean> entry : map.entrySet()) {
                    AdvCtrlBean bean = entry.getValue();
                    ContentValues values = new ContentValues();
                    // The map key, not a bean field, becomes the primary key. CONFLICT_REPLACE
                    // therefore overwrites a stored row whose ctrl_key matches.
                    values.put("ctrl_key", entry.getKey());
                    values.put("fun_id", bean.getFunId());
                    values.put("app_id", bean.getAppId());
                    values.put("stat_id", bean.getStatId());
                    values.put("upload_cycle", bean.getUploadCycle());
                    values.put("valid_time", bean.getValidTime());
                    values.put("behave_flag", bean.getBehaveFlag());
                    db.insertWithOnConflict(StatDbHelper.TABLE_ADV_CTRL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    /**
     * The stored entries keyed "funId,appId", or null if the table can't be read.
     */
    public Map<String, AdvCtrlBean> queryDBToMap() {
        Cursor c = null;
        try {
            c = StatDbHelper.db(context).query(StatDbHelper.TABLE_ADV_CTRL, new String[]{"ctrl_key", "fun_id",
                    "app_id", "stat_id", "upload_cycle", "valid_time", "behave_flag"}, null, null, null, null, null);
            Map<String, AdvCtrlBean> map = new Hashtable<String, AdvCtrlBean>();
            while (c.moveToNext()) {
                // The column indexes follow the projection order above, so the constructor
                // arguments must stay in that order: funId, appId, statId, uploadCycle, validTime,
                // behaveFlag.
                map.put(c.getString(0), new AdvCtrlBean(c.getInt(1), c.getString(2), c.getInt(3), c.getLong(4),
                        c.getLong(5), c.getInt(6)));
            }
            return map;
        } catch (Exception e) {
            LogUtil.printException(e);
            // Returning null rather than an empty map lets the caller tell a failed read from an
            // empty table.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
