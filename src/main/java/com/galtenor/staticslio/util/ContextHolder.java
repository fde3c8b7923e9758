/*
 * Stores one process-wide context, preferring the application context so that no Activity is kept
 * alive by the static field.
 */
package com.galtenor.staticslio.util;

import android.content.Context;

/**
 * Keeps the application context for parts that are not handed one.
 */
public class ContextHolder {
    private static Context sContext;

    public static void init(Context context) {
        // A null argument keeps the earlier value; before any init getContext returns null.
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
    }

    public static Context getContext() {
        return sContext;
    }
}
