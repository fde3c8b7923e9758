/*
 * Sets view backgrounds the same way on every API level. The drawable variant resolves the
 * resource with the theme on Lollipop and later. Both variants call setBackground from Jelly Bean
 * on and the deprecated setBackgroundDrawable before that.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose form depends on the API level.
 */
public class Versioning {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // A null view is ignored rather than throwing.
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /** Sets drawable resId as the background of view; 0 clears it. */
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(int resId, View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        Drawable drawable = null;
        // resId 0 leaves drawable null, and passing null removes the current background.
        if (resId != 0) {
            drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(resId, context.getTheme())
                    : context.getResources().getDrawable(resId);
        }
        setBackground(view, drawable);
    }
}
