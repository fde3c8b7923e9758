/*
 * Ties the cloned-app store (AppConstants) and the platform SDK (PlatSdk) to Android: device
 * package lookups, the hooks run after an add or install, shortcuts and icon drawing. A lazily
 * created singleton holds the application context and a weak reference to the front activity. init
 * must run first so that both this class and AppConstants have a context. Process-wide static
 * flags carry state between threads and screens: sSyncing is set while the updateGames worker
 * runs. The add, install and sync paths raise sNeedsRefresh, which needsRefresh reads and clears.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.DensityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Helpers around the cloned apps: platform state, shortcuts, icons, versions and the hooks run
 * after an app is added or installed.
 */
public class GameUtil {
    private static final String TAG = "GameUtil";

    private static GameUtil sInstance;
    /** Per process: AppInitManager attach + init done. */
    private static boolean sPlatformLoaded = false;
    /** The main screen is in the foreground. */
    private static boolean sForeground = false;
    /** A library sync (updateGames) is running. */
    private static volatile boolean sSyncing = false;
    /** The set of apps changed since needsRefresh() was last asked. */
    private static volatile boolean sNeedsRefresh = false;

    private Context mContext;
    /**
     * A weak reference so a finished activity can still be collected; it starts empty, so get()
     * returns null until setActivity runs.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls share it.
     */
    public static synchronized GameUtil getIntance() {
        if (sInstance == null) {
            sInstance = new GameUtil();
        }
        return sInstance;
    }

    /**
     * Sets both contexts; getGamePath, getShortcutIntent and needsLibSync depend on mContext being
     * set here.
     */
    public void init(Context context) {
        setContext(context);
        AppConstants.getInstance().init(context);
    }

    public void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** The foreground host activity, used for dialogs and shortcuts. */
    public void setActivity(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public static boolean isPlatformLoaded() {
        return sPlatformLoaded;
    }

    public static void setPlatformLoaded(boolean loaded) {
        sPlatformLoaded = loaded;
    }

    public static void setForeground(boolean foreground) {
        sForeground = foreground;
    }

    /** Pid of the platform core process "<package>:lbcore", -1 when it does not run. */
    public int getRpid() {
        if (mContext == null) {
            return -1;
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo p : list) {
                // The core process is found by its full name, this app's package followed by
                // ":lbcore".
                if (p.processName != null && p.processName.equals(mContext.getPackageName() + ":lbcore")) {
                    return p.pid;
                }
            }
        }
        return -1;
    }

    /** The "savepath" saved for gameLib in the game config, null when none. */
    public String getSavedPath(String gameLib) {
        if (mContext != null) {
            // Re-inits AppConstants with this context so its static context is set even in a
            // process where only GameUtil was set up.
            AppConstants.getInstance().init(mContext);
        }
        return AppConstants.getInstance().getGameConfig(gameLib, "savepath");
    }

    // ---------------------------------------------------------------- device apps

    /** The apk path of the device app pkg, null when it is not installed. */
    public String getGamePath(String pkg) {
        // With mContext still null, the call inside getGamePathOf throws, which is caught and
        // gives null.
        return getGamePathOf(mContext, pkg);
    }

