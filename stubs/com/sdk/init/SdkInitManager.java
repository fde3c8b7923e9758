/*
 * Stand-in for a third-party SDK's initialiser (its library does not ship in this build).
 * KXQPApplication calls it in the main, ":olle" and ":lbcore" processes; it only records that it
 * was initialised in this process.
 */
package com.sdk.init;

import android.content.Context;
import android.util.Log;

public class SdkInitManager {
    private static SdkInitManager sInstance;
    private Context context;

    public static synchronized SdkInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new SdkInitManager();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Log.d("SdkInitManager", "initialised for " + this.context.getPackageName());
        }
    }

    public synchronized boolean isInitialised() {
        return context != null;
    }
}
