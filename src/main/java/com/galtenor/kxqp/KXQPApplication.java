package com.galtenor.kxqp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.sdk.init.SdkInitManager;
import com.galtenor.kxqp.proxy.ApplicationProxyHelper;
import com.galtenor.kxqp.pay.util.HackUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class KXQPApplication extends Application {
    private static final String TAG = "KXQPApplication";

    public static final String PLATFORM_NAME="zmxnen.jar";
    public static final String PLATFORM_NAME_OLD="kxqpplatform2.jar";

    private Class AdSdkApi;
    private static final boolean SDK_CHARGER_ENABLE = true;

    private Context mContext;

    private String[] delList = new String[]{
            ".odex",
            ".dex",
    };

    private String googleid;
    private static Application sApplicationProxyInstance = null;
    private static boolean sIsGamePlugin = false;
    private static final String STATICS_CHANNEL = "200";
    private static final String STATICS_AUTHORITY = ".staticslioprovider";

    public KXQPApplication() {
    }

    /**
     * The instance is looked up by reflection and cached in a static. Any failure leaves it null,
     * so the lookup is retried on the next call.
     */
    private Application getApplicationProxyInstance() {
        if (sApplicationProxyInstance == null) {
            try {
                Class clazz = Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy");
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                sApplicationProxyInstance = (Application) getInstance.invoke(null);
            } catch (Exception e) {
            }
        }
        return sApplicationProxyInstance;
    }

    /**
     * Returns the pid of the first process whose name ends with "<package>:lbcore", or -1 when
     * none is found or the list is null.
     */
    private int remoteRunningPid(Context context) {
        // 获取运行在设备上的所有应用的列表
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();

        // 判断是否为空
        if (appProcessList != null) {
            for (int i = 0; i < appProcessList.size(); i++) {
                ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(i);

                //remote running?
                String processName = appProcess.processName;
                if (processName.endsWith(context.getPackageName() + ":lbcore")) {
                    return appProcess.pid;
                }
            }
        }

        return -1;
    }

    private void cleanUpdateFlag(int type) {
        SharedPreferences prefs;
        int updateInfo = 0;
        switch (type) {
            case JAR_TYPE_MAIN:
                // MODE_MULTI_PROCESS from API 11 on lets this process see flags committed by the
                // other processes of the package.
                prefs = getSharedPreferences("platform", Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?MODE_MULTI_PROCESS:MODE_PRIVATE);
                updateInfo = Integer.parseInt(prefs.getString("update_info", "0"));
                // update_info holds bit flags, stored as a decimal string: 0x01 service, 0x02
                // main, 0x04 platform. XOR clears the bit only because it is known to be set. For
                // example, 6 ^ 0x02 = 4. A non-numeric value makes parseInt throw.
                if ((updateInfo & 0x02) != 0) {
                    Editor ed = prefs.edit();
                    ed.putString("update_info", String.valueOf(updateInfo ^ 0x02));
                    ed.commit();
                }

                break;
            case JAR_TYPE_PLATFORM:
                prefs = getSharedPreferences("platform", Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?MODE_MULTI_PROCESS:MODE_PRIVATE);
                updateInfo = Integer.parseInt(prefs.getString("update_info", "0"));
                if ((updateInfo & 0x04) != 0) {
                    String pname = null;
                    if (PLATFORM_NEW_VM) {
                        pname = getCurProcessName(this);
                    }
                    // In new VM mode, only the :lbcore process clears the platform bit. Other
                    // processes leave it set for :lbcore to see.
                    if (!PLATFORM_NEW_VM || (pname != null && pname.endsWith(":lbcore"))) {
                        Editor ed = prefs.edit();
                        ed.putString("update_info", String.valueOf(updateInfo ^ 0x04));
                        ed.commit();
                    }
                }

                break;
            case JAR_TYPE_SERVICE:
                prefs = getSharedPreferences("platform", Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?MODE_MULTI_PROCESS:MODE_PRIVATE);
                updateInfo = Integer.parseInt(prefs.getString("update_info", "0"));
                if ((updateInfo & 0x01) != 0) {
                    Editor ed = prefs.edit();
                    ed.putString("update_info", String.valueOf(updateInfo ^ 0x01));
                    ed.commit();
                }

                break;
        }
    }

    /**
     * The service bit (0x01) is cleared first. Then every process named "<package>:lebian" is
     * killed so it restarts with the new jar.
     */
    private void killRunningServiceProcess() {
        SharedPreferences prefs;
        int updateInfo = 0;
        prefs = getSharedPreferences("platform", Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?MODE_MULTI_PROCESS:MODE_PRIVATE);
        updateInfo = Integer.parseInt(prefs.getString("update_info", "0"));
        if ((updateInfo & 0x01) != 0) {
            Editor ed = prefs.edit();
            ed.putString("update_info", String.valueOf(updateInfo ^ 0x01));
            ed.commit();

            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.processName.equals(this.getPackageName() + ":lebian")) {
                    Process.killProcess(appProcess.pid);
                }
            }
        }
    }

    /**
     * With external storage mounted, the result is a hidden folder "<external>/.<package>/", for
     * example ".../.com.example.app/". Otherwise it is "/data/data/<package>/".
     */
    public String getRootDir() {
        String rootdir = "";
        String rootdirname = getPackageName();
        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            rootdir = Environment.getExternalStorageDirectory().toString() + "/." + rootdirname + "/";
        } else {
            // 非SD模式， 进入data
            rootdir = "/data/data/" + rootdirname + "/";
        }

        return rootdir;
    }

    /**
     * appid does not affect the result. This gives the same path as getRootDir.
     */
    public String getAppRootDir(long appid) {
        String rootdir = null;
        String rootdirname = getPackageName();
        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            rootdir = Environment.getExternalStorageDirectory().toString() + "/." + rootdirname + "/";
        }

        if (rootdir == null)
            rootdir = "/data/data/" + rootdirname + "/";

        return rootdir;
    }

    /**
     * Returns false for null and for names ending in .odex or .dex, in any case (for example
     * "Classes.DEX"). Returns true for everything else.
     */
    public boolean needDel(String fName) {
        boolean flag = true;
        if (fName != null) {
            for (String end : delList) {
                if (fName.toLowerCase().endsWith(end)) {
                    flag = false;
                    break;
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Entry names are appended to the destination as they stand. A directory entry only makes its
     * own last folder. A file entry creates all missing parents. Always returns 0, and failures
     * surface as exceptions.
     */
    public int unZipFile(File srcFile, String destinationFolder) throws ZipException,
            IOException {
        int BUFFER = 1024;
        ZipFile zip = new ZipFile(srcFile);
        String newPath = destinationFolder;
        if (!newPath.endsWith(File.separator)) {
            newPath = newPath + File.separator;
        }

        Enumeration zipFiles = zip.entries();
        while (zipFiles.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFiles.nextElement();
            byte buffer[] = new byte[BUFFER];
            int size = 0;

            if (entry.isDirectory()) {
                String dirstr = newPath + entry.getName();
                File dir = new File(dirstr);
                dir.mkdir();
                continue;
            }

            BufferedInputStream bis = new BufferedInputStream(zip
                    .getInputStream(entry));

            File f = new File(newPath + entry.getName());
            f.getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(newPath
                    + entry.getName());

            BufferedOutputStream bos = new BufferedOutputStream(fos);

            while ((size = bis.read(buffer, 0, BUFFER)) != -1) {
                bos.write(buffer, 0, size);
            }
            bos.flush();
            bos.close();
            bis.close();

        }
        zip.close();

        return 0;
    }

    public void copyFile(File source, File dest) throws Exception {
        // Prevent from copy to itself
        if (source.getPath().equals(dest.getPath())) {
            return;
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        byte[] buffer = new byte[8192];
        int length = 0;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.flush();
        out.close();
    }

    private void extractSDK() {
        boolean isAssetPluginExist = false;
        String cacheDirPath = "/data/data/" + getPackageName() + File.separatorChar + ".platformcache";
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists())
            new File(cacheDirPath).mkdirs();

        GameUtilBuild compileConfig = GameUtilBuild.getIntance();
        compileConfig.setContext(this);

        final int ptype = GameUtilBuild.getPlatformType();

        String vmJarPath = cacheDirPath + File.separatorChar + PLATFORM_NAME;

        SharedPreferences prefs = getSharedPreferences("platform",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        //copy zmxnen.jar into cache
        //1. clear cache when the flavor changed. 2. first installation
        int lastPtype = prefs.getInt("ptype", -1);
        //delete cache if ptype changed
        if (lastPtype > 0 && ptype != lastPtype) {
            prefs.edit().remove("ptype").commit();
            prefs.edit().remove("version").commit();
            prefs.edit().remove("main_version").commit();
            prefs.edit().remove("share_version").commit();
        }
        //record the platform type and the bundled versions
        if (lastPtype < 0 || (ptype != lastPtype)) {
            prefs.edit().putInt("ptype", ptype).commit();

            compileConfig.saveCompVersionToFile(String.valueOf(compileConfig.getCompVersion()));
            //保存main版本号到文件
            compileConfig.saveMainVersionToFile(String.valueOf(compileConfig.getMainVersion()));
        }

        String lastVersion = prefs.getString("version", "-1");
        String lastMainVersion = prefs.getString("main_version", "-1");

        int currentVersion = Integer.parseInt(compileConfig.getCurrentCompVersion());
        // A bundled platform version newer than the stored one forces the cached jar to be
        // deleted, so it is copied again from assets below. A changed platform type removes
        // "version" above, which reads as -1 and always triggers this.
        if (Integer.parseInt(lastVersion) < compileConfig.getCompVersion()) {
            File targetTmp = new File(vmJarPath);
            if (targetTmp.exists()) {
                targetTmp.delete();
            }

            //如果是更新的情况, 可能引起远程进程挂掉，需要杀掉远程的lbcore进程
            String currentProcessName = getCurProcessName(this);
            boolean isInMain = TextUtils.equals(currentProcessName, getPackageName());
            if (isInMain) {
                int remotepid = remoteRunningPid(this);
                Log.d(TAG, "remote pid = " + remotepid);
                if (remotepid > 0) {
                    Process.killProcess(remotepid);
                }
            }

            File oldJar = new File(cacheDirPath + File.separatorChar + PLATFORM_NAME_OLD);
            if (oldJar.exists()) {
                oldJar.delete();
            }
        }

        int currentMainVersion = Integer.parseInt(compileConfig.getCurrentMainVersion());
        if (Integer.parseInt(lastMainVersion) < compileConfig.getMainVersion()) {
            File targetTmp = new File(cacheDirPath + File.separatorChar + "taapp.jar");
            if (targetTmp.exists()) {
                targetTmp.delete();
            }
            File targetTmp1 = new File(cacheDirPath + File.separatorChar + "main.jar");
            if (targetTmp1.exists()) {
                targetTmp1.delete();
            }
        }

        // isAssetPluginExist is true only when both zmxnen.jar and taapp.jar open from assets. If
        // either is missing, neither jar is extracted.
        try {
            InputStream in = getAssets().open(PLATFORM_NAME);
            in.close();
            in = getAssets().open("taapp.jar");
            in.close();
            isAssetPluginExist = true;
        } catch (IOException e) {

        }

        if (isAssetPluginExist) {
            File vmJarTmp = new File(vmJarPath);
            // A final jar that already exists is never rewritten here. Refreshing it depends on
            // the version check above having deleted it.
            if (!vmJarTmp.exists()) {
                try {
                    // The copy goes to a ".tmp" file and is renamed afterwards, so an interrupted
                    // copy never appears under the final name that the exists() check looks for.
                    File vmJarTmp1 = new File(vmJarPath + ".tmp");
                    if (vmJarTmp1.exists()) {
                        vmJarTmp1.delete();
                    }
                    OutputStream out = new FileOutputStream(vmJarTmp1);
                    InputStream in = getAssets().open(PLATFORM_NAME);

                    byte[] buf = new byte[1024];
                    int len = in.read(buf);
                    while (len > 0) {
                        out.write(buf, 0, len);
                        len = in.read(buf);
                    }
                    out.flush();
                    in.close();
                    out.close();

                    //Change vm.jar permission.
                    String chmod = "chmod 755 " + vmJarTmp1;
                    Runtime.getRuntime().exec(chmod);

                    // The version is committed before the rename. A later run compares against
                    // this value, not against the file.
                    Editor ed = prefs.edit();
                    ed.putString("version", String.valueOf(compileConfig.getCompVersion()));
                    ed.commit();

                    mPlatUpgraded = true;
                    if (!vmJarTmp1.renameTo(new File(vmJarPath))) {
                        throw new Exception("vmJar rename failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String mJarPath = cacheDirPath + File.separatorChar + "taapp.jar";
            File mJarTmp = new File(mJarPath);
            if (!mJarTmp.exists()) {
                try {
                    File mJarTmp1 = new File(mJarPath + ".tmp");
                    if (mJarTmp1.exists()) {
                        mJarTmp1.delete();
                    }
                    OutputStream out = new FileOutputStream(mJarTmp1);
                    InputStream in = getAssets().open("taapp.jar");

                    byte[] buf = new byte[1024];
                    int len = in.read(buf);
                    while (len > 0) {
                        out.write(buf, 0, len);
                        len = in.read(buf);
                    }
                    out.flush();
                    in.close();
                    out.close();

                    //Change main jar permission.
                    String chmod = "chmod 755 " + mJarTmp1;
                    Runtime.getRuntime().exec(chmod);

                    Editor ed = prefs.edit();
                    ed.putString("main_version", String.valueOf(compileConfig.getMainVersion()));
                    ed.commit();

                    if (!mJarTmp1.renameTo(new File(mJarPath))) {
                        throw new Exception("main_jar rename failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //如果有服务更新标记, 则杀死:lebian服务进程
        killRunningServiceProcess();
    }

    /**
     * PLATFORM_NEW_VM selects whether jars load in attachBaseContext (true) or in onCreate
     * (false).
     */
    private static boolean PLATFORM_NEW_VM = true;
    private static boolean SYNC_FILE_EXIST = false;
    private static boolean mPlatUpgraded = false;

    /**
     * Returns null when the process list is null or has no entry with this pid. Callers check for
     * null before matching suffixes.
     */
    private String getCurProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                if (appProcess != null && appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }

    /**
     * Load types for loadPlatform and cleanUpdateFlag. Each maps to one update_info bit: main
     * 0x02, platform 0x04, service 0x01.
     */
    private static final int JAR_TYPE_MAIN = 0;
    private static final int JAR_TYPE_PLATFORM = 1;
    private static final int JAR_TYPE_SERVICE = 2;

    /**
     * Main and service load taapp.jar and run extractSDK first. Platform loads zmxnen.jar and
     * relies on an earlier extraction. Returns true only when the jar exists and HackUtil returns
     * a class loader.
     */
    private boolean loadPlatform(int loadtype) {
        boolean rval = false;
        ClassLoader appCls = KXQPApplication.class.getClassLoader();

        String name = PLATFORM_NAME;

        GameUtilBuild compileConfig = GameUtilBuild.getIntance();
        compileConfig.setContext(this);

        int currentVersion;
        boolean bNeedExtract = true;

        switch (loadtype) {
            case JAR_TYPE_MAIN:
            case JAR_TYPE_SERVICE:
                name = "taapp.jar";
                currentVersion = Integer.parseInt(compileConfig.getCurrentMainVersion());
                bNeedExtract = true;

                extractSDK();

                cleanUpdateFlag(loadtype);
                break;
            case JAR_TYPE_PLATFORM:
                currentVersion = Integer.parseInt(compileConfig.getCurrentCompVersion());
                bNeedExtract = true;

                cleanUpdateFlag(loadtype);

                SharedPreferences prefs;
                int updateInfo = 0;
                prefs = getSharedPreferences("platform", Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB?MODE_PRIVATE:MODE_MULTI_PROCESS);
                updateInfo = Integer.parseInt(prefs.getString("update_info", "0"));
                name = PLATFORM_NAME;
                break;
        }

        String cacheDirPath = "/data/data/" + getPackageName() + File.separatorChar + ".platformcache";

        String vmJarPath = cacheDirPath + File.separatorChar + name;
        File vmJar = new File(vmJarPath);
        if (vmJar.exists()) {
            String folder = vmJar.getParent();
            // Native libraries go to "lib" for the platform jar and to "lib_main" for taapp.jar.
            String lib = folder + "/lib_main";
            switch (loadtype) {
                case JAR_TYPE_PLATFORM:
                    lib = folder + "/lib";
                    break;
                case JAR_TYPE_MAIN:
                case JAR_TYPE_SERVICE:
                    lib = folder + "/lib_main";
                default:
                    break;
            }

            File libTest = new File(lib);
            // With Java precedence, mkdirs runs whenever the path is not a directory.
            if (libTest != null && !libTest.exists() || !libTest.isDirectory()) {
                libTest.mkdirs();
            }

            appCls = HackUtil.addJarToClassLoaderList(vmJarPath, folder, lib, appCls, false, bNeedExtract);
            if (appCls != null) {
                rval = true;
            }

            // Once the jar is on the class loader, the leftover main.dex or kxqpplatform2.dex
            // beside it is deleted. replaceAll takes a regex, and here the pattern matches the
            // file name in the path.
            switch (loadtype) {
                case JAR_TYPE_MAIN:
                case JAR_TYPE_SERVICE:
                    String dexPath01 = vmJarPath.replaceAll("taapp.jar", "main.dex");
                    File dexFile = new File(dexPath01);
                    if (dexFile.exists()) {
                        dexFile.delete();
                    }
                    break;
                case JAR_TYPE_PLATFORM:
                    String dexPath00 = vmJarPath.replaceAll(PLATFORM_NAME, "kxqpplatform2.dex");
                    File dexFile1 = new File(dexPath00);
                    if (dexFile1.exists()) {
                        dexFile1.delete();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.d(TAG, "load(" + vmJarPath + ") not exist!");
        }
        return rval;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        String pname = getCurProcessName(this);
        // The :olle process only initialises the SDK. It skips proxy forwarding, jar loading and
        // statistics setup.
        boolean loginShare = pname != null && pname.endsWith(":olle");
        if (loginShare) {
            SdkInitManager.getInstance().init(this);
            return;
        }

        ApplicationProxyHelper.getInstance();
        // In new VM mode, every process other than the main one forwards onCreate to the proxy
        // application, whose base context was attached in attachBaseContext.
        if (PLATFORM_NEW_VM && pname != null && !pname.equals(getApplicationContext().getPackageName())) {
            Application proxy = ApplicationProxyHelper.getProxyApplication();
            if (proxy != null) {
                proxy.onCreate();
            }
        }
        // In new VM mode, :lbcore counts as a game plugin process, so it gets proxy forwarding for
        // terminate and configuration changes.
        boolean isGamePlugin = pname != null && (pname.contains(":platform.gameplugin") || (PLATFORM_NEW_VM && pname.contains(":lbcore")));
        sIsGamePlugin = isGamePlugin;
        if (!isGamePlugin) {
            if (!PLATFORM_NEW_VM) loadPlatform(pname != null && pname.endsWith(":lebian") ? JAR_TYPE_SERVICE : JAR_TYPE_MAIN);
            else SdkInitManager.getInstance().init(this);
        } else {
            //trigger lbcore:platform process init platform manager
            if (!PLATFORM_NEW_VM) loadPlatform(JAR_TYPE_PLATFORM);
            if (pname != null && pname.contains(":lbcore")) {
                SdkInitManager.getInstance().init(this);
            }
        }

        String sdkPkgName = getApplicationContext().getPackageName();
        SharedPreferences prefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB?MODE_PRIVATE:MODE_MULTI_PROCESS);
        boolean gamecenterFirstStart = prefs.getBoolean("gameCenterFirstStart", true);

        //init statistics sdk basic info in the main process
        if (pname != null && pname.equals(sdkPkgName)) {
            try {
                Class sdkClass = Class.forName("com.galtenor.kxqp.sdk.StaticSdk", false, getApplicationContext().getClassLoader());

                Method getInstance = sdkClass.getDeclaredMethod("getInstance", Context.class);
                Object ssdk = getInstance.invoke(sdkClass, this);

                Method init = sdkClass.getDeclaredMethod("initBasicInfo", String.class, String.class, String.class, int.class);
                // The authority is "<package>.staticslioprovider". The last argument is 1 while
                // gameCenterFirstStart is unset or true.
                init.invoke(ssdk, sdkPkgName, sdkPkgName + STATICS_AUTHORITY, STATICS_CHANNEL, gamecenterFirstStart ? 1 : 0);
            } catch (Exception e) {
                Log.d(TAG, "init staticslio error:" + e);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Forwarding happens only in game plugin processes, through the reflectively cached
        // instance.
        if (sIsGamePlugin) {
            Application proxy = getApplicationProxyInstance();
            if (proxy != null) {
                proxy.onTerminate();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // The process name lookup needs the base context, so it must come after
        // super.attachBaseContext.
        String pname = getCurProcessName(this);
        boolean loginShare = pname != null && pname.endsWith(":olle");
        if (loginShare) {
            return;
        }

        ApplicationProxyHelper proxyHelper = ApplicationProxyHelper.getInstance();
        // The jars are loaded here, before onCreate, so their classes can be found when onCreate
        // and the proxy run.
        if (PLATFORM_NEW_VM) {
            boolean isGamePlugin = pname != null && (pname.contains(":platform.gameplugin") || pname.contains(":lbcore"));
            sIsGamePlugin = isGamePlugin;
            if (!isGamePlugin) {
                loadPlatform(pname != null && pname.endsWith(":lebian") ? JAR_TYPE_SERVICE : JAR_TYPE_MAIN);
                // Non-plugin processes with a known name load both the main or service jar and the
                // platform jar.
                if (pname != null) loadPlatform(JAR_TYPE_PLATFORM);
            } else {
                //trigger lbcore:platform process init platform manager
                loadPlatform(JAR_TYPE_PLATFORM);
            }
            if (pname != null && !pname.equals(getPackageName())) {
                // The host context is set before the proxy's attachBaseContext is invoked with the
                // same base. Errors there are printed and do not stop startup.
                proxyHelper.hostContext = this;
                Application proxy = ApplicationProxyHelper.getProxyApplication();
                if (proxy != null) {
                    try {
                        ApplicationProxyHelper.invokeMethod(proxy, "attachBaseContext", new Class[]{Context.class}, new Object[]{base});
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sIsGamePlugin) {
            Application proxy = getApplicationProxyInstance();
            if (proxy != null) {
                proxy.onConfigurationChanged(newConfig);
            }
        }
    }
}
