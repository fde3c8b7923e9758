/*
 * Opens the store page for a package: a market: URI when an installed app can handle it, otherwise
 * the same page over https.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Gets a package the user still needs (the 32-bit main app for the .b64 companion) from the app
 * store: opens its store page in the store app, or in the browser when no store app is there.
 */
public class DownloadHelper {

    public static void downloadPackage(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // NEW_TASK lets this start from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("DownloadHelper", "no store page for " + pkg, e);
        }
    }
}
