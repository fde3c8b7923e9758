/*
 * Stores each advert/statistic event bean as a row in a table built by reflection from the bean's
 * own annotated fields. db() creates the table once per process before any access. insert fills
 * the fixed metadata columns and writes the new row id back into the bean; the update and delete
 * methods then address that row by id plus its current state. Because of the state condition in
 * each WHERE clause, every transition succeeds only if the row has not already moved on, and
 * otherwise changes nothing. Errors are logged and become -1, false, 0 or an empty list.
 */
package com.galtenor.staticslio.daoimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.store.StatDbHelper;
import com.galtenor.staticslio.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table per advert/statistic bean class (named after the class): the bean's {@code @Column}
 * fields, its {@code @ID} field as row id, and the fixed columns fun_id, app_id, state, pkg,
 * version, xcode. Each recorded event is one row; its state moves 0 (normal) -> 1 (posting)
 * -> deleted on success, or 2 (post failed) -> back to posting on a later pass.
 */
public class AdvDataImpl {
    /**
     * Records which database-path/table pairs have already had CREATE TABLE run in this process,
     * so the DDL runs once per table. All instances share it, and access is synchronized on the
     * set itself.
     */
    private static final Set<String> sCreated = new HashSet<String>();
    private final Context context;

    public AdvDataImpl(Context context) {
        this.context = context;
    }

    /**
     * The table name is the bean's simple class name, e.g. StreamBean is stored in table
     * StreamBean.
     */
    private static String table(Class<?> c) {
        return c.getSimpleName();
    }

