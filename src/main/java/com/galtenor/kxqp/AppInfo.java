/*
 * Plain holder that AppConstants fills in toAppInfo, getInstallInfo and getAppInfo; path differs
 * from apkPath when the record has a savepath or its recorded path is gone.
 */
package com.galtenor.kxqp;

import android.graphics.drawable.Drawable;

/**
 * One app as the record store knows it: what to install (apkPath), where it is installed
 * (path) and its state in the records.
 */
public class AppInfo {
    public String name;
    public String packageName;
    /** Path of the installed apk. */
    public String path;
    /** Apk to install from. */
    public String apkPath;
    /** 0 = local app cloned from the device, 1 and up = a game from a channel. */
    public int cid;
    /** Record state: 0 none, 1 installed, 2 adding, 4 excluded. */
    public int status;
    public int gprc;
    public int uid;
    public boolean arm64;
    /**
     * Set only when the caller asked toAppInfo to load icons; otherwise null.
     */
    public Drawable icon;

    @Override
    public String toString() {
        return "AppInfo{" + packageName + ", uid=" + uid + ", path=" + path + ", status=" + status + "}";
    }
}
