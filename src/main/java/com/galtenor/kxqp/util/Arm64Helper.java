/*
 * Finds the 64-bit plugin package derived from this app's package and reads its version to tell
 * whether it is installed and new enough. It inspects another app's apk to see whether that app
 * needs the plugin, and prompts the user to fetch it. The static checks share no state;
 * showPluginDialog is the one instance method behind the singleton.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.swipe.DownloadHelper;
import com.galtenor.kxqp.swipe.util.StringResolver;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 64-bit apps run through the companion package "<package>.b64" (the 64-bit plugin).
 */
public class Arm64Helper {
    private static final String TAG = "Arm64Helper";
    /** Lowest plugin version code that can add and start apps. */
    public static final int B64_MIN_VERSION = 319;

    private static Arm64Helper sInstance;

    public static synchronized Arm64Helper getInstance() {
        if (sInstance == null) {
            sInstance = new Arm64Helper();
        }
        return sInstance;
    }

    /** Package name of the 64-bit plugin for this app. */
    public static String getB64Package(Context context) {
        String pkg = context.getPackageName();
        // "com.a" gives "com.a.b64"; inside the plugin itself, whose package already ends in
        // ".b64", the name is returned unchanged.
        return pkg.endsWith(".b64") ? pkg : pkg + ".b64";
    }

    private static int getB64Version(Context context) {
        // A negative version from GameUtil.getVersionCode counts as not installed in
        // isB64Installed.
        return GameUtil.getVersionCode(context, getB64Package(context));
    }

    public static boolean isB64Installed(Context context) {
        return getB64Version(context) >= 0;
    }

    public static boolean isB64VersionOk(Context context) {
        // A plugin that is installed but older than 319 fails this check while isB64Installed
        // passes.
        return getB64Version(context) >= B64_MIN_VERSION;
    }

    /**
     * True when the device app pkg ships native code for 64-bit ABIs only (lib/arm64-v8a or
     * lib/x86_64 in its apk and no 32-bit lib folder). Apps without native code run either way.
     */
    public static boolean isArm64App(Context context, String pkg) {
        if (context == null || pkg == null) {
            return false;
        }
        String apk;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
            // sourceDir is the path of the app's base apk, which is read as a zip below.
            apk = ai.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (apk == null) {
            return false;
        }
        boolean has64 = false;
        boolean has32 = false;
        ZipFile zip = null;
        try {
            zip = new ZipFile(apk);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Any 32-bit folder makes the app runnable in 32-bit mode: "lib/x86/", or
                // "lib/armeabi/" and "lib/armeabi-v7a/" through their shared prefix.
                if (name.startsWith("lib/arm64-v8a/") || name.startsWith("lib/x86_64/")) {
                    has64 = true;
                } else if (name.startsWith("lib/armeabi") || name.startsWith("lib/x86/")) {
                    has32 = true;
                }
            }
        } catch (Exception e) {
            // A read error keeps the flags found so far; if none were found, the app counts as not
            // 64-bit only.
            Log.d(TAG, "isArm64App cannot read " + apk + ": " + e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Only 64-bit folders gives true; both kinds, or no native code, gives false.
        return has64 && !has32;
    }

    /** Asks the user to get the 64-bit plugin; "download" opens its store page. */
    public void showPluginDialog(final Context context) {
        // Without a live Activity no dialog can be shown, so the store page opens directly.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            DownloadHelper.downloadPackage(context, getB64Package(context));
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(StringResolver.getString(context, "core_b64_needed"))
                .setPositiveButton(StringResolver.getString(context, "b64_download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadHelper.downloadPackage(context, getB64Package(context));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
