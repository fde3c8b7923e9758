/*
 * Reads two integer group values from the "folder" preferences, each defaulting to -1 when unset.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's test groups: the user type and the banner style, as recorded in the "folder"
 * preferences (next to "defSet"). -1 means not assigned yet. SmtServService turns them into the
 * letter A, B or C of the basic-info statistics; the grid treats every style other than 0 as 1.
 */
public class SwipeGestureHelper {

    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_BANNER_STYLE = "banner_style";

    private static SharedPreferences prefs(Context context) {
        // Multi-process mode makes each read pick up values written by another process.
        return context.getSharedPreferences("folder", Context.MODE_MULTI_PROCESS);
    }

    /** -1 unknown, otherwise 0, 1 or 2. */
    public static int getUserType(Context context) {
        // Returns whatever integer is stored; nothing limits it to 0, 1 or 2.
        return prefs(context).getInt(KEY_USER_TYPE, -1);
    }

    /** -1 unknown, otherwise 0, 1 or 2. */
    public static int getBannerStyle(Context context) {
        return prefs(context).getInt(KEY_BANNER_STYLE, -1);
    }
}
