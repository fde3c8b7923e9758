/*
 * Keeps a JSON file store of cloned-app records and game settings behind a lazily created
 * singleton. Its static context must be set by init before any file or package call. Every mutator
 * reads the whole file, changes the JSONObject in memory and writes it back through a temp file
 * and a rename. All of this happens inside the instance lock, so writers in one process do not
 * lose each other's changes. Lookups go by pkg plus ABI key in one user file, while queries walk
 * every user file in ascending user order. They turn records into AppInfo or GaltenorAppInfo,
 * filling names, paths and icons from the device's package manager.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The record of the apps added (cloned) into virtual users. Each user has one record file
 * (getRecordFile) in the folder "records" of the app's files; each entry is keyed by package and
 * ABI and holds the package, name, user, apk path, install state (dstatus) and flags. The game
 * config (getConfigName) keeps values per game lib, such as its "savepath". Every call reads the
 * files, so all processes and instances see the same store.
 */
public class AppConstants {
    private static final String TAG = "AppConstants";

    /** Action suffix of the install broadcast: "<package>" + ACTION_INSTALL. */
    public static final String ACTION_INSTALL = ".action.install";
    /** Values of the int extra "type" on that broadcast. */
    public static final int TYPE_QUERY_DONE = 1;
    public static final int TYPE_INSTALL = 2;
    public static final int TYPE_QUERY_INSTALLED = 3;
    public static final int TYPE_REFRESH_RECOMM = 4;
    /** Record flag bits. */
    public static final int FLAG_ADDED = 0x1;

    /** dstatus values. */
    public static final int STATUS_NONE = 0;
    /**
     * Order matters here: matching keeps records whose dstatus is at or above a threshold, so a
     * threshold of STATUS_INSTALLED also accepts STATUS_ADDING (2).
     */
    public static final int STATUS_INSTALLED = 1;
    public static final int STATUS_ADDING = 2;

    /** Game type of an app cloned from the device. */
    public static final String GAME_TYPE_CLONE = "5";

    /** Packages the virtual space needs as platform (framework) packages. */
    private static final Set<String> PLATFORM_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending"));

    /**
     * Folder under getFilesDir() that getDir uses when no folder is given; record files and the
     * game config both live there by default.
     */
    private static final String RECORD_DIR = "records";
    private static final String CONFIG_NAME = "game_config.json";

    /**
     * sContext is static, so one init from any caller (GameUtil.init does it) also serves the
     * static helpers such as deviceApp, label and canPreStart.
     */
    private static AppConstants sInstance;
    private static Context sContext;

    AppConstants() {
    }

    /**
     * Lazily creates the one instance; synchronized so two threads calling at the same time cannot
     * each build one.
     */
    public static synchronized AppConstants getInstance() {
        if (sInstance == null) {
            sInstance = new AppConstants();
        }
        return sInstance;
    }

