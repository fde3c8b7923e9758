/*
 * Runs a one-time cleanup of login plugin packages across all users. For each user from 0 to the
 * max user id, it looks in that user's plugin directory for a folder per known login package. When
 * a folder exists but the package is neither in the user's app list nor reported installed by
 * AppStateUtil, the package is deleted for that user and its folder is made again. A preference
 * flag keeps the work from running again once it has completed.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.helper.ApplicationProxyHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.io.File;
import java.util.ArrayList;

public class RestoreUtil {

    private RestoreUtil() {

    }

    private static RestoreUtil instance;

    public static RestoreUtil getInstance() {
        if (instance == null) {
            instance = new RestoreUtil();
        }
        return instance;
    }

    /**
     * 移除异常的登录插件
     * @param context
     */
    public void restoreLoginPackages(Context context) {
        // The default is true, so the cleanup runs until it completes once. The flag is cleared
        // only on the enabled-plugin path, so a disabled plugin leaves the cleanup pending for the
        // next call.
        boolean restore = ApplicationProxyHelper.getBoolean(context, "sundry_config", "key_restore_lg", true);
        if (!restore) return; //只执行一次
        if (GameUtil.isLoginPluginEnabled()) {
            GameUtil.getIntance().init(context);
            int maxUserId = PlatSdk.getMaxUserId(context);
            // User 0 uses this directory directly, and user n uses the subdirectory n. Example for
            // user 2: /data/data/<host>/gameplugins/2/<loginPkg>/.
            String pluginPath = "/data/data/" + context.getPackageName() + "/gameplugins/";
            for (int i = 0; i <= maxUserId; i ++) {
                ArrayList<GaltenorAppInfo> installedApp = InitialData.getInstance(context).getAppList(-1, i, true);
                String temp = "";
                if (i > 0) {
                    temp = i + "/";
                }
                File userDirectory = new File(pluginPath + temp);
                boolean exists = userDirectory.exists();
                // Users without a plugin directory are skipped entirely.
                if (exists) {
                    for (String loginPkg : GameUtil.loginPackages) {
                        File loginPkgDir = new File(pluginPath + temp + loginPkg + "/");
                        Log.d("RestoreUtils", "loginPkgDir = " + loginPkgDir.getAbsolutePath());
                        exists = loginPkgDir.exists();
                        if (exists) {
                            boolean isInstalled = false;
                            for (GaltenorAppInfo info : installedApp) {
                                String packageName = info.getAppPackageName();
                                if (loginPkg.equals(packageName)) {
                                    isInstalled = true;
                                    break;
                                }
                            }
                            Log.d("RestoreUtils", "exists = " + isInstalled);
                            // A package counts as stale only if both checks fail: the user's app
                            // list and AppStateUtil.isInstalled. The delete targets user i, and
                            // the directory is then created again.
                            if (!isInstalled) {//是否安装过
                                boolean propertyInstalled = AppStateUtil.isInstalled(context, loginPkg);
                                if (!propertyInstalled) {
                                    Log.d("RestoreUtils", "removeErrorLoginSdk: delete");
                                    PlatSdk.getInstance().deleteApp(context, loginPkg, 0, i);
                                    loginPkgDir.mkdirs();
                                }
                            }
                        }
                    }
                }
            }
            ApplicationProxyHelper.putBoolean(context, "sundry_config", "key_restore_lg", false);
        }
    }

}
