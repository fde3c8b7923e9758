/*
 * Converts dp to pixels with the display density and reports the screen size in pixels.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size and dp conversion.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: 15 dp at density 1.5 is 22.5, giving 23
        // px.
        return (int) (dp * density + 0.5f);
    }

    /** "width,height" of the screen in px. */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            // Without a window manager, the resources' display metrics give the size instead.
            dm = context.getResources().getDisplayMetrics();
        }
        return dm.widthPixels + "," + dm.heightPixels;
    }
}
