/*
 * Stand-in for the virtual-app platform's app manager (part of the platform engine, which this
 * build does not ship). attach/init bind it to the application; the queries (users, apps of a
 * user, versions, intent resolution) are answered from the install record kept by the PlatSdk
 * stand-in and from the PackageManager. It runs no virtual users.
 */
package com.galtenor.kxqp.init;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.util.SparseArray;

import com.galtenor.kxqp.PlatSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppInitManager {
    private static final String TAG = "AppInitManager";
    private static AppInitManager sInstance;

    private Application host;
    private Application app;
    private boolean initialised;

    public static synchronized AppInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppInitManager();
        }
        return sInstance;
    }

    /** Attaches the platform to the host application; must come before init. */
    public void attach(Application host, Application app) {
        this.host = host;
        this.app = app;
        PlatSdk.getInstance().attach(host);
    }

    /** Starts the platform for app (once per process). */
    public void init(Application app) {
        if (host == null) {
            throw new IllegalStateException("attach must come before init");
        }
        this.app = app;
        PlatSdk.getInstance().attach(app);
        initialised = true;
        Log.d(TAG, "platform ready, users " + java.util.Arrays.toString(PlatSdk.getUserIds(app)));
    }

    private Context context() {
        if (app == null) {
            throw new IllegalStateException("platform not attached");
        }
        return app;
    }

    /** versionName of the copy of gameLib installed for userId, null when it is not installed. */
    public String getOriginPackageVersion(int userId, String gameLib, int flags) {
        return PlatSdk.getVersionName(context(), gameLib, userId);
    }

    /** The apps of userId, keyed by position; each map holds "pkg", "path" and "version". */
    public SparseArray<HashMap<String, Object>> getAppsOfUser(int userId) {
        SparseArray<HashMap<String, Object>> out = new SparseArray<HashMap<String, Object>>();
        List<HashMap<String, Object>> apps = PlatSdk.getApps(context(), userId);
        for (int i = 0; i < apps.size(); i++) {
            out.put(i, apps.get(i));
        }
        return out;
    }

    public int[] getUserIds() {
        return PlatSdk.getUserIds(context());
    }

    /** Activities for intent among the apps installed for userId. */
    public List<ResolveInfo> queryIntent(Context context, int userId, Intent intent) {
        List<ResolveInfo> out = new ArrayList<ResolveInfo>();
        PlatSdk sdk = PlatSdk.getInstance();
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String pkg = ri.activityInfo != null ? ri.activityInfo.packageName : null;
            if (pkg != null && sdk.isInstalled(context, pkg, userId)) {
                if (ri.resolvePackageName == null) {
                    ri.resolvePackageName = pkg;
                }
                out.add(ri);
            }
        }
        return out;
    }

    /** Forwards the broadcast intent to those of packages installed in the platform. */
    public void forwardBroadcast(Intent intent, ArrayList<String> packages) {
        Context context = context();
        PlatSdk sdk = PlatSdk.getInstance();
        int[] users = getUserIds();
        for (String pkg : packages) {
            for (int uid : users) {
                if (sdk.isInstalled(context, pkg, uid)) {
                    Intent forward = new Intent(intent);
                    forward.setPackage(pkg);
                    try {
                        context.sendBroadcast(forward);
                    } catch (Exception e) {
                        Log.w(TAG, "cannot forward " + intent.getAction() + " to " + pkg + ": " + e);
                    }
                    break;
                }
            }
        }
    }
}
