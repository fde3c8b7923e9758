/*
 * Stand-in for the virtual-app platform's SDK facade (the engine the app loads from its platform
 * jars, which this build does not ship). It runs no virtual users: it keeps a record of what was
 * installed, for which user and from which apk path (a JSON file in the app's files, read on
 * every call so any instance or process sees it), answers the queries from that record and the
 * PackageManager, and "starts" an app by launching its package's launch intent.
 */
package com.galtenor.kxqp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlatSdk {
    private static final String TAG = "PlatSdk";
    private static PlatSdk sInstance;
    private static Context sContext;

    public static synchronized PlatSdk getInstance() {
        if (sInstance == null) {
            sInstance = new PlatSdk();
        }
        return sInstance;
    }

    /** Binds the stand-in to the application (done by AppInitManager.attach and by every call). */
    public void attach(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ------------------------------------------------------------ the record

    private static File recordFile(Context context) {
        return new File(new File(context.getFilesDir(), "lbplatform"), "installed.json");
    }

    static synchronized JSONObject load(Context context) {
        File file = recordFile(context);
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            in.close();
            return new JSONObject(new String(data, 0, off, "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "unreadable platform record: " + e);
            return new JSONObject();
        }
    }

    static synchronized void save(Context context, JSONObject root) {
        File file = recordFile(context);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            out.write(root.toString().getBytes("UTF-8"));
            out.close();
            tmp.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "cannot write platform record: " + e);
        }
    }

    private static JSONObject users(JSONObject root) throws JSONException {
        JSONObject users = root.optJSONObject("users");
        if (users == null) {
            users = new JSONObject();
            root.put("users", users);
        }
        return users;
    }

    /** The entry of pkg in user uid, null when not installed there. */
    static JSONObject entry(Context context, String pkg, int uid) {
        JSONObject user = load(context).optJSONObject("users");
        user = user != null ? user.optJSONObject(String.valueOf(uid)) : null;
        return user != null && pkg != null ? user.optJSONObject(pkg) : null;
    }

    /** Users that have apps installed, ascending. */
    static int[] userIds(Context context) {
        JSONObject users = load(context).optJSONObject("users");
        List<Integer> ids = new ArrayList<Integer>();
        if (users != null) {
            Iterator<String> it = users.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject u = users.optJSONObject(k);
                if (u != null && u.length() > 0) {
                    ids.add(Integer.parseInt(k));
                }
            }
        }
        Collections.sort(ids);
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    /** Packages installed in user uid with their entries. */
    static List<JSONObject> apps(Context context, int uid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONObject users = load(context).optJSONObject("users");
        JSONObject user = users != null ? users.optJSONObject(String.valueOf(uid)) : null;
        if (user != null) {
            List<String> names = new ArrayList<String>();
            Iterator<String> it = user.keys();
            while (it.hasNext()) {
                names.add(it.next());
            }
            Collections.sort(names);
            for (String name : names) {
                out.add(user.optJSONObject(name));
            }
        }
        return out;
    }

    // ------------------------------------------------------------ packages and apks

    /** The package in the apk at path: read from the apk, or the device package installed from it. */
    private static String packageOf(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
            if (pi != null && pi.packageName != null) {
                return pi.packageName;
            }
        } catch (Exception ignored) {
        }
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (path.equals(ai.sourceDir)) {
                return ai.packageName;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static int versionOf(Context context, String pkg, String path) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
            if (pi != null) {
                return pi.versionCode;
            }
        } catch (Exception ignored) {
        }
        try {
            return pm.getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String versionNameOf(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** Where the app's code looks for an installed 32-bit plugin (ShortCutActivity). */
    private static File pluginDir(Context context, String pkg, int uid) {
        return new File("/data/data/" + context.getPackageName(), "gameplugins/" + (uid > 0 ? uid + "/" : "") + pkg);
    }

    // ------------------------------------------------------------ install / remove

    /**
     * Installs the apk at path into user uid (isPrivate marks it hidden from ads). The path may
     * also name a device package, whose apk is then used. False when the apk or package is unknown.
     */
    public boolean installApk(Context context, String path, boolean isPrivate, int uid) {
        return install(context, path, null, isPrivate, false, uid);
    }

    public boolean installApk(Context context, String path, int uid) {
        return installApk(context, path, false, uid);
    }

    private boolean install(Context context, String path, String pkg, boolean isPrivate, boolean platform, int uid) {
        attach(context);
        if (path == null) {
            return false;
        }
        File apk = new File(path);
        if (!apk.isFile()) {
            // a package name instead of a path
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(path, 0);
                pkg = ai.packageName;
                path = ai.sourceDir;
                apk = new File(path);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "install: no apk at " + path);
                return false;
            }
        }
        if (pkg == null) {
            pkg = packageOf(context, path);
        }
        if (pkg == null || !apk.isFile()) {
            Log.d(TAG, "install: unknown package in " + path);
            return false;
        }
        synchronized (PlatSdk.class) {
            JSONObject root = load(context);
            try {
                JSONObject users = users(root);
                JSONObject user = users.optJSONObject(String.valueOf(uid));
                if (user == null) {
                    user = new JSONObject();
                    users.put(String.valueOf(uid), user);
                }
                JSONObject e = new JSONObject();
                e.put("pkg", pkg);
                e.put("path", path);
                e.put("version", versionOf(context, pkg, path));
                String vn = versionNameOf(context, pkg);
                e.put("versionName", vn != null ? vn : "");
                e.put("mtime", apk.lastModified());
                e.put("time", System.currentTimeMillis());
                e.put("private", isPrivate);
                e.put("platform", platform);
                user.put(pkg, e);
                if (uid > root.optInt("max_uid", 0)) {
                    root.put("max_uid", uid);
                }
                save(context, root);
            } catch (JSONException ex) {
                return false;
            }
        }
        File plugin = pluginDir(context, pkg, uid);
        plugin.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(plugin, "PluginInfo"));
            out.write((pkg + "\n" + path + "\n").getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.w(TAG, "cannot write PluginInfo for " + pkg + ": " + e);
        }
        Log.d(TAG, "installed " + pkg + " for user " + uid + " from " + path);
        return true;
    }

    /** Installs the apk at path into the main user, marked private. */
    public boolean installPrivateApk(Context context, String path, boolean isPrivate) {
        return installApk(context, path, isPrivate, 0);
    }

    /** Installs a platform (framework) package into user uid. */
    public boolean installPlatform(Context context, String path, String pkg, int uid) {
        return install(context, path, pkg, false, true, uid);
    }

    /** Installs a platform package into the main user. */
    public boolean installGame(Context context, String path, String pkg) {
        return installPlatform(context, path, pkg, 0);
    }

    /** Reinstalls the apk at path in every user that has its package. */
    public void reinstallPlugin(Context context, String path) {
        attach(context);
        String pkg = path != null && new File(path).isFile() ? packageOf(context, path) : null;
        if (pkg == null) {
            return;
        }
        for (int uid : userIds(context)) {
            JSONObject e = entry(context, pkg, uid);
            if (e != null) {
                install(context, path, pkg, e.optBoolean("private"), e.optBoolean("platform"), uid);
            }
        }
    }

    /** Removes pkg from user uid. */
    public void uninstallApp(Context context, String pkg, int flags, int uid) {
        attach(context);
        synchronized (PlatSdk.class) {
            JSONObject root = load(context);
            JSONObject users = root.optJSONObject("users");
            JSONObject user = users != null ? users.optJSONObject(String.valueOf(uid)) : null;
            if (user == null || user.remove(pkg) == null) {
                return;
            }
            save(context, root);
        }
        File dir = pluginDir(context, pkg, uid);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
        Log.d(TAG, "uninstalled " + pkg + " from user " + uid);
    }

    // ------------------------------------------------------------ start / stop

    /** Starts pkg of user uid through its package's launch intent; false when not installed or not launchable. */
    public boolean startApp(Context context, String path, String pkg, int uid) {
        attach(context);
        if (entry(context, pkg, uid) == null) {
            Log.d(TAG, "startApp: " + pkg + " is not installed for user " + uid);
            return false;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startApp " + pkg + ": " + e);
            return false;
        }
    }

    /** The grid's start: the same launch as startApp. */
    public boolean startGame(Context context, String path, String pkg, int uid) {
        return startApp(context, path, pkg, uid);
    }

    /** Without a UI nothing can be warmed up here: reports whether pkg could be started. */
    public boolean preStartApp(Context context, String path, String pkg, int uid) {
        attach(context);
        return entry(context, pkg, uid) != null
                && context.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    /** Stops pkg: kills its background processes. */
    public void stopApp(Context context, String pkg, int uid) {
        attach(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.killBackgroundProcesses(pkg);
        } catch (SecurityException e) {
            Log.w(TAG, "stopApp " + pkg + ": " + e);
        }
    }

    /** pkg is installed for uid and a process of it runs. */
    public boolean isAppRunning(String pkg, int uid) {
        Context context = sContext;
        if (context == null || entry(context, pkg, uid) == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p.processName != null && (p.processName.equals(pkg) || p.processName.startsWith(pkg + ":"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------ queries

    public boolean isInstalled(Context context, String pkg, int uid) {
        attach(context);
        return entry(context, pkg, uid) != null;
    }

    /** The apk path pkg was installed from in uid, null when not installed. */
    public String getInstalledPath(Context context, String pkg, int uid) {
        JSONObject e = entry(context, pkg, uid);
        return e != null ? e.optString("path") : null;
    }

    /** The apk at path can be launched: it exists. */
    public boolean checkGame(Context context, String path) {
        return path != null && new File(path).isFile();
    }

    /** Ads may show around pkg unless it was installed private. */
    public boolean isAdEnabled(String pkg) {
        Context context = sContext;
        if (context == null) {
            return true;
        }
        for (int uid : userIds(context)) {
            JSONObject e = entry(context, pkg, uid);
            if (e != null && e.optBoolean("private")) {
                return false;
            }
        }
        return true;
    }

    /** Some user has pkg installed from an apk older than apk. */
    public boolean isOutdated(Context context, String pkg, File apk) {
        for (int uid : userIds(context)) {
            JSONObject e = entry(context, pkg, uid);
            if (e != null && (e.optLong("mtime") != apk.lastModified() || !apk.getPath().equals(e.optString("path")))) {
                return true;
            }
        }
        return false;
    }

    /** The apk at path changed since some user installed it. */
    public boolean isPathOutdated(Context context, String path) {
        File apk = new File(path);
        for (int uid : userIds(context)) {
            for (JSONObject e : apps(context, uid)) {
                if (path.equals(e.optString("path")) && apk.isFile() && e.optLong("mtime") != apk.lastModified()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reinstalls every entry whose device apk changed (new path or newer file). */
    public void syncInstalled(Context context) {
        for (int uid : userIds(context)) {
            for (JSONObject e : apps(context, uid)) {
                String pkg = e.optString("pkg");
                String path;
                try {
                    path = context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
                } catch (PackageManager.NameNotFoundException ex) {
                    continue;
                }
                File apk = new File(path);
                if (apk.isFile() && (!path.equals(e.optString("path")) || e.optLong("mtime") != apk.lastModified())) {
                    install(context, path, pkg, e.optBoolean("private"), e.optBoolean("platform"), uid);
                }
            }
        }
    }

    /** Users that have apps installed, ascending. */
    public static int[] getUserIds(Context context) {
        return userIds(context);
    }

    /** The apps of user uid: maps with "pkg", "path" and "version". */
    public static List<java.util.HashMap<String, Object>> getApps(Context context, int uid) {
        List<java.util.HashMap<String, Object>> out = new ArrayList<java.util.HashMap<String, Object>>();
        for (JSONObject e : apps(context, uid)) {
            java.util.HashMap<String, Object> m = new java.util.HashMap<String, Object>();
            m.put("pkg", e.optString("pkg"));
            m.put("path", e.optString("path"));
            m.put("version", e.optInt("version"));
            out.add(m);
        }
        return out;
    }

    /** versionName of the copy of pkg installed for uid, null when not installed. */
    public static String getVersionName(Context context, String pkg, int uid) {
        JSONObject e = entry(context, pkg, uid);
        return e != null ? e.optString("versionName", String.valueOf(e.optInt("version"))) : null;
    }

    /** Highest virtual user id in use (recorded or installed). */
    public static int getMaxUid(Context context) {
        int max = load(context).optInt("max_uid", 0);
        for (int uid : userIds(context)) {
            max = Math.max(max, uid);
        }
        return max;
    }

    public static void setMaxUid(Context context, int uid) {
        synchronized (PlatSdk.class) {
            JSONObject root = load(context);
            try {
                root.put("max_uid", uid);
            } catch (JSONException ignored) {
            }
            save(context, root);
        }
    }
}
