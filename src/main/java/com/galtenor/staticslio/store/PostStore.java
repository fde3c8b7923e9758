/*
 * Reads and writes the posts and ctrl tables of the shared statistics database through
 * StatDbHelper. Records are written whole, replaced by post_key and always read back in one
 * ordering. The optional funId filters are first reduced to valid integers and bound as '?'
 * arguments. Control entries are replaced as a batch in one transaction and read into a map. Every
 * operation logs and swallows its exceptions, so reads return empty collections instead of
 * failing.
 */
package com.galtenor.staticslio.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtenor.staticslio.StaticDataContentProvider;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Persistent store of the regular records (PostBean) and the control entries (CtrlBean).
 * A record stays here until it has been posted; every read returns fresh records before old ones.
 */
public class PostStore {
    /** Rows handed to one pass of the post loop. */
    private static final int BATCH = 50;
    /**
     * Sorts by the old flag and then by time, both ascending: rows with old = 0 come before rows
     * with old = 1, and within each group earlier times come first.
     */
    private static final String ORDER = "old, time";
    private final Context context;

    public PostStore(Context context) {
        this.context = context;
    }

    /**
     * Public so that other code can build the same row. mIsOld is stored as 1/0, and query reads
     * it back as != 0.
     */
    public static ContentValues toValues(PostBean bean) {
        ContentValues values = new ContentValues();
        values.put("post_key", bean.mKey);
        values.put("fun_id", bean.getmFunId());
        values.put("data", bean.mData);
        values.put("network", bean.mNetwork);
        values.put("old", bean.mIsOld ? 1 : 0);
        values.put("time", bean.mTime);
        return values;
    }

