/*
 * Holds a share text set from outside and builds the default message when none is given.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.text.TextUtils;

/**
 * The text the share screen hands to a network's app.
 */
public class TextShare {
    /** Set before the share screen opens; when empty, the "share_text" string is shared. */
    public static String textshare;

    /** text, or the "share_text" string with the app's name and package when text is empty. */
    public static String textOf(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        int id = context.getResources().getIdentifier("share_text", "string", context.getPackageName());
        // A missing "share_text" resource gives an empty string; otherwise the app's label and
        // package name are its format arguments, in that order.
        return id == 0 ? "" : context.getString(id, context.getApplicationInfo().loadLabel(context.getPackageManager()),
                context.getPackageName());
    }
}
