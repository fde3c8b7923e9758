/*
 * Stand-in for the platform's update service (part of the platform jars, which this build does
 * not ship). Notification2Receiver starts it with "checkPeriod" when the network comes up; the
 * real service checks for platform jar updates. This one has no update source: it records the
 * time of the check in the "platform" preferences ("check_time", which the receiver reads to
 * check at most once a day off Wi-Fi) and stops.
 */
package com.android.ggapsvc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class LBService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("checkPeriod", false)) {
            getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putLong("check_time", System.currentTimeMillis()).commit();
            Log.d("LBService", "update check recorded, no update source in this build");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
