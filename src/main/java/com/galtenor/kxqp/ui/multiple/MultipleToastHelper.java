/*
 * Keeps one static toast together with its text id, application context and the time it stops
 * showing. A repeat of the same text within that time is dropped. Any other request cancels the
 * current toast before showing the new one.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Shows short hints as toasts without stacking them: the same text asked for again while its
 * toast is still on screen is not queued a second time, and another text replaces the one shown.
 */
public class MultipleToastHelper {
    public static final int DURATION_SHORT = Toast.LENGTH_SHORT;

    private static Toast sToast;
    private static Context sAppContext;
    private static int sLastResId;
    private static long sShownUntil;

    public static void show(Context context, int resId, int duration) {
        long now = SystemClock.uptimeMillis();
        Context appContext = context.getApplicationContext();
        if (sToast != null && appContext == sAppContext && resId == sLastResId && now < sShownUntil) {
            return;
        }
        if (sToast != null) {
            sToast.cancel();
        }
        sAppContext = appContext;
        sToast = Toast.makeText(appContext, resId, duration);
        sToast.show();
        sLastResId = resId;
        // The display time is estimated as 3500 ms for LENGTH_LONG and 2000 ms otherwise. For
        // example, a short toast shown at 10000 ms blocks repeats until 12000.
        sShownUntil = now + (duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }
}
