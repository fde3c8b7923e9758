/*
 * Lazy singleton over AppConstants that turns its per-user entry lists into the lists screens
 * need, filtered by game type or install status. getInstance runs AppConstants.init again with
 * each caller's context, and every query calls listApps again, so nothing is cached here.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.util.ArrayList;

/**
 * The app lists the screens show, read from the one record store (AppConstants). Type is the
 * entry's game type (1, 2, 3, 5 = app cloned from the device); -1 means every type.
 */
public class InitialData {
    private static InitialData sInstance;
    private final AppConstants appConstants;

    private InitialData(Context context) {
        appConstants = AppConstants.getInstance();
        appConstants.init(context);
    }

    public static synchronized InitialData getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InitialData(context);
        } else {
            sInstance.appConstants.init(context);
        }
        return sInstance;
    }

    /**
     * Type -1 returns the given list itself; other types compare as strings, so type 5 keeps only
     * entries whose game type is exactly "5".
     */
    private static ArrayList<GaltenorAppInfo> filter(ArrayList<GaltenorAppInfo> apps, int type) {
        if (type == -1) {
            return apps;
        }
        ArrayList<GaltenorAppInfo> out = new ArrayList<GaltenorAppInfo>();
        for (GaltenorAppInfo app : apps) {
            if (String.valueOf(type).equals(app.getGameType())) {
                out.add(app);
            }
        }
        return out;
    }

    /** Entries of this type in every user. */
    public ArrayList<GaltenorAppInfo> getAppsByType(int type) {
        return filter(appConstants.listApps(-1), type);
    }

    /** Entries of this type in user uid. */
    public ArrayList<GaltenorAppInfo> getAppsByTypeAndUid(int type, int uid) {
        return filter(appConstants.listApps(uid), type);
    }

    /** Entries of the main user (0) that are installed. */
    public ArrayList<GaltenorAppInfo> getInstalledApps() {
        ArrayList<GaltenorAppInfo> out = new ArrayList<GaltenorAppInfo>();
        for (GaltenorAppInfo app : appConstants.listApps(0)) {
            // Status is checked on user 0's list alone, so installed entries of other users never
            // appear here.
            if (app.getDownloadStatus() == AppConstants.STATUS_INSTALLED) {
                out.add(app);
            }
        }
        return out;
    }
}