    public void save(PostBean bean) {
        // A record without a key has nothing to store under as primary key, so it is dropped
        // without notice.
        if (bean == null || bean.mKey == null) {
            return;
        }
        try {
            // CONFLICT_REPLACE makes this an upsert: saving a bean whose mKey already exists
            // overwrites that row, e.g. after mIsOld is set.
            StatDbHelper.db(context).insertWithOnConflict(StatDbHelper.TABLE_POSTS, null, toValues(bean),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    public void delete(PostBean bean) {
        if (bean == null || bean.mKey == null) {
            return;
        }
        try {
            // Rows are matched by post_key only, so the stored record with this key is removed
            // whatever its other fields hold.
            StatDbHelper.db(context).delete(StatDbHelper.TABLE_POSTS, "post_key=?", new String[]{bean.mKey});
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    /**
     * Records of the given funIds ("460,483").
     */
    public LinkedList<PostBean> queryByFunIds(String funIds) {
        // A null argument yields no ids and so an empty result, not every record. '460, 483,x'
        // becomes ['460','483'], and 'x' is logged and dropped.
        List<String> ids = parseIds(funIds == null ? null : funIds.split(","));
        if (ids.isEmpty()) {
            return new LinkedList<PostBean>();
        }
        // Two ids give 'fun_id IN (?,?)'. Unlike the batch queries, this one has no limit.
        return query("fun_id IN (" + marks(ids.size()) + ")", ids.toArray(new String[0]), null);
    }

    /**
     * One batch of records whose funId is not in funIds; never null.
     */
    public LinkedList<PostBean> queryExcluding(HashSet<String> funIds) {
        List<String> ids = parseIds(funIds == null ? null : funIds.toArray(new String[0]));
        if (ids.isEmpty()) {
            // With nothing to exclude, this returns the same batch as queryPosts.
            return query(null, null, String.valueOf(BATCH));
        }
        // For example, {'460','483'} gives 'fun_id NOT IN (?,?)', limited to BATCH rows in ORDER.
        return query("fun_id NOT IN (" + marks(ids.size()) + ")", ids.toArray(new String[0]), String.valueOf(BATCH));
    }

    public LinkedList<PostBean> queryPosts() {
        return query(null, null, String.valueOf(BATCH));
    }

    public LinkedList<PostBean> queryAllPosts() {
        // With no limit, every stored record is loaded into memory at once.
        return query(null, null, null);
    }

    public PostBean getPostBean(String key) {
        if (key == null) {
            return null;
        }
        LinkedList<PostBean> list = query("post_key=?", new String[]{key}, null);
        // post_key is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Closes the database; the next use opens it again.
     */
    public void flush() {
        try {
            StatDbHelper.get(context).close();
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    public void clearCtrl() {
        try {
            StatDbHelper.db(context).delete(StatDbHelper.TABLE_CTRL, null, null);
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    public void saveCtrlMap(Map<String, CtrlBean> map) {
        try {
            SQLiteDatabase db = StatDbHelper.db(context);
            // One transaction: either every entry is written or, if an exception escapes, none is.
            db.beginTransaction();
            try {
                for (CtrlBean bean : map.values()) {
                    ContentValues values = new ContentValues();
                    // The map keys are ignored. fun_id, the table's primary key, decides which
                    // stored row is replaced.
                    values.put("fun_id", bean.getFunID());
                    values.put("interval_time", bean.getIntervalTime());
                    db.insertWithOnConflict(StatDbHelper.TABLE_CTRL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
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
     * The stored control entries keyed by funID; never null.
     */
    public Map<String, CtrlBean> queryCtrlMap() {
        Map<String, CtrlBean> map = new Hashtable<String, CtrlBean>();
        Cursor c = null;
        try {
            c = StatDbHelper.db(context).query(StatDbHelper.TABLE_CTRL, new String[]{"fun_id", "interval_time"},
                    null, null, null, null, null);
            while (c.moveToNext()) {
                // The map key is the funID as text, the same key CtrlTask gives each entry.
                map.put(String.valueOf(c.getInt(0)), new CtrlBean(c.getInt(0), c.getLong(1)));
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    /**
     * Tells observers of the provider (other processes) that the control data changed.
     */
    public void notifyChanged() {
        if (StaticDataContentProvider.CONTENT_URI != null) {
            // Observers registered on the ctrl table URI get onChange; nothing is sent while the
            // provider has no content URI.
            context.getContentResolver().notifyChange(
                    StaticDataContentProvider.tableUri(StatDbHelper.TABLE_CTRL), null);
        }
    }

    private LinkedList<PostBean> query(String selection, String[] args, String limit) {
        LinkedList<PostBean> list = new LinkedList<PostBean>();
        Cursor c = null;
        try {
            // Every read goes through here, so all of them share ORDER. limit is passed as a
            // string, as SQLiteDatabase.query takes it, and null means no limit.
            c = StatDbHelper.db(context).query(StatDbHelper.TABLE_POSTS,
                    new String[]{"post_key", "fun_id", "data", "network", "old", "time"},
                    selection, args, null, null, ORDER, limit);
            while (c.moveToNext()) {
                PostBean bean = new PostBean();
                bean.mKey = c.getString(0);
                bean.setmFunId(c.getInt(1));
                bean.mData = c.getString(2);
                bean.mNetwork = c.getInt(3);
                // The column indexes follow the projection above. A failure partway through
                // returns the rows read so far.
                bean.mIsOld = c.getInt(4) != 0;
                bean.mTime = c.getLong(5);
                list.add(bean);
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Normalizes each id through Integer.parseInt, so ' 0460 ' becomes '460'. Unparsable ids,
     * including null entries that fail at trim, are logged and skipped.
     */
    private static List<String> parseIds(String[] ids) {
        List<String> list = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids) {
                try {
                    list.add(String.valueOf(Integer.parseInt(id.trim())));
                } catch (Exception e) {
                    LogUtil.log("bad funId " + id);
                }
            }
        }
        return list;
    }

    /**
     * Builds n comma-separated placeholders, e.g. 3 gives '?,?,?'. Callers never pass 0 because
     * they return early on an empty list.
     */
    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
