/*
 * Asks the device package manager whether a package exists. As a side effect, check records the
 * state of the package's 64-bit companion in the "platform" preferences.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galtenor.kxqp.GameUtil;

/**
 * Whether packages are installed on the device (not inside the platform).
 */
public class PackageChecker {
    private static final String TAG = "PackageChecker";

    public static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null || pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            // A missing package throws NameNotFoundException, which reads as not installed.
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks pkg and its companions (pkg.b64 for 64-bit apps, or the main package for a .b64
     * companion). The companion's state is kept in prefs "platform"/"b64_installed" and its
     * version in "b64_version"; returns whether pkg itself is installed.
     */
    public static boolean check(Context context, String pkg) {
        if (context == null || pkg == null) {
            return false;
        }
        boolean installed = isPackageInstalled(context, pkg);
        // Strips or adds the suffix: "com.a.b64" pairs with "com.a", and "com.a" pairs with
        // "com.a.b64".
        String companion = pkg.endsWith(".b64") ? pkg.substring(0, pkg.length() - 4) : pkg + ".b64";
        int version = GameUtil.getVersionCode(context, companion);
        // A negative version stores false, and apply writes to disk in the background.
        context.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("b64_installed", version >= 0)
                .putInt("b64_version", version)
                .apply();
        Log.d(TAG, "check " + pkg + " installed=" + installed + ", " + companion + " version=" + version);
        // The result is about pkg only; the companion's state goes only into the preferences.
        return installed;
    }
}
