/*
 * Two static helpers pick which Context to take Resources or assets from without going back
 * through the caller's own getResources().
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Gives code that overrides getResources() (ShortCutActivity) and code that reads the APK's
 * assets the context of the APK itself.
 */
public class AssetContextHelper {

    /**
     * The Resources holding this app's named resources. Taken from the application context, or
     * from the context's base context, never from the given context's own getResources() (an
     * activity overriding getResources() with this call would recurse).
     */
    public static Resources getResources(Context context) {
        Context app = context.getApplicationContext();
        // Comparing with context skips the case where the caller is the application itself, whose
        // getResources() could be the overridden one.
        if (app != null && app != context) {
            return app.getResources();
        }
        if (context instanceof ContextWrapper) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base != null) {
                return base.getResources();
            }
        }
        // Last resort: system resources hold only framework resources, so lookups of this app's
        // named resources fail there.
        return Resources.getSystem();
    }

    /** A context of this APK, whose getAssets() are the APK's own assets. */
    public static Context getApkContext(Context context) {
        try {
            return context.createPackageContext(context.getPackageName(), 0);
        } catch (Exception e) {
            // When the package context cannot be created, the application context, or the given
            // one, serves instead.
            return context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}