    public void init(Context context) {
        if (context != null) {
            // Stores the application context when there is one, so the static field does not hold
            // on to an activity; a null context leaves the earlier one in place.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ---------------------------------------------------------------- files

    private File getDir(String dir) {
        // A non-empty dir is used as given; null or empty falls back to <filesDir>/records, which
        // is where userFile and getGameConfig always look.
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        return new File(sContext.getFilesDir(), RECORD_DIR);
    }

    /** Name of the record file of user uid. */
    public String getRecordFile(int uid) {
        // Example: uid 3 gives "user_3.json"; getUsers parses this exact pattern back, so the two
        // must change together.
        return "user_" + uid + ".json";
    }

    /** Name of the game config file. */
    public String getConfigName() {
        return CONFIG_NAME;
    }

    private static JSONObject read(File file) {
        // A missing file reads as an empty object, so a user without a file behaves like a user
        // with no records.
        if (!file.exists()) {
            return new JSONObject();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length and filled in a loop because one read may
            // return fewer bytes; if read returns -1 early, only the first off bytes are parsed.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new JSONObject(new String(data, 0, off, "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "unreadable " + file + ": " + e);
            return new JSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean write(File file, JSONObject json) {
        // Creates the folder on the first write; without it the temp file could not be opened.
        file.getParentFile().mkdirs();
        // Writing "<name>.tmp" and renaming it over the target means a reader sees either the
        // whole old content or the whole new one, never a half-written file.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(json.toString().getBytes("UTF-8"));
            // Closed before the rename so all bytes reach the file; out is then nulled so the
            // finally block does not close it a second time.
            out.close();
            out = null;
            return tmp.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File userFile(int uid) {
        return new File(getDir(""), getRecordFile(uid));
    }

    /**
     * Keeps both ABIs of one package apart in a user file: "com.a" for 32-bit and "com.a/64" for
     * arm64, so both can be recorded at once.
     */
    private static String key(String pkg, boolean arm64) {
        return arm64 ? pkg + "/64" : pkg;
    }

    /** Users that have a record file, in ascending order. */
    public synchronized List<Integer> getUsers() {
        List<Integer> users = new ArrayList<Integer>();
        String[] names = getDir("").list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("user_") && name.endsWith(".json")) {
                    try {
                        // Example: "user_12.json" has length 12, and substring(5, 7) gives "12";
                        // names such as "user_x.json" fail to parse and are skipped, and temp
                        // files end in ".tmp", so they never match.
                        users.add(Integer.parseInt(name.substring(5, name.length() - 5)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // The file listing has no set order, so sorting gives the ascending user order that
        // records(-1) and findApp depend on.
        Collections.sort(users);
        return users;
    }

    private List<JSONObject> records(int uid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // A negative uid means every user that has a file; any other value reads only that user's
        // file, which may be missing and then yields nothing.
        List<Integer> users = uid < 0 ? getUsers() : Collections.singletonList(uid);
        for (int u : users) {
            JSONObject all = read(userFile(u));
            Iterator<String> keys = all.keys();
            List<String> added = new ArrayList<String>(); // in the order the records were added
            while (keys.hasNext()) {
                added.add(keys.next());
            }
            for (String k : added) {
                // Entries that are not JSON objects are skipped instead of failing the whole
                // listing.
                JSONObject r = all.optJSONObject(k);
                if (r != null) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- device packages

    private static ApplicationInfo deviceApp(String pkg) {
        // Any failure, including a package that is not installed, becomes null, so callers only
        // test for null.
        try {
            return sContext.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the package name when the app is not on the device, so a record always gets a
     * non-null name.
     */
    private static String label(String pkg) {
        ApplicationInfo ai = deviceApp(pkg);
        if (ai != null) {
            CharSequence l = sContext.getPackageManager().getApplicationLabel(ai);
            if (l != null) {
                return l.toString();
            }
        }
        return pkg;
    }

    /** Game id of a package: the same for all its copies, a non-negative decimal number. */
    public static String gameIdOf(String pkg) {
        // Masking with 0x7fffffff clears the sign bit of String.hashCode; for example, a hash of
        // -5 becomes 2147483643.
        return String.valueOf(pkg.hashCode() & 0x7fffffff);
    }

    /**
     * Every new record starts in STATUS_ADDING with flag 0 and cid 0; the label is read from the
     * device now, and a null path is stored as "" so later length checks treat it as unknown.
     */
    private JSONObject newRecord(String pkg, int uid, boolean arm64, String path) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("pkg", pkg);
        r.put("name", label(pkg));
        r.put("uid", uid);
        r.put("arm64", arm64);
        r.put("path", path == null ? "" : path);
        r.put("dstatus", STATUS_ADDING);
        r.put("flag", 0);
        r.put("cid", 0);
        r.put("gameType", GAME_TYPE_CLONE);
        r.put("gameId", gameIdOf(pkg));
        r.put("iconPath", "");
        r.put("time", System.currentTimeMillis());
        return r;
    }

    private static String apkOf(String pkg) {
        ApplicationInfo ai = deviceApp(pkg);
        return ai != null ? ai.sourceDir : null;
    }

    // ---------------------------------------------------------------- records

    /** Pre-registers pkg for uid (state "adding") unless a record exists. Undone by removeApp. */
    public synchronized void prepareApp(String pkg, int uid, boolean arm64) {
        if (pkg == null || pkg.length() == 0) {
            return;
        }
        File file = userFile(uid);
        JSONObject all = read(file);
        // An existing entry in any state is left untouched, so a repeated call never sets an
        // installed record back to adding.
        if (all.has(key(pkg, arm64))) {
            return;
        }
        try {
            // apkOf may return null here, which newRecord stores as an empty path.
            all.put(key(pkg, arm64), newRecord(pkg, uid, arm64, apkOf(pkg)));
            write(file, all);
        } catch (JSONException e) {
            Log.w(TAG, "prepareApp " + pkg + ": " + e);
        }
    }

    /**
     * Installs the device app pkg into virtual user uid and records it as installed. Returns
     * null when pkg is not on the device or the platform refuses it.
     */
    public AppInfo addApp(String pkg, int uid, boolean arm64) {
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        // The device apk is preferred; only when the app is gone from the device does the path
        // kept by prepareApp or an earlier add serve as the source.
        String path = apkOf(pkg);
        if (path == null) {
            JSONObject r = record(pkg, uid, arm64);
            path = r != null ? r.optString("path", null) : null;
        }
        // A record made without a path holds "", which this length check treats the same as having
        // no record.
        if (path == null || path.length() == 0) {
            Log.d(TAG, "addApp: " + pkg + " is not installed on the device");
            return null;
        }
        // The platform install runs outside the store lock, so a slow install does not block other
        // record calls; the file is read again afterwards inside the lock.
        if (!PlatSdk.getInstance().installApk(sContext, path, false, uid)) {
            Log.d(TAG, "addApp: the platform did not install " + path);
            return null;
        }
        synchronized (this) {
            File file = userFile(uid);
            JSONObject all = read(file);
            try {
                JSONObject r = all.optJSONObject(key(pkg, arm64));
                // The record is created here when prepareApp never ran; an existing one keeps its
                // other fields, such as flag and cid.
                if (r == null) {
                    r = newRecord(pkg, uid, arm64, path);
                    all.put(key(pkg, arm64), r);
                }
                r.put("path", path);
                r.put("dstatus", STATUS_INSTALLED);
                r.put("time", System.currentTimeMillis());
                write(file, all);
                // Returns the record as just written, without an icon.
                return toAppInfo(r, false);
            } catch (JSONException e) {
                Log.w(TAG, "addApp " + pkg + ": " + e);
                return null;
            }
        }
    }

    /** Drops the record of pkg (with that ABI) for uid. */
    public synchronized void removeApp(String pkg, int uid, boolean arm64) {
        if (pkg == null) {
            return;
        }
        File file = userFile(uid);
        JSONObject all = read(file);
        // Writes only when a key was actually removed, so removing an unknown package leaves the
        // file unchanged.
        if (all.remove(key(pkg, arm64)) != null) {
            write(file, all);
        }
    }

    private synchronized JSONObject record(String pkg, int uid, boolean arm64) {
        return read(userFile(uid)).optJSONObject(key(pkg, arm64));
    }

    /**
     * The apk to install for pkg in uid (from the device app, or the path already recorded),
     * with pkg pre-registered for uid. Null when unknown.
     */
    public AppInfo getInstallInfo(String pkg, int uid, boolean arm64) {
        if (pkg == null) {
            return null;
        }
        String path = apkOf(pkg);
        // Unlike addApp, an empty recorded path leaves path null here, so the method returns null
        // instead of an info with an empty path.
        if (path == null) {
            JSONObject r = record(pkg, uid, arm64);
            if (r != null && r.optString("path", "").length() > 0) {
                path = r.optString("path");
            }
        }
        if (path == null) {
            return null;
        }
        // Pre-registration happens only after a source is found, so an unknown package never gets
        // a record.
        prepareApp(pkg, uid, arm64);
        AppInfo info = new AppInfo();
        info.packageName = pkg;
        info.name = label(pkg);
        info.apkPath = path;
        info.path = path;
        info.uid = uid;
        info.arm64 = arm64;
        info.status = STATUS_ADDING;
        return info;
    }

    /**
     * Whether uid has a record of pkg. abi: -1 any, 0 32-bit, 1 arm64; status: lowest dstatus.
     */
    public synchronized boolean hasRecord(String pkg, int abi, int status, int uid) {
        // Example: hasRecord(pkg, 0, STATUS_INSTALLED, 2) is true for a 32-bit record of user 2
        // whose dstatus is 1 or 2, and false when user 2 has only arm64 records.
        return !matching(pkg, abi, status, uid).isEmpty();
    }

    private List<JSONObject> matching(String pkg, int abi, int status, int uid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (pkg == null) {
            return out;
        }
        for (JSONObject r : records(uid)) {
            if (!pkg.equals(r.optString("pkg"))) {
                continue;
            }
            // abi 1 keeps only arm64 records, 0 only 32-bit ones, and a negative value keeps both;
            // status is a lower bound, so 0 accepts every state.
            if (abi >= 0 && r.optBoolean("arm64") != (abi == 1)) {
                continue;
            }
            if (r.optInt("dstatus") < status) {
                continue;
            }
            out.add(r);
        }
        return out;
    }

    /**
     * Merges values into the records of pkg in record file fileName (in folder dir, "" = the
     * records folder). "dstatus" is stored as a number. Returns whether a record was updated.
     */
    public synchronized boolean updateRecord(String dir, String pkg, Map<String, String> values, String fileName) {
        // fileName is not tied to a user, so any file of this shape can be updated. Every entry
        // whose pkg matches is changed, which covers both ABI keys of the package.
        File file = new File(getDir(dir), fileName);
        JSONObject all = read(file);
        boolean updated = false;
        Iterator<String> keys = all.keys();
        try {
            while (keys.hasNext()) {
                JSONObject r = all.optJSONObject(keys.next());
                if (r == null || !r.optString("pkg").equals(pkg)) {
                    continue;
                }
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if ("dstatus".equals(e.getKey()) || "flag".equals(e.getKey())) {
                        // dstatus and flag are stored as numbers so that optInt in matching and
                        // setFlag reads them back; for example, {"dstatus": "1"} is stored as 1,
                        // while every other value stays a string.
                        r.put(e.getKey(), Integer.parseInt(e.getValue()));
                    } else {
                        r.put(e.getKey(), e.getValue());
                    }
                }
                updated = true;
            }
        } catch (JSONException e) {
            Log.w(TAG, "updateRecord " + pkg + ": " + e);
        }
        // Writes only when at least one entry matched, so an unknown package never rewrites the
        // file.
        if (updated) {
            write(file, all);
        }
        return updated;
    }

    /** Merges values into the entry key of config file configName (in folder dir, "" = records). */
    public synchronized void saveGameConfig(String dir, String key, Map<String, Object> values, String configName) {
        if (key == null) {
            return;
        }
        File file = new File(getDir(dir), configName);
        JSONObject all = read(file);
        try {
            JSONObject entry = all.optJSONObject(key);
            // Creates the entry on the first save; names not in values keep their old values, so
            // callers can change one setting at a time.
            if (entry == null) {
                entry = new JSONObject();
                all.put(key, entry);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                entry.put(e.getKey(), e.getValue());
            }
            write(file, all);
        } catch (JSONException e) {
            Log.w(TAG, "saveGameConfig " + key + ": " + e);
        }
    }

    /** The value name stored for key in the game config, null when none. */
    public synchronized String getGameConfig(String key, String name) {
        if (key == null) {
            return null;
        }
        // Always reads from the records folder, so values saved with another dir are not seen
        // here.
        JSONObject entry = read(new File(getDir(""), getConfigName())).optJSONObject(key);
        // has() is checked first so that a missing name gives null instead of the empty string
        // from optString.
        return entry != null && entry.has(name) ? entry.optString(name) : null;
    }

    /** Sets flag bits on every record of pkg. */
    public synchronized void setFlag(String pkg, int flag) {
        if (pkg == null) {
            return;
        }
        for (int uid : getUsers()) {
            File file = userFile(uid);
            JSONObject all = read(file);
            boolean changed = false;
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                JSONObject r = all.optJSONObject(keys.next());
                if (r != null && pkg.equals(r.optString("pkg"))) {
                    try {
                        // OR keeps the bits already set; every user's file is visited, and each
                        // file is written only when one of its records changed.
                        r.put("flag", r.optInt("flag") | flag);
                        changed = true;
                    } catch (JSONException ignored) {
                    }
                }
            }
            if (changed) {
                write(file, all);
            }
        }
    }

    /**
     * Whether the ABI found for pkg (arm64) is not yet noted on its records (abi: -1 any, 0
     * 32-bit, 1 arm64 records; status: lowest dstatus).
     */
    public synchronized boolean isInfoPending(String pkg, int abi, int status, boolean arm64) {
        String value = arm64 ? "64" : "32";
        // Returns true at the first matching record in any user whose abiInfo is missing or
        // differs from the wanted value; with no matching records it returns false.
        for (JSONObject r : matching(pkg, abi, status, -1)) {
            if (!value.equals(r.optString("abiInfo"))) {
                return true;
            }
        }
        return false;
    }

    /** Notes the ABI found for pkg on all its records. */
    public synchronized void sendInfo(String pkg, boolean arm64) {
        // Goes through updateRecord for each user file, so files without pkg are not rewritten.
        Map<String, String> values = Collections.singletonMap("abiInfo", arm64 ? "64" : "32");
        for (int uid : getUsers()) {
            updateRecord("", pkg, values, getRecordFile(uid));
        }
    }

    public boolean isB64InfoPending(String pkg, int abi, int status) {
        return isInfoPending(pkg, abi, status, true);
    }

    public void sendB64Info(String pkg) {
        sendInfo(pkg, true);
    }

    // ---------------------------------------------------------------- queries

    private boolean apkExists(JSONObject r) {
        String path = pathOf(r);
        return path.length() > 0 && new File(path).exists();
    }

    private static String pathOf(JSONObject r) {
        // A recorded savepath, set by GameUtil.onInstalled, takes the place of the apk path both
        // for existence checks and for the path that is shown.
        String save = r.optString("savepath", "");
        return save.length() > 0 ? save : r.optString("path", "");
    }

    private AppInfo toAppInfo(JSONObject r, boolean loadIcon) {
        AppInfo info = new AppInfo();
        info.packageName = r.optString("pkg");
        // The package name stands in when a record has no name.
        info.name = r.optString("name", info.packageName);
        info.uid = r.optInt("uid");
        info.arm64 = r.optBoolean("arm64");
        info.path = pathOf(r);
        info.apkPath = r.optString("path", "");
        info.status = r.optInt("dstatus");
        info.cid = r.optInt("cid");
        // Icons are loaded only on request, since each one is a package-manager call.
        if (loadIcon) {
            info.icon = loadIcon(info.packageName);
        }
        return info;
    }

    private static Drawable loadIcon(String pkg) {
        try {
            // Any failure, such as the package missing from the device, yields no icon.
            return sContext.getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    /** Installed records (all users) whose apk exists; a new list each call. */
    public synchronized List<AppInfo> getValidApps(boolean loadIcon) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (JSONObject r : records(-1)) {
            // Records still being added are left out, even when their apk exists.
            if (r.optInt("dstatus") == STATUS_INSTALLED && apkExists(r)) {
                list.add(toAppInfo(r, loadIcon));
            }
        }
        return list;
    }

    /**
     * Installed records (all users) whose apk is gone; with pending also those still being
     * added. A new list each call.
     */
    public synchronized List<AppInfo> getInvalidApps(boolean loadIcon, boolean pending) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (JSONObject r : records(-1)) {
            int status = r.optInt("dstatus");
            // Example: a record with dstatus 2 is listed only when pending is true; with pending,
            // STATUS_NONE records are listed too, since every state other than installed counts.
            if ((status == STATUS_INSTALLED && !apkExists(r)) || (pending && status != STATUS_INSTALLED)) {
                list.add(toAppInfo(r, loadIcon));
            }
        }
        return list;
    }

    /** pkg as this app knows it: its device apk and, if recorded, its state. Null when unknown. */
    public AppInfo getAppInfo(String pkg) {
        if (pkg == null) {
            return null;
        }
        List<JSONObject> recs;
        synchronized (this) {
            // Only the record lookup holds the lock; the package-manager calls below run without
            // it.
            recs = matching(pkg, -1, 0, -1);
        }
        // The first match comes from the lowest user number, with any ABI and any state.
        AppInfo info = recs.isEmpty() ? null : toAppInfo(recs.get(0), false);
        ApplicationInfo ai = deviceApp(pkg);
        if (ai != null) {
            if (info == null) {
                info = new AppInfo();
                info.packageName = pkg;
                info.name = label(pkg);
                info.status = STATUS_NONE;
            }
            info.apkPath = ai.sourceDir;
            // The device apk replaces a recorded path that is empty or whose file is gone; a
            // recorded path that still exists is kept, while apkPath always shows the device apk.
            if (info.path == null || info.path.length() == 0 || !new File(info.path).exists()) {
                info.path = ai.sourceDir;
            }
        }
        return info;
    }

    /** Where the apk of a type-2 game is copied to. */
    public String getApkPath(String pkg) {
        // Example: "com.a" maps to <filesDir>/apks/com.a.apk; the folder is not created here
        // (GameUtil.installPackage creates it).
        return new File(new File(sContext.getFilesDir(), "apks"), pkg + ".apk").getPath();
    }

    /** Records of user uid (-1 = all users) as grid entries, icons loaded from the device. */
    public synchronized ArrayList<GaltenorAppInfo> listApps(int uid) {
        ArrayList<GaltenorAppInfo> list = new ArrayList<GaltenorAppInfo>();
        for (JSONObject r : records(uid)) {
            list.add(toGaltenor(r));
        }
        return list;
    }

    private GaltenorAppInfo toGaltenor(JSONObject r) {
        String pkg = r.optString("pkg");
        Bitmap icon = null;
        Drawable d = loadIcon(pkg);
        if (d != null) {
            // Turns the device icon into a bitmap for the grid entry; a missing icon leaves it
            // null.
            icon = GameUtil.drawableToBitmap(d);
        }
        // Missing fields fall back to defaults: the package name for name, GAME_TYPE_CLONE for
        // gameType and a freshly computed gameIdOf for gameId.
        GaltenorAppInfo info = new GaltenorAppInfo(sContext, pkg, r.optString("name", pkg), icon,
                r.optString("iconPath", ""), pathOf(r), String.valueOf(r.optInt("flag")),
                r.optString("gameType", GAME_TYPE_CLONE), r.optString("gameId", gameIdOf(pkg)), r.optLong("time"));
        info.setUid(r.optInt("uid"));
        info.setArm64(r.optBoolean("arm64"));
        info.setAppStatus(r.optInt("dstatus"));
        // Progress comes from the state alone: 100 when installed, otherwise 0.
        info.setAppProgress(r.optInt("dstatus") == STATUS_INSTALLED ? 100 : 0);
        info.cid = r.optInt("cid");
        return info;
    }

    private static boolean sameGame(JSONObject r, String gameId) {
        // An id matches either the stored gameId or the package name, so callers may pass either
        // one; a null id never matches.
        return gameId != null && (gameId.equals(r.optString("gameId")) || gameId.equals(r.optString("pkg")));
    }

    /** The added app with this game id (or package) and ABI, user 0 first; null when none. */
    public GaltenorAppInfo findApp(String gameId, boolean arm64) {
        return findAppForUser(gameId, -1, arm64);
    }

    /** The added app with this game id (or package) and ABI in user uid; null when none. */
    public synchronized GaltenorAppInfo findAppForUser(String gameId, int uid, boolean arm64) {
        for (JSONObject r : records(uid)) {
            // Returns the first record in ascending user order and file key order whose ABI
            // matches exactly.
            if (sameGame(r, gameId) && r.optBoolean("arm64") == arm64) {
                return toGaltenor(r);
            }
        }
        return null;
    }

    /** Platform packages also need PlatSdk.installPlatform. */
    public static boolean isPlatformPackage(String pkg) {
        return pkg != null && PLATFORM_PACKAGES.contains(pkg);
    }

    /**
     * An app may be pre-started in the background when it asks to run at boot
     * (RECEIVE_BOOT_COMPLETED), i.e. it expects to run without its UI.
     */
    public static boolean canPreStart(String pkg) {
        if (pkg == null || sContext == null) {
            return false;
        }
        try {
            // Any lookup failure, such as the package not being on the device, counts as not
            // pre-startable.
            PackageInfo pi = sContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if ("android.permission.RECEIVE_BOOT_COMPLETED".equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
