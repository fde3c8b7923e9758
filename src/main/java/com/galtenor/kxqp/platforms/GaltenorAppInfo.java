/*
 * Mutable holder for one grid tile. The identity and launch data are fixed at construction, while
 * per-user state (uid, download status and progress, the arm64 and list flags) is set afterwards.
 * The copy constructor duplicates both groups, so a copy can be changed without touching the
 * source object, apart from the shared icon Bitmap.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One tile of the app grid: an app added for a virtual user.
 */
public class GaltenorAppInfo {
    /** 0 = local app cloned from the device, 1 and up = a game from a channel. */
    public int cid;
    /** -1 = always kept by the grid. */
    public int appType;
    /** Badge counter, 0 or less = no badge. */
    public int count;

    private String packageName;
    private String appName;
    private Bitmap appIcon;
    private String iconPath;
    private String path;
    private String flag;
    private String gameType;
    private String gameId;
    private long playTime;
    private int uid;
    private int status;
    private int progress;
    private boolean arm64;
    private boolean preToList;

    /**
     * @param iconPath an icon file, a drawable id as text, or "" / the host package for none
     * @param path     the apk path
     * @param flag     decimal bit flags (0x800 = offer a desktop shortcut)
     * @param gameType "1", "2", "3" or "5" (an app cloned from the device)
     * @param gameId   decimal id
     */
    public GaltenorAppInfo(Context context, String packageName, String appName, Bitmap appIcon, String iconPath,
                           String path, String flag, String gameType, String gameId, long playTime) {
        // Fields not passed here start at their defaults: 0 for uid, status, progress, cid,
        // appType and count, and false for arm64 and preToList.
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.iconPath = iconPath;
        this.path = path;
        this.flag = flag;
        this.gameType = gameType;
        this.gameId = gameId;
        this.playTime = playTime;
    }

    public GaltenorAppInfo(GaltenorAppInfo other) {
        // The icon Bitmap object is shared with other, so drawing into it changes both tiles'
        // icons; setIcon on one copy replaces only that copy's reference.
        this(null, other.packageName, other.appName, other.appIcon, other.iconPath, other.path, other.flag,
                other.gameType, other.gameId, other.playTime);
        // The public fields and the setter-backed state are not constructor parameters, so each is
        // copied here. A new field must also be added here, or copies lose it.
        this.cid = other.cid;
        this.appType = other.appType;
        this.count = other.count;
        this.uid = other.uid;
        this.status = other.status;
        this.progress = other.progress;
        this.arm64 = other.arm64;
        this.preToList = other.preToList;
    }

    public String getAppPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }

    public void setIcon(Bitmap icon) {
        this.appIcon = icon;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFlag() {
        return flag;
    }

    public String getGameType() {
        return gameType;
    }

    public String getGameId() {
        return gameId;
    }

    public long getPlayTime() {
        return playTime;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /** 0 not downloaded, 1 ready, 2 downloading/adding, 3 other, 4 finished, 6 other. */
    public int getDownloadStatus() {
        return status;
    }

    /**
     * Setters are named setApp... and getters getDownload..., but both pairs use the same fields.
     */
    public void setAppStatus(int status) {
        this.status = status;
    }

    public int getDownloadProgress() {
        return progress;
    }

    public void setAppProgress(int progress) {
        this.progress = progress;
    }

    public boolean isArm64() {
        return arm64;
    }

    public void setArm64(boolean arm64) {
        this.arm64 = arm64;
    }

    public boolean isPreToList() {
        return preToList;
    }

    public void setPreToList(boolean preToList) {
        this.preToList = preToList;
    }

    @Override
    public String toString() {
        // Shows only the package, uid, arm64 and path, so two tiles of the same app for different
        // users differ only in the uid part.
        return "GaltenorAppInfo{" + packageName + ", uid=" + uid + ", arm64=" + arm64 + ", path=" + path + "}";
    }
}