    /** versionCode of pkg on the device, -1 when it is not installed. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context, String pkg) {
        try {
            // Any exception, including a package that is not installed, gives -1.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Copies the device apk of the type-2 game pkg to AppConstants.getApkPath(pkg). */
    public void installPackage(String pkg) {
        String src = getGamePath(pkg);
        if (src == null) {
            Log.d(TAG, "installPackage: " + pkg + " not on the device");
            return;
        }
        AppConstants.getInstance().init(mContext);
        File dst = new File(AppConstants.getInstance().getApkPath(pkg));
        dst.getParentFile().mkdirs();
        // The copy goes to "<name>.apk.tmp" and is renamed at the end, so a partial copy is not
        // left at the final path; on an exception the temp file is deleted.
        File tmp = new File(dst.getPath() + ".tmp");
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
            if (!tmp.renameTo(dst)) {
                Log.w(TAG, "installPackage: rename failed for " + dst);
            }
        } catch (Exception e) {
            Log.w(TAG, "installPackage " + pkg + ": " + e);
            tmp.delete();
        }
    }

    // ---------------------------------------------------------------- add / install hooks

    /** Adds the device app pkg for the main user (0). */
    public void addGame(Context context, String pkg) {
        AppConstants constants = AppConstants.getInstance();
        constants.init(context);
        // Always the main user (0) and the 32-bit key; the refresh flag is raised only when addApp
        // returned a record.
        if (constants.addApp(pkg, 0, false) != null) {
            sNeedsRefresh = true;
        }
    }

    /** Whether the device apk of pkg changed since the platform installed it (any user). */
    public boolean needsUpdate(String pkg, Context context) {
        String path = getGamePathOf(context, pkg);
        // A device app that is not installed gives false without asking the platform.
        return path != null && PlatSdk.getInstance().isOutdated(context, pkg, new File(path));
    }

    static String getGamePathOf(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reinstalls, on a worker thread, every platform app whose device apk changed. */
    public void updateGames(final Context context) {
        // Skips the call while a sync runs, so at most one worker is started at a time.
        if (sSyncing) {
            return;
        }
        sSyncing = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    PlatSdk.getInstance().syncInstalled(context);
                    // The refresh flag is raised only when syncInstalled returns normally, while
                    // the finally block clears sSyncing even when it throws.
                    sNeedsRefresh = true;
                } finally {
                    sSyncing = false;
                }
            }
        }.start();
    }

    public static boolean isSyncFinished() {
        return !sSyncing;
    }

    /** Whether the platform copy of the apk at apkPath is older than the apk. */
    public static boolean needsLibSync(String apkPath) {
        // Uses the singleton's context, so the result is false until init or setContext has run.
        Context context = getIntance().mContext;
        if (apkPath == null || context == null) {
            return false;
        }
        return PlatSdk.getInstance().isPathOutdated(context, apkPath);
    }

    /** Whether the apps changed since the last call (cleared by asking). */
    public static boolean needsRefresh() {
        // Read and clear: of two callers after one change, only the first sees true.
        boolean refresh = sNeedsRefresh;
        sNeedsRefresh = false;
        return refresh;
    }

    /**
     * Whether the user needs set-up for pkg: apps using Google services need the device's
     * platform packages in their user.
     */
    public boolean needsUserInit(String pkg, Context context) {
        try {
            // Either the Google services meta-data key or the C2DM receive permission marks the
            // app; a package missing from the device gives false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
            if (pi.applicationInfo != null && pi.applicationInfo.metaData != null
                    && pi.applicationInfo.metaData.containsKey("com.google.android.gms.version")) {
                return true;
            }
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if ("com.google.android.c2dm.permission.RECEIVE".equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Installs into user uid the device's platform packages it does not have yet. */
    public void initUser(Context context, int uid) {
        PlatSdk sdk = PlatSdk.getInstance();
        for (String pkg : new String[]{"com.google.android.gsf", "com.google.android.gms", "com.android.vending"}) {
            String path = getGamePathOf(context, pkg);
            // A platform package absent from the device, or already installed in uid, is skipped.
            if (path != null && !sdk.isInstalled(context, pkg, uid)) {
                sdk.installPlatform(context, path, pkg, uid);
            }
        }
    }

    /** After an add: marks the records, raises the highest user id and asks the open main screen to reload its grids. */
    public void onAppAdded(Context context, String pkg, int uid, boolean arm64) {
        AppConstants constants = AppConstants.getInstance();
        constants.init(context);
        // setFlag marks the package's records in every user file, not only the one of uid.
        constants.setFlag(pkg, AppConstants.FLAG_ADDED);
        if (uid > PlatSdk.getMaxUid(context)) {
            PlatSdk.setMaxUid(context, uid);
        }
        sNeedsRefresh = true;
        Intent refresh = new Intent(context.getPackageName() + AppConstants.ACTION_INSTALL);
        // setPackage keeps the broadcast inside this app; TYPE_QUERY_INSTALLED tells the receiver
        // to reload the installed apps.
        refresh.setPackage(context.getPackageName());
        refresh.putExtra("type", AppConstants.TYPE_QUERY_INSTALLED);
        context.sendBroadcast(refresh);
    }

    /** After an install from the main screen: records pkg for uid as installed if the platform has it. */
    public void onInstalled(Context context, String pkg, int uid) {
        AppConstants constants = AppConstants.getInstance();
        constants.init(context);
        PlatSdk sdk = PlatSdk.getInstance();
        // abi 0 checks only 32-bit records, and the STATUS_INSTALLED threshold also counts records
        // still in STATUS_ADDING (2), so such a record is not rewritten here.
        if (sdk.isInstalled(context, pkg, uid) && !constants.hasRecord(pkg, 0, AppConstants.STATUS_INSTALLED, uid)) {
            // prepareApp makes sure an entry exists, so the updateRecord below has something to
            // match; updateRecord then changes every entry of pkg in that user's file.
            constants.prepareApp(pkg, uid, false);
            java.util.Map<String, String> values = new java.util.HashMap<String, String>();
            values.put("dstatus", String.valueOf(AppConstants.STATUS_INSTALLED));
            // The platform's installed path becomes the record's savepath, which pathOf then
            // prefers over the apk path.
            values.put("savepath", sdk.getInstalledPath(context, pkg, uid));
            constants.updateRecord("", pkg, values, constants.getRecordFile(uid));
        }
        constants.setFlag(pkg, AppConstants.FLAG_ADDED);
        if (uid > PlatSdk.getMaxUid(context)) {
            PlatSdk.setMaxUid(context, uid);
        }
        sNeedsRefresh = true;
    }

    /** A game keeping extra data (OBB files) on the device, which its copy cannot share. */
    public boolean isFillGame(String pkg, Context context) {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        // list() gives null for a missing or unreadable folder, which counts as no data.
        String[] files = obb.list();
        return files != null && files.length > 0;
    }

    /** Tells the user (main screen in front only) that the copy in user uid loads its own game data. */
    public void showFillDialog(final Context context, final int uid) {
        final Activity activity = context instanceof Activity ? (Activity) context : mActivity.get();
        // Shows nothing when no activity is known or the main screen is in the background.
        if (activity == null || !sForeground) {
            return;
        }
        // Posted to the main looper so the dialog is built on the UI thread whichever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, since the activity may have finished after the post
                // was made.
                if (activity.isFinishing()) {
                    return;
                }
                int id = activity.getResources().getIdentifier("core_fill_game", "string", activity.getPackageName());
                // The user is shown as uid + 1, so user 0 appears as 1.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(id, uid + 1))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    // ---------------------------------------------------------------- system state

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The package last moved to the foreground (usage stats, last minute), null when unknown. */
    public static String getTopPackage(Context context) {
        // Usage events need API 22 or later; older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return null;
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - 60 * 1000, now);
        String top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Events come in time order, so the last foreground move in the past 60 000 ms
                // wins; one Event object is reused for every read.
                top = event.getPackageName();
            }
        }
        return top;
    }

    /** {package, activity class} of the top task of this app; empty strings when unknown. */
    @SuppressWarnings("deprecation")
    public static String[] getTopActivity(Context context) {
        String[] top = new String[]{"", ""};
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            // Empty strings stay when no task is returned or any call fails.
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                top[0] = tasks.get(0).topActivity.getPackageName();
                top[1] = tasks.get(0).topActivity.getClassName();
            }
        } catch (Exception ignored) {
        }
        return top;
    }

    public static int dip2px(Context context, float dp) {
        return DensityUtil.dpToPx(context, dp);
    }

    // ---------------------------------------------------------------- shortcuts

    private static String shortcutId(GaltenorAppInfo info) {
        // Example: gameId "123", user 1 and arm64 give "game_123_1_64", so pinning the same copy
        // again reuses its id.
        return "game_" + info.getGameId() + "_" + info.getUid() + (info.isArm64() ? "_64" : "");
    }

    /** Whether a pinned shortcut of this app carries the label. */
    public static boolean hasShortcut(Context context, String label) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || label == null) {
            return false;
        }
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null) {
            return false;
        }
        // Matches on the short label only, so two copies with the same label count as one.
        for (ShortcutInfo s : sm.getPinnedShortcuts()) {
            if (s.getShortLabel() != null && label.contentEquals(s.getShortLabel())) {
                return true;
            }
        }
        return false;
    }

    /** 0 when a shortcut with the label exists, 1 otherwise. */
    public static int checkShortcut(Context context, String label) {
        return hasShortcut(context, label) ? 0 : 1;
    }

    /** The launcher Intent of a shortcut that starts info through ShortCutActivity. */
    public Intent getShortcutIntent(GaltenorAppInfo info) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(mContext.getPackageName(), ShortCutActivity.class.getName());
        // ShortCutActivity reads these extras (gameid, gamelib, user, arm64) to start the right
        // copy; NEW_TASK is needed because a launcher starts it outside any task of this app.
        intent.putExtra("gameid", info.getGameId());
        intent.putExtra("gamelib", info.getAppPackageName());
        intent.putExtra("user", info.getUid());
        intent.putExtra("arm64", info.isArm64());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Pins a launcher shortcut for info (name plus the "mate" suffix of its user). */
    @SuppressWarnings("deprecation")
    public void createShortcut(GaltenorAppInfo info) {
        Context context = mActivity.get() != null ? mActivity.get() : mContext;
        String label = info.getAppName();
        // Resource name example: user 0 looks up "mate" and user 2 looks up "mate3"; a missing
        // resource gives 0 and no suffix.
        int mateId = context.getResources().getIdentifier(
                "mate" + ((info.getUid() > 0) ? (info.getUid() + 1) : ""), "string", context.getPackageName());
        // Only local clones (cid 0) get the user suffix on their label.
        if (info.cid == 0 && mateId != 0) {
            label = label + context.getString(mateId);
        }
        Bitmap icon = info.getAppIcon();
        if (icon == null) {
            int resId = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());
            // Falls back to the app's "default_icon" drawable when the entry has no icon.
            icon = drawableToBitmap(context.getResources().getDrawable(resId));
        }
        // Redraws the icon as a copy with the user badge, so the entry's own bitmap is not
        // changed.
        icon = getIconBitmap(new BitmapDrawable(context.getResources(), icon), info.getAppPackageName(), info.getUid());
        Intent launch = getShortcutIntent(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId(info))
                    .setShortLabel(label)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(launch)
                    .build();
            // On API 26 and later the pin request is made only where the launcher supports it;
            // otherwise nothing is pinned.
            if (sm != null && sm.isRequestPinShortcutSupported()) {
                sm.requestPinShortcut(shortcut, null);
            }
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            // The older launcher broadcast is asked not to add a second shortcut with the same
            // name.
            add.putExtra("duplicate", false);
            context.sendBroadcast(add);
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable gives back its own bitmap, not a copy, so callers that draw on the
        // result must copy it first.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, which report -1, are rendered at 96 by 96 pixels.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The icon cropped to a circle. */
    public static Bitmap toRoundBitmap(BitmapDrawable drawable) {
        Bitmap src = drawable.getBitmap();
        // Example: a 100 by 80 icon gives size 80 with left 10 and top 0, so the centred square is
        // cut out.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the icon's pixels only where the circle was drawn, which gives the round
        // crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /** A fresh copy of the icon; copies in users above 0 carry their number (uid + 1) in a corner. */
    public static Bitmap getIconBitmap(BitmapDrawable drawable, String pkg, int uid) {
        Bitmap src = drawableToBitmap(drawable);
        // Copies into a mutable ARGB_8888 bitmap because drawableToBitmap may return the
        // drawable's own bitmap, and a Canvas needs a mutable one.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        if (uid > 0) {
            // Example: uid 1 shows "2" in a blue badge at the bottom right.
            drawBadge(out, String.valueOf(uid + 1), Color.rgb(0x21, 0x96, 0xF3), false);
        }
        return out;
    }

    /** The icon with count drawn in a red badge at the top right. */
    public static Bitmap drawCount(Bitmap bitmap, int count, Context context) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (count > 0) {
            // Example: 150 is shown as "99+"; a count of 0 or below leaves the copy without a
            // badge.
            drawBadge(out, count > 99 ? "99+" : String.valueOf(count), Color.RED, true);
        }
        return out;
    }

    private static void drawBadge(Bitmap bitmap, String text, int color, boolean top) {
        Canvas canvas = new Canvas(bitmap);
        // Example: on a 96 by 96 icon r is 16, so the badge is centred at x 80 and at y 16 (top)
        // or 80 (bottom).
        float r = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 6f;
        float cx = bitmap.getWidth() - r;
        float cy = top ? r : bitmap.getHeight() - r;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        // Texts of up to 2 characters get size 1.3 r; longer ones such as "99+" get 0.9 r so they
        // fit in the circle.
        paint.setTextSize(r * (text.length() > 2 ? 0.9f : 1.3f));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text on cy.
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