    /**
     * Only fields declared on the class itself are seen, not inherited ones, so BaseBean data
     * reaches the table through the fixed columns instead. setAccessible lets callers read and
     * write private fields.
     */
    private static List<Field> columns(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : c.getDeclaredFields()) {
            if (f.getAnnotation(Column.class) != null) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Field idField(Class<?> c) {
        for (Field f : columns(c)) {
            if (f.getAnnotation(ID.class) != null) {
                return f;
            }
        }
        throw new IllegalArgumentException(c + " has no @ID column");
    }

    /**
     * Maps Java field types to SQLite types: String to TEXT, float and double to REAL, and
     * everything else (int, long, boolean) to INTEGER.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private SQLiteDatabase db(Class<?> c) {
        SQLiteDatabase db = StatDbHelper.db(context);
        // The key includes the database path as well as the table name, e.g. <path>/StreamBean, so
        // a table made in one database file is not assumed to exist in another.
        String key = db.getPath() + "/" + table(c);
        synchronized (sCreated) {
            if (!sCreated.contains(key)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(c) + " (");
                for (Field f : columns(c)) {
                    sql.append(f.getAnnotation(Column.class).value()).append(' ');
                    // The @ID column becomes the autoincrement primary key, whose value insert
                    // returns. For StreamBean this appends '_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    // streamId TEXT, showCnt INTEGER, clickCnt INTEGER, ', in the field order
                    // reflection reports.
                    sql.append(f.getAnnotation(ID.class) != null ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                            : sqlType(f.getType())).append(", ");
                }
                // These fixed columns hold the BaseBean metadata shared by every bean table. The
                // closing ')' ends the statement because each field has already appended its own
                // ', '.
                sql.append("fun_id INTEGER, app_id TEXT, state INTEGER, pkg TEXT, version TEXT, xcode INTEGER)");
                db.execSQL(sql.toString());
                // The key is recorded only after execSQL succeeds, so a failed CREATE is tried
                // again on the next call.
                sCreated.add(key);
            }
        }
        return db;
    }

    private static String rowId(BaseBean bean) throws IllegalAccessException {
        // Reads the @ID field, which insert set from the SQLite row id. A bean that was never
        // inserted still holds the long default 0.
        return String.valueOf(idField(bean.getClass()).get(bean));
    }

    /**
     * Stores the bean as a new row in state 0 and sets its row id; returns the row id or -1.
     */
    public long insert(BaseBean bean) {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field f : columns(bean.getClass())) {
                if (f.getAnnotation(ID.class) != null) {
                    idField = f;
                    // The id column is left out of the values so SQLite assigns it; the field is
                    // kept so the new id can be written back.
                    continue;
                }
                Object v = f.get(bean);
                String name = f.getAnnotation(Column.class).value();
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    // Booleans are stored as 1/0 to match the INTEGER column; setValue turns them
                    // back into booleans when reading.
                    values.put(name, (Boolean) v ? 1 : 0);
                } else {
                    // Every other value is stored as its string form. INTEGER and REAL column
                    // affinity converts numeric text, so an int 5 sent as '5' is stored as 5.
                    values.put(name, String.valueOf(v));
                }
            }
            values.put("fun_id", bean.getmFunId());
            values.put("app_id", bean.getAppId());
            // Every new row starts in state 0.
            values.put("state", BaseBean.STATE_NORMAL);
            values.put("pkg", bean.getPackageName());
            values.put("version", bean.getVersionName());
            values.put("xcode", bean.getXcode());
            // db(...) creates the table on first use before the insert runs. SQLiteDatabase.insert
            // returns -1 on failure instead of throwing, and that -1 is what reaches the caller.
            long id = db(bean.getClass()).insert(table(bean.getClass()), null, values);
            if (id >= 0 && idField != null) {
                // Writing the id back lets the same bean later find its row through mergeDataToDB,
                // updataDBState and deleteDataState.
                setValue(idField, bean, id);
            }
            return id;
        } catch (Exception e) {
            LogUtil.printException(e);
            return -1;
        }
    }

    /**
     * All rows of the prototype's table as beans of its class, with their states.
     */
    public List<BaseBean> findAll(BaseBean prototype) {
        List<BaseBean> list = new ArrayList<BaseBean>();
        Class<? extends BaseBean> c = prototype.getClass();
        Cursor cursor = null;
        try {
            // A null projection reads every column, and each column is then found by name, so
            // reading does not depend on the column order chosen at creation.
            cursor = db(c).query(table(c), null, null, null, null, null, null);
            List<Field> fields = columns(c);
            while (cursor.moveToNext()) {
                // Requires a public no-argument constructor. The bean constructors set mFunId, and
                // setmFunId below overwrites it with the stored value.
                BaseBean bean = c.newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getAnnotation(Column.class).value());
                    if (i >= 0 && !cursor.isNull(i)) {
                        // Non-String columns are read as long and narrowed by setValue. A null
                        // cell leaves the field at its default.
                        setValue(f, bean, f.getType() == String.class ? cursor.getString(i) : cursor.getLong(i));
                    }
                }
                bean.setmFunId(cursor.getInt(cursor.getColumnIndex("fun_id")));
                bean.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
                // Restoring the stored state lets the caller tell fresh rows (0) from rows being
                // posted (1) or failed ones (2).
                bean.setmState(cursor.getInt(cursor.getColumnIndex("state")));
                bean.setPackageName(cursor.getString(cursor.getColumnIndex("pkg")));
                bean.setVersionName(cursor.getString(cursor.getColumnIndex("version")));
                bean.setXcode(cursor.getInt(cursor.getColumnIndex("xcode")));
                list.add(bean);
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Moves the bean's row from fromState to toState; true if it was in fromState.
     */
    public boolean mergeDataToDB(BaseBean bean, int fromState, int toState) {
        try {
            ContentValues values = new ContentValues();
            values.put("state", toState);
            // This works as a compare-and-set on state: the row changes only if it is still in
            // fromState. If two passes both try 0 -> 1 on the same row, only one gets true.
            return db(bean.getClass()).update(table(bean.getClass()), values, idColumn(bean) + "=? AND state=?",
                    new String[]{rowId(bean), String.valueOf(fromState)}) > 0;
        } catch (Exception e) {
            LogUtil.printException(e);
            return false;
        }
    }

    /**
     * Sets the bean's row, if in oldState, to the bean's state; returns the rows changed.
     */
    public int updataDBState(BaseBean bean, int oldState) {
        try {
            ContentValues values = new ContentValues();
            // Unlike mergeDataToDB, the target state comes from the bean itself, e.g. after
            // Reporter.report has set it to STATE_SUCCESS (3).
            values.put("state", bean.getmState());
            return db(bean.getClass()).update(table(bean.getClass()), values, idColumn(bean) + "=? AND state=?",
                    new String[]{rowId(bean), String.valueOf(oldState)});
        } catch (Exception e) {
            LogUtil.printException(e);
            return 0;
        }
    }

    /**
     * Deletes the bean's row if it is in state; returns the rows deleted.
     */
    public int deleteDataState(BaseBean bean, int state) {
        try {
            // A row is deleted only in the expected state, so a row that has since moved on is
            // kept; deleteDataState(bean, 1) leaves a row that has gone to 2.
            return db(bean.getClass()).delete(table(bean.getClass()), idColumn(bean) + "=? AND state=?",
                    new String[]{rowId(bean), String.valueOf(state)});
        } catch (Exception e) {
            LogUtil.printException(e);
            return 0;
        }
    }

    private static String idColumn(BaseBean bean) {
        // Returns the column name of the @ID field, e.g. '_id'. The WHERE clauses pair it with
        // rowId.
        return idField(bean.getClass()).getAnnotation(Column.class).value();
    }

    /**
     * Writes a cursor value or an insert row id into a String, int, long or boolean field; fields
     * of any other type are left untouched.
     */
    private static void setValue(Field f, Object bean, Object v) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == String.class) {
            f.set(bean, String.valueOf(v));
        } else if (t == int.class) {
            f.setInt(bean, ((Number) v).intValue());
        } else if (t == long.class) {
            f.setLong(bean, ((Number) v).longValue());
        } else if (t == boolean.class) {
            // Any non-zero number counts as true, matching the 1/0 that insert writes.
            f.setBoolean(bean, ((Number) v).longValue() != 0);
        }
    }
}
