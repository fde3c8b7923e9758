/*
 * Answers whether a grid entry matches an entry in the stored lock list, either by package alone
 * or by package and virtual user.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

/**
 * Tells whether the user has locked an app, so that starting it first asks for the password
 * (the "show_lock_app" screen). The locked apps are the preference "lock_app_package" in the
 * "lock_app" file: entries separated by ';' or ',', each a package (locked for every user) or
 * "package:uid" (locked for that virtual user only). MainFragment empties it when the
 * privilege is gone.
 */
public class LockAppChecker {
    private static LockAppChecker sInstance;

    public static synchronized LockAppChecker getInstance() {
        if (sInstance == null) {
            sInstance = new LockAppChecker();
        }
        return sInstance;
    }

    public boolean isLocked(Context context, GaltenorAppInfo info) {
        // Multi-process mode lets this read see a value written by another process; devices below
        // Honeycomb do not have that mode.
        SharedPreferences sp = context.getSharedPreferences("lock_app",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String locked = sp.getString("lock_app_package", "");
        String pkg = info.getAppPackageName();
        // Entries are trimmed, so "com.a; com.b:10" locks com.a for every user and com.b only for
        // uid 10.
        for (String entry : locked.split("[;,]")) {
            entry = entry.trim();
            if (entry.equals(pkg) || entry.equals(pkg + ":" + info.getUid())) {
                return true;
            }
        }
        return false;
    }
}
