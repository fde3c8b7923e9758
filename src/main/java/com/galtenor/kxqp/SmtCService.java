/*
 * Exposes an empty IScService stub for binding. On every start command it reads the bg_running
 * flag and starts SmtServService when the flag is set. The return value ties this service's own
 * restart to the same flag: it is sticky while background running is allowed, and otherwise it
 * stops this start request and asks not to be restarted.
 */
package com.galtenor.kxqp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

/**
 * Keep-alive companion of SmtServService. SmtServService binds to it and starts it from its
 * upload timer, on a lost connection and when it is destroyed without a stop request; this
 * service in turn starts SmtServService again while the background setting
 * (gameCenter_setting/bg_running, default on) allows it.
 */
public class SmtCService extends Service {
    private static final String TAG = "SmtCService";

    private final IBinder binder = new IScService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (keepServiceAlive()) {
            return START_STICKY;
        }
        // Passing startId stops the service only if no later start arrived in the meantime, so a
        // newer request is not cut short.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Starts SmtServService when running in the background is on. Returns that setting.
     */
    private boolean keepServiceAlive() {
        // MODE_MULTI_PROCESS lets this read pick up values that another process of the app wrote
        // to the same preferences.
        SharedPreferences settingPref = getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS);
        boolean bgAlive = settingPref.getBoolean("bg_running", true);
        if (bgAlive) {
            Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
            intent.setComponent(new ComponentName(this, SmtServService.class));
            try {
                startService(intent);
            } catch (Exception e) {
                Log.w(TAG, "cannot start SmtServService", e);
            }
        }
        return bgAlive;
    }
}
