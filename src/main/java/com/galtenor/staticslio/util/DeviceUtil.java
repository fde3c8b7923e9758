/*
 * Static helpers that read the current process name, the device ids and the kind of active
 * network; the process and network lookups catch their own failures, log them and answer with null
 * or NETWORK_NONE instead of throwing.
 */
package com.galtenor.staticslio.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.galtenor.kxqp.device.DeviceIds;

import java.util.List;

/**
 * Process, network and device facts for the statistics SDK.
 */
public class DeviceUtil {
    /** Network types, ordered: a larger value is a better network. */
    public static final int NETWORK_NONE = -1;
    /**
     * The values are ordered so callers can compare them, e.g. type >= NETWORK_MOBILE means any
     * connection.
     */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    /**
     * The name of the running process (the package name in the main process), or null.
     */
    public static String getProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                // Matched by this process's pid; a null list, no matching entry or an exception
                // all give null.
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info != null && info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
        return null;
    }

    public static String getImei(Context context) {
        // Delegates to DeviceIds with no failure handling of its own.
        return DeviceIds.getImei(context);
    }

    public static String getAndroidId(Context context) {
        return DeviceIds.getAndroidId(context);
    }

    /**
     * NETWORK_NONE (-1) without a connected network, NETWORK_WIFI for Wi-Fi or Ethernet,
     * NETWORK_MOBILE for any other.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager counts as no network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            int type = info.getType();
            // Ethernet is reported as NETWORK_WIFI, so callers treat both alike; every other
            // connected type, mobile included, becomes NETWORK_MOBILE.
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK_WIFI;
            }
            return NETWORK_MOBILE;
        } catch (Exception e) {
            // Any failure reads as no network rather than reaching the caller.
            LogUtil.printException(e);
            return NETWORK_NONE;
        }
    }
}
