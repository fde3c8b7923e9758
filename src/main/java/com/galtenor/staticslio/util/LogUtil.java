/*
 * Debug logging that stays silent until setEnabled(true), warning logs for caught exceptions, the
 * stored first-run time, and a test of the upload-strategy bit in event ids.
 */
package com.galtenor.staticslio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galtenor.staticslio.StatisticsManager;

/**
 * Logging (off unless enabled) and the SDK's first-run time.
 */
public class LogUtil {
    private static final String TAG = "staticslio";
    public static final int MODE_UPLOAD_IMMEDIATE = 0x40000000;
    /**
     * Shared by log, debug and logTag; one setEnabled call switches all three.
     */
    private static boolean sEnabled = false;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void log(String msg) {
        if (sEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logTag(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void printException(Exception e) {
        // Written whatever sEnabled is, so caught failures always reach the log as warnings with
        // their stack trace.
        Log.w(TAG, "statistics error", e);
    }

    /**
     * Writes the current time as first_run_time into prefs unless one is stored already.
     */
    public static void initFirstRunTime(Context context, SharedPreferences prefs) {
        // A stored value of 0 counts as unset, so the time is written once and later calls keep
        // it.
        if (prefs != null && prefs.getLong(StatisticsManager.USER_FIRST_RUN_TIME, 0) == 0) {
            // commit writes synchronously, so the value is on disk before this returns.
            prefs.edit().putLong(StatisticsManager.USER_FIRST_RUN_TIME, System.currentTimeMillis()).commit();
        }
    }

    /**
     * The first_run_time stored by initFirstRunTime in ctrl_sp_&lt;package&gt;, 0 if unknown.
     */
    public static long getFirstRunTime(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(StatisticsManager.CTRL_SP_NAME + context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(StatisticsManager.USER_FIRST_RUN_TIME, 0);
    }

    /**
     * The upload strategy bit of an event id: 0x40000000 (upload immediately) or 0.
     */
    public static int getStrategy(int id) {
        // Masks all other bits: getStrategy(0x40000005) gives 0x40000000, and getStrategy(5) gives
        // 0.
        return id & MODE_UPLOAD_IMMEDIATE;
    }
}
