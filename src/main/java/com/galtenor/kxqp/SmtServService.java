/*
 * Runs as a long-lived Android service that takes command intents in onStartCommand, sorts them by
 * action string, and either handles them at once or hands them to the main-thread handler as
 * messages, often after a delay. Adding, repairing, reinstalling, starting and removing packages
 * go through PlatSdk and AppConstants. The platform is first loaded through AppInitManager and
 * recorded with GameUtil.setPlatformLoaded. The add paths run on worker threads and end with an
 * ".action.addList.done" broadcast, setting state to STATE_READY. Statistics go out as handler
 * messages or from UploadTask on a timer, and static fields such as context, state, currPkg,
 * userType and bannerStyle are shared by the handler, the worker threads and the timer tasks.
 */
package com.galtenor.kxqp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.notification.NotificationHelper;
import com.galtenor.kxqp.sdk.StatisticConstants;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.kxqp.swipe.SwipeGestureHelper;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.SelectActivity;
import com.galtenor.kxqp.util.PackageChecker;
import com.galtenor.staticslio.StatisticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate must run before anything else touches the static context, because the handler, timer
 * tasks, worker threads and binding code all read it without a null check.
 */
public class SmtServService extends Service {
    /**
     * Set to this service in onCreate and kept in a static, so code on other threads and in other
     * instances reads the most recent one; it is null until the first onCreate.
     */
    private static Context context;
    private static final String TAG = "SmtServService";
    /**
     * Gates the verbose Log.d calls only; the Log.e calls and several Log.d calls in the add and
     * plta64 paths log whatever its value.
     */
    private static boolean DEBUG = false;
    /**
     * Created only when userType is not 0 and bannerStyle is -1. The init action cancels it once a
     * banner style is known, and onDestroy cancels it too.
     */
    private Timer pollTimer;
    /**
     * Drives UploadTask, first after 180000 ms and then every 600000 ms; rebuilt with a 3000 ms
     * first delay when onStartCommand sees the clock move back.
     */
    private Timer uploadTimer;
    /**
     * Taken from the "stop" extra of each non-null start intent and reset by a null one; onDestroy
     * restarts SmtCService only while it is false.
     */
    private boolean stopRequested = false;
    /**
     * Cached by showUsageDialog and cleared by either button, so a dialog is built again only
     * after the user has dismissed the previous one with a button.
     */
    private AlertDialog dialog = null;
    /**
     * Static, so one connection outlives service instances; bindSmtService creates it lazily and
     * unbindSmtService clears it.
     */
    private static ServiceConnection smtConnection = null;
    /**
     * Set when the binding to SmtCService connects and cleared on disconnect or unbind;
     * unbindSmtService does nothing while it is null.
     */
    private static IScService scService = null;
    /**
     * The binder handed to every client by onBind.
     */
    private IBinder helper = new ServSvcHelper();
    /**
     * Fetched and initialised once, on the first onStartCommand.
     */
    AppConstants appManager = null;
    private static String cachedName = null;
    /**
     * state moves from -1 (before onCreate) to 0 in onCreate, to 1 while an addApps action is
     * pending, and to this value once an add has finished or been given up.
     */
    public static int STATE_READY = 2;
    public static int state = -1;
    /**
     * Overwritten in onCreate from SwipeGestureHelper; -1 counts as unknown, and the upload code
     * re-reads it while it stays -1.
     */
    private static int userType = 1;
    /**
     * -1 means no banner style yet; 0, 1 and 2 select the labels "A", "B" and "C" in the basic
     * info uploads and take priority over userType.
     */
    private static int bannerStyle = -1;
    public static long lastSrvTime = 0;
    public static boolean statusFlag = false;
    public static boolean enabled = true;
    public static boolean active = true;
    public static boolean pendingFlag = false;
    /**
     * Last foreground package other than this app, written by the polling thread. Comparing
     * against it keeps SelectActivity from being launched again while the same app stays in front.
     */
    public static String currPkg;
    /**
     * Read from the "hello" preferences once, on the first onStartCommand.
     */
    private int useIgnored = -1;
    /**
     * Worked out at the end of onCreate from userType, bannerStyle and the stored defSet.
     */
    private boolean needBanner = true;
    /**
     * Read from the "folder" preferences only when userType and bannerStyle are both -1;
     * UploadTask uses it to pick a label when userType is still -1.
     */
    int defSet = -1;
    /**
     * Source tag from the plta64 intent's "from" extra. addApps and addPriApp copy it into their
     * done broadcasts; plta64 types 1, 4 and 6 set it.
     */
    private int from;
    /**
     * Guards plta64 types 1 and 4: set before addApps starts and cleared on its worker thread, so
     * requests that arrive in between are dropped, not queued.
     */
    private boolean addingApps = false;
    /**
     * The no-argument Handler binds to the Looper of the thread building the service, the main
     * thread, so every case below runs there and may touch UI such as the dialog.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) {
                Log.d(TAG, "handleMessage: msg = " + msg);
            }
            // Shared by cases 4 and 6, which both read a package list from msg.obj.
            String recomApps = null;
            switch (msg.what) {
                case 1:
                    // Case 1 ends this app's own process at once; nothing after it in the handler
                    // runs.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 2:
                    // Case 2 prepares GameUtil and then starts a polling thread. Each case-2
                    // message starts another thread, and the loop has no exit, so each one runs
                    // for the life of the process.
                    final GameUtil gameUtil = GameUtil.getIntance();
                    gameUtil.init(context);
                    // keeps polling the foreground app and offers SelectActivity for newly opened ones
                    new Thread() {
                        @Override
                        public void run() {
                            while (true) {
                                // The launcher packages are collected on every pass, so a newly
                                // installed or changed home app is picked up. If the query throws,
                                // the map stays partly filled or empty for that pass.
                                final PackageManager packageManager = context.getPackageManager();
                                String currPkg = GameUtil.getTopPackage(context);
                                Map<String, Boolean> pkgMap = new HashMap<String, Boolean>();
                                try {
                                    Intent home = new Intent(Intent.ACTION_MAIN);
                                    home.addCategory(Intent.CATEGORY_HOME);
                                    List<ResolveInfo> list = packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY);
                                    for (int i = 0; i < list.size(); i++) {
                                        ResolveInfo ri = list.get(i);
                                        if (DEBUG) {
                                            Log.d(TAG, "MSG_CHECK_ACTIVITY() CATEGORY_HOME : packageName = " + ri.activityInfo.packageName);
                                        }
                                        pkgMap.put(ri.activityInfo.packageName, true);
                                    }
                                } catch (Exception ignored) {
                                }
                                if (DEBUG) {
                                    Log.d(TAG, "MSG_CHECK_ACTIVITY: tActivity = " + currPkg + ", mCurrPkg = " + SmtServService.currPkg);
                                }
                                // The "folder" preferences hold one boolean per package. A missing
                                // key reads as true, so only a package set to false is kept from
                                // getting SelectActivity.
                                SharedPreferences sp1;
                                // With MODE_MULTI_PROCESS, flags written by another process are
                                // re-read on each pass.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    sp1 = context.getSharedPreferences("folder", Context.MODE_PRIVATE);
                                } else {
                                    sp1 = context.getSharedPreferences("folder", Context.MODE_MULTI_PROCESS);
                                }
                                // SelectActivity opens only when all of these hold: a package was
                                // found, it is not a launcher, not this app, differs from the last
                                // recorded package, and its folder flag is not false.
                                if (currPkg != null && pkgMap.get(currPkg) == null) {
                                    if (!currPkg.equals(context.getPackageName())) {
                                        if (!currPkg.equals(SmtServService.currPkg)) {
                                            boolean shouldEnabled = sp1.getBoolean(currPkg, true);
                                            if (shouldEnabled) {
                                                // Recorded before the 100 ms wait and the launch, so
                                                // the next pass already sees this package as current
                                                // and does not launch SelectActivity a second time.
                                                SmtServService.currPkg = currPkg;
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // FLAG_ACTIVITY_NEW_TASK is required to start an
                                                // activity from a service context; the package
                                                // travels in the "pkg" extra.
                                                Intent intent = new Intent(context, SelectActivity.class);
                                                intent.putExtra("pkg", currPkg);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                }
                                // Every foreground package except this app is recorded, launchers
                                // included. Example: app X, then launcher L, then X again. The
                                // pass on L stores L, so X differs once more and SelectActivity
                                // opens again.
                                if (currPkg != null && !currPkg.equals(context.getPackageName())) {
                                    SmtServService.currPkg = currPkg;
                                }
                                try {
                                    // A 20 ms pause between passes; together with the 100 ms wait
                                    // before a launch, it sets how quickly a newly opened app is
                                    // noticed.
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    break;
                case 3:
                    String pkg = context.getPackageName();
                    // Case 3 looks up its strings by resource name at run time; getIdentifier
                    // returns 0 when no resource of that name and type exists in this package.
                    int id = context.getResources().getIdentifier("usage_pemission_grant", "string", pkg);
                    String showUsage = context.getResources().getString(id);
                    id = context.getResources().getIdentifier("grant", "string", pkg);
                    String grant = context.getResources().getString(id);
                    id = context.getResources().getIdentifier("exit_dialog_no", "string", pkg);
                    String no = context.getResources().getString(id);
                    // A null title leaves the dialog without one; the three strings fill the
                    // message and the two buttons.
                    showUsageDialog(null, showUsage, grant, no);
                    break;
                case 4:
                    // Case 4 sends the first basic info upload only once per install; FIRST_SENT
                    // in the "UPLOADTIME" preferences records that it went out.
                    SharedPreferences firstPref = context.getSharedPreferences("UPLOADTIME", Context.MODE_PRIVATE);
                    if (!firstPref.getBoolean("FIRST_SENT", false)) {
                        if (userType == -1) {
                            userType = SwipeGestureHelper.getUserType(context);
                        }
                        if (bannerStyle == -1) {
                            bannerStyle = SwipeGestureHelper.getBannerStyle(context);
                        }
                        // bannerStyle wins when it is 0, 1 or 2; otherwise userType 0 gives "C", 2
                        // gives "B", and anything else stays "A". Example: bannerStyle -1 and
                        // userType 2 give "B".
                        String abc = "A";
                        if (bannerStyle == 0) {
                            abc = "A";
                        } else if (bannerStyle == 1) {
                            abc = "B";
                        } else if (bannerStyle == 2) {
                            abc = "C";
                        } else if (userType == 0) {
                            abc = "C";
                        } else if (userType == 2) {
                            abc = "B";
                        }
                        // The last argument is true here and false in UploadTask, matching the
                        // isNew values in the two log lines.
                        StatisticsManager.getInstance(context).upLoadBasicInfoStaticData("105", "200", false, abc, true);
                        Log.e(TAG, "basic info upload when isNew=true");
                        // Keeps an UPDATA_TIME that is already stored and otherwise stores now,
                        // which starts the 8-hour window UploadTask measures from.
                        long updata_time = firstPref.getLong("UPDATA_TIME", System.currentTimeMillis());
                        firstPref.edit().putLong("UPDATA_TIME", updata_time).commit();
                        firstPref.edit().putBoolean("FIRST_SENT", true).commit();
                    }
                    Log.e("SmtServService", "in_recomapp");
                    // msg.obj carries the comApkNames extra of the upload action as a
                    // comma-separated list and must be non-null here; each entry gets its own
                    // upload.
                    recomApps = (String) msg.obj;
                    String[] apps = recomApps.split(",");
                    for (int i = 0; i < apps.length; i++) {
                        UploadstaticData.uploadDataForBase(context, "460", apps[i], "recom_app_f000", "1");
                    }
                    break;
                case 5:
                    // Case 5 reports one tap on the add button, queued 3000 ms after the
                    // recom_app_add action.
                    Log.e("SmtServService", "in_add");
                    UploadstaticData.uploadDataForBase(context, "460", "recom_app_add", "1");
                    break;
                case 6:
                    // Case 6 splits on ';', unlike the commas of case 4. The addApps action sends
                    // the pkgs list here after 30000 ms, and the app_select action sends its list
                    // at once.
                    recomApps = (String) msg.obj;
                    String[] apps2 = recomApps.split(";");
                    for (int i = 0; i < apps2.length; i++) {
                        UploadstaticData.uploadDataForBase(context, "460", apps2[i], "recom_app_selected", "1");
                    }
                    break;
                case 7:
                    // Case 7 uploads the referrer string that the referrer action queued 30000 ms
                    // earlier.
                    String referrer = (String) msg.obj;
                    UploadstaticData.uploadDataForBase(context, "483", referrer, "k001", "1");
                    break;
                // Both codes share one body: MSG_LOAD_PLT is the first try, MSG_LOAD_PLT2 the one
                // retry. If the platform loaded, the packages are added; otherwise the first try
                // schedules the retry and the retry gives up.
                case MSG_LOAD_PLT2:
                case MSG_LOAD_PLT:
                    try {
                        Log.d(TAG, "MSG_LOAD_PLT GameUtil.isPlatformLoaded() = " + GameUtil.isPlatformLoaded());
                        // Loading happens at most once per process, because GameUtil records
                        // success; an exception leaves the flag false and falls through to the
                        // retry logic.
                        if (!GameUtil.isPlatformLoaded()) {
                            AppInitManager appInitManager = AppInitManager.getInstance();
                            appInitManager.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                            appInitManager.init((Application) getApplicationContext());
                            GameUtil.setPlatformLoaded(true);
                            Log.d(TAG, "MSG_LOAD_PLT after msg.obj = " + msg.obj);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (GameUtil.isPlatformLoaded()) {
                        pkg = (String) msg.obj;
                        addAppsList(pkg);
                    } else {
                        if (msg.what == MSG_LOAD_PLT) {
                            // Dropping any pending retry first keeps retries from piling up when
                            // several add requests fail in a row.
                            handler.removeMessages(MSG_LOAD_PLT2);
                            Message message2 = handler.obtainMessage(MSG_LOAD_PLT2);
                            // The retry carries the same package list and arguments, so a later
                            // success adds exactly what was first asked for.
                            message2.obj = msg.obj;
                            message2.arg1 = msg.arg1;
                            message2.arg2 = msg.arg2;
                            handler.sendMessageDelayed(message2, 500);
                        } else {
                            // After the second failure the done broadcast still goes out, without
                            // a "from" extra, and state becomes STATE_READY, so whoever waits on
                            // the add is not left waiting.
                            Intent done = new Intent(getPackageName() + ".action.addList.done");
                            sendBroadcast(done);
                            state = STATE_READY;
                        }
                    }
                    break;
                case 8:
                    // Case 8 is queued by onCreate 3000 ms after creation, so the binding to
                    // SmtCService starts after the rest of startup.
                    bindSmtService();
                    break;
                case 9:
                    // Cases 9, 10 and 11 count views of the permission, choice and guide pages;
                    // the t490 action queues them from its boolean extras.
                    UploadstaticData.uploadDataForBase(context, "490", "permi_page", "1");
                    break;
                case 10:
                    UploadstaticData.uploadDataForBase(context, "490", "choice_page", "1");
                    break;
                case 11:
                    UploadstaticData.uploadDataForBase(context, "490", "guide_page", "1");
                    break;
                // The four attribution cases forward data queued 20000 ms earlier by the appsflyer
                // action. FB travels in msg.obj; the others use a Bundle that also carries
                // "agency".
                case MSG_APPSFLYER_FB: {
                    String fbStaticData = (String) msg.obj;
                    UploadstaticData.uploadDataForBase(context, "483", fbStaticData, "k001", "1");
                    break;
                }
                case MSG_APPSFLYER_ADWORDS: {
                    Bundle bundle = msg.getData();
                    String adwordsStaticData = bundle.getString("adwords_staticData");
                    String agency = bundle.getString("agency");
                    UploadstaticData.uploadDataForBase(context, "483", adwordsStaticData, "k001", "1", agency);
                    break;
                }
                case MSG_APPSFLYER_TWITTER: {
                    Bundle bundle = msg.getData();
                    String Twitter_staticData = bundle.getString("twitter_staticData");
                    String agency = bundle.getString("agency");
                    UploadstaticData.uploadDataForBase(context, "483", Twitter_staticData, "k001", "1", agency);
                    break;
                }
                case MSG_APPSFLYER_OTHER_INSTALL: {
                    Bundle otherBundle = msg.getData();
                    String otherInstallStaticData = otherBundle.getString("OtherInstall_staticData");
                    String agency = otherBundle.getString("agency");
                    UploadstaticData.uploadDataForBase(context, "483", otherInstallStaticData, "k001", "1", agency);
                    break;
                }
            }
        }
    };

    /**
     * The install runs on a worker thread. The toast is posted to handler because it needs the
     * main Looper. The success text is shown only when installApk succeeded. The foreground state
     * entered by the plta64 action is left afterwards.
     */
    private void repairApp(final Context context, final String pkg, final int uid) {
        new Thread() {
            @Override
            public void run() {
                final boolean ret = PlatSdk.getInstance().installApk(context, pkg, false, uid);
                Log.d(TAG, "ret=" + ret);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ret) {
                            return;
                        }
                        String successText = StringResolver.getString(context, "repair_success");
                        Toast.makeText(context, successText, Toast.LENGTH_SHORT).show();
                    }
                });
                // Runs on the worker thread once the toast is posted, not after it is shown, and
                // whether or not the install succeeded.
                stopForeground(true);
            }

        }.start();
    }

    /**
     * Installs the apk at path and then starts pkg from it under uid on a worker thread. The start
     * runs even when the install fails; both results are only logged, and the foreground state is
     * left at the end.
     */
    private void reinstallAndStart(final Context context, final String pkg, final String path, final int uid) {
        Log.d(TAG, "reinstallAndStart pkg=" + pkg + " path=" + path + " uid=" + uid);
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "重安装result = " + PlatSdk.getInstance().installApk(context, path, false, uid));
                Log.d(TAG, "启动result = " + PlatSdk.getInstance().startApp(context, path, pkg, uid));
                stopForeground(true);
            }
        }.start();
    }

    /**
     * Every add that goes through the handler or the addApps action ends in guideAdd with arm64
     * true, which always uses uid 0.
     */
    private void addAppsList(String packages) {
        guideAdd(packages, true);
    }

    /**
     * Adds a ';'-separated package list for one uid in two phases: prepareApp runs on the calling
     * thread for each entry, then a worker thread calls addApp. An empty entry ends both loops
     * early. Example: "a;;b" handles only a, "a;" handles a, since String.split drops trailing
     * empty strings, and ";a" handles nothing.
     */
    private void addApps(final String packages, final int uid, final boolean arm64, final boolean start) {
        // The AppConstants singleton is initialised again on each call, so it holds this service
        // as its context before preparing.
        final AppConstants appConstants = AppConstants.getInstance();
        appConstants.init(SmtServService.this);
        String[] apps = null;
        if (packages != null && packages.length() > 0) {
            apps = packages.split(";");
            if (apps != null) {
                for (int i = 0; i < apps.length; i++) {
                    if (apps[i].length() <= 0) {
                        break;
                    }
                    appConstants.prepareApp(apps[i], uid, arm64);
                }
            }
        }
        // Runs off the main thread because installs, user init and prestart may block; the done
        // broadcast and the state change come from this thread.
        new Thread() {
            @Override
            public void run() {
                boolean sentDone = false;
                if (packages != null && packages.length() > 0) {
                    Log.d(TAG, "addApps: " + packages);
                    String[] apps = packages.split(";");
                    if (apps != null) {
                        // len counts every entry, those after an empty one included, so "a;;b"
                        // gives 3 and the single-package shortcut below does not fire.
                        int len = apps.length;
                        for (int i = 0; i < apps.length; i++) {
                            if (apps[i].length() <= 0) {
                                break;
                            }
                            // A null result means the add failed; removeApp then undoes the
                            // earlier prepareApp for that entry, and the loop moves on to the next
                            // one.
                            AppInfo appInfo = appConstants.addApp(apps[i], uid, arm64);
                            if (appInfo != null) {
                                if (start) {
                                    // start is true only for plta64 type 4; those apps are
                                    // launched right after the add and are not prestarted below.
                                    PlatSdk.getInstance().startApp(context, appInfo.path, apps[i], uid);
                                }
                                Log.d(TAG, "addApps start=" + start + ", arm64 = " + arm64 + ", mFrom = " + from + "  uid:" + uid + "  len:" + len);
                                // A single-package arm64 add signals done right after addApp
                                // succeeds, before user init and onAppAdded. sentDone then
                                // suppresses the second broadcast at the end.
                                if (len == 1 && arm64) {
                                    addingApps = false;
                                    Intent done = new Intent(getPackageName() + ".action.addList.done");
                                    done.putExtra("from", from);
                                    sendBroadcast(done);
                                    sentDone = true;
                                }
                                // User initialisation for this uid runs only when GameUtil reports
                                // the package needs it, and always before onAppAdded.
                                if (GameUtil.getIntance().needsUserInit(apps[i], context)) {
                                    GameUtil.getIntance().initUser(context, uid);
                                }
                                GameUtil.getIntance().onAppAdded(context, apps[i], uid, arm64);
                                // Apps that were not started are prestarted when AppConstants
                                // allows it for that package, so a later launch has less to do.
                                if (!start) {
                                    if (AppConstants.canPreStart(apps[i])) {
                                        PlatSdk.getInstance().preStartApp(context, appInfo.path, apps[i], uid);
                                    }
                                }
                            } else {
                                appConstants.removeApp(apps[i], uid, arm64);
                            }
                        }
                    }
                }
                // The install statistic goes out only when new_user_version in the "hello"
                // preferences is at least 316. It counts every entry before the first empty one,
                // failed adds included, since this loop does not look at the results.
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences("hello",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    int appVersion = pref.getInt("new_user_version", 0);
                    if ((appVersion >= 316) && packages != null && packages.length() > 0) {
                        String[] apps = packages.split(";");
                        if (apps != null) {
                            for (int i = 0; i < apps.length; i++) {
                                if (apps[i].length() <= 0) {
                                    break;
                                }
                                // one install statistic per added package
                                StatisticsBuilder.getInstance().builder().setId(StatisticConstants.APP_PACKAGENAME_PROTOCOL, true).setPriKey1(StatisticConstants.ADD_APPLICATION_TYPE)
                                        .setStringKey1(apps[i]).build(context);
                            }
                        }
                    }
                }
                if (DEBUG) {
                    Log.d(TAG, "onStartCommand ACTION_ADD_APPS");
                }
                // Together with sentDone, each addApps call sends exactly one done broadcast,
                // carrying the from value.
                if (!sentDone) {
                    Intent done = new Intent(getPackageName() + ".action.addList.done");
                    done.putExtra("from", from);
                    Log.d("WHEG", "发送结束动画的广播站 mFrom=" + from);
                    sendBroadcast(done);
                }
                Log.d(TAG, "onStartCommand ACTION_ADD_APPS " + getPackageName() + ".action.addList.done");
                // Every call in this class passes arm64 true, so each addApps run ends by leaving
                // the foreground state that the plta64 action entered.
                state = STATE_READY;
                if (arm64) {
                    stopForeground(true);
                }
                // Cleared last, so a new type 1 or 4 request is accepted only once this run has
                // broadcast and set state.
                addingApps = false;
            }

        }.start();
    }

    /**
     * Installs the apk at the given path and reports the finished add.
     *
     * @param pkg
     * @param path
     */
    private void addPriApp(final String pkg, final String path) {
        // Installs the private apk with the flag true on a worker thread. The done broadcast
        // carries from and pkg and is sent whatever the install returned; the foreground state is
        // left afterwards.
        Log.d(TAG, "addPriApp mFrom=" + from + " pkg=" + pkg + " path=" + path);
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "ret=" + PlatSdk.getInstance().installPrivateApk(SmtServService.context, path, true));
                Intent done = new Intent(getPackageName() + ".action.addList.done");
                done.putExtra("from", from);
                done.putExtra("pkg", pkg);
                sendBroadcast(done);
                stopForeground(true);
            }
        }.start();
    }

    /**
     * Builds the usage access dialog on the first call and reuses it until a button clears the
     * cache. Each argument that is null leaves its part out, and the theme is looked up by
     * resource name.
     */
    private void showUsageDialog(String title, String msg, String ok, String cancel) {
        if (dialog == null) {
            int id = context.getResources().getIdentifier("theme_dialog_no_title", "style", context.getPackageName());
            AlertDialog.Builder builder = new AlertDialog.Builder(context, id);
            if (title != null) {
                builder.setTitle(title);
            }
            if (msg != null) {
                builder.setMessage(msg);
            }
            if (ok != null) {
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Targets the usage access screen of com.android.settings directly by
                        // component, so the intent carries both the settings action and an
                        // explicit activity.
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings.UsageAccessSettingsActivity");
                        intent.setComponent(cn);
                        context.startActivity(intent);
                        dialog.dismiss();
                        // The click listener's own dialog parameter shadows the field, so the
                        // field is cleared through SmtServService.this; the next showUsageDialog
                        // call then builds a new dialog.
                        SmtServService.this.dialog = null;
                    }
                });
            }
            if (cancel != null) {
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SmtServService.this.dialog = null;
                    }
                });
            }
            dialog = builder.create();
        }
        // Showing an already visible dialog again is skipped, so repeated case 3 messages do not
        // stack.
        if (!dialog.isShowing() && context != null) {
            dialog.show();
        }
    }

    /**
     * Runs on the Timer thread every 600000 ms. Each run first starts SmtCService with the cntsrv
     * action, then sends the periodic basic info upload when the 8-hour window has passed.
     */
    class UploadTask extends TimerTask {
        @Override
        public void run() {
            Intent intent = new Intent("com.galtenor.kxqp.action.cntsrv");
            intent.setComponent(new ComponentName(context, SmtCService.class));
            try {
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long curr = System.currentTimeMillis();
            SharedPreferences uploadtimePref = context.getSharedPreferences("UPLOADTIME", Context.MODE_PRIVATE);
            // Without a stored UPDATA_TIME the default is now, elapsed is 0, and nothing is
            // uploaded or stored. case 4 writes the first value.
            long uploadTime = uploadtimePref.getLong("UPDATA_TIME", curr);
            // The absolute value makes a clock moved back count as elapsed as well. Example: a
            // stored time 9 hours ahead of now gives 32400000, which passes the check, uploads and
            // stores now.
            long elapsed = Math.abs(curr - uploadTime);
            // at most one basic info upload every 8 hours
            if (elapsed >= 28800000) {
                if (userType == -1) {
                    userType = SwipeGestureHelper.getUserType(context);
                }
                if (bannerStyle == -1) {
                    bannerStyle = SwipeGestureHelper.getBannerStyle(context);
                }
                // Same priority as case 4, except that while userType is still -1 the stored
                // defSet decides: 0 gives "B", 2 gives "C", and anything else stays "A". Example:
                // bannerStyle -1, userType -1, defSet 2 gives "C".
                String abc = "A";
                if (bannerStyle == 0) {
                    abc = "A";
                } else if (bannerStyle == 1) {
                    abc = "B";
                } else if (bannerStyle == 2) {
                    abc = "C";
                } else if (userType == -1) {
                    if (defSet == 0) {
                        abc = "B";
                    } else if (defSet == 2) {
                        abc = "C";
                    }
                } else if (userType == 0) {
                    abc = "C";
                } else if (userType == 2) {
                    abc = "B";
                }
                StatisticsManager.getInstance(context).upLoadBasicInfoStaticData("105", "200", false, abc, false);
                Log.e(TAG, "basic info upload when isNew=false");
                // Storing the time of this upload starts the next 8-hour window.
                uploadtimePref.edit().putLong("UPDATA_TIME", curr).commit();
            }
        }

    }

    /**
     * The binder returned by onBind; its onEvent has an empty body, so binding clients get a live
     * binder that takes no action.
     */
    public class ServSvcHelper extends IServSvcHelper.BinderStub {
        @Override
        public void onEvent() {
        }
    }

    class IdleTask extends TimerTask {
        @Override
        public void run() {
        }
    }

    /**
     * Adds a package list for uid 0, as addApps does, with these differences: nothing is started,
     * every eligible app is prestarted, the done broadcast carries no from, addingApps is not
     * touched, and done goes out before the statistics loop.
     */
    private void guideAdd(final String packages, final boolean arm64) {
        Log.d(TAG, "guideAdd pkgs=" + packages + " arm64 =" + arm64);
        final AppConstants appConstants = AppConstants.getInstance();
        appConstants.init(SmtServService.this);
        String[] apps = null;
        if (packages != null && packages.length() > 0) {
            apps = packages.split(";");
            if (apps != null) {
                for (int i = 0; i < apps.length; i++) {
                    if (apps[i].length() <= 0) {
                        break;
                    }
                    appConstants.prepareApp(apps[i], 0, arm64);
                }
            }
        }
        new Thread() {
            @Override
            public void run() {
                boolean sentDone = false;
                if (packages != null && packages.length() > 0) {
                    String[] apps = packages.split(";");
                    if (apps != null) {
                        for (int i = 0; i < apps.length; i++) {
                            if (apps[i].length() <= 0) {
                                break;
                            }
                            // The uid is fixed at 0 in prepare, add, remove, user init and
                            // prestart alike, so this path serves only the first user.
                            AppInfo appInfo = appConstants.addApp(apps[i], 0, arm64);
                            Log.d(TAG, "sg=" + appInfo);
                            if (appInfo != null) {
                                // done is sent here when the last entry was added. If that entry
                                // fails, or an empty entry stops the loop earlier ("a;b" with b
                                // failing, or "a;;b"), it is sent once the loop is over.
                                if (i == apps.length - 1) {
                                    Log.d(TAG, "发送结束动画的广播");
                                    Intent done = new Intent(getPackageName() + ".action.addList.done");
                                    sendBroadcast(done);
                                    sentDone = true;
                                }
                                if (GameUtil.getIntance().needsUserInit(apps[i], context)) {
                                    GameUtil.getIntance().initUser(context, 0);
                                }
                                GameUtil.getIntance().onAppAdded(context, apps[i], 0, arm64);
                                if (AppConstants.canPreStart(apps[i])) {
                                    PlatSdk.getInstance().preStartApp(context, appInfo.path, apps[i], 0);
                                }
                            } else {
                                appConstants.removeApp(apps[i], 0, arm64);
                            }
                        }
                    }
                }
                if (!sentDone) {
                    sendBroadcast(new Intent(getPackageName() + ".action.addList.done"));
                }
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences("hello",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    int appVersion = pref.getInt("new_user_version", 0);
                    if ((appVersion >= 316) && packages != null && packages.length() > 0) {
                        String[] apps = packages.split(";");
                        if (apps != null) {
                            for (int i = 0; i < apps.length; i++) {
                                if (apps[i].length() <= 0) {
                                    break;
                                }
                                // one install statistic per added package
                                StatisticsBuilder.getInstance().builder().setId(StatisticConstants.APP_PACKAGENAME_PROTOCOL, true).setPriKey1(StatisticConstants.ADD_APPLICATION_TYPE)
                                        .setStringKey1(apps[i]).build(context);
                            }
                        }
                    }
                }
                // Set after the done broadcast, so a receiver that reads state straight away may
                // still see the old value.
                SmtServService.state = STATE_READY;
                if (arm64) {
                    stopForeground(true);
                }
            }

        }.start();
    }

    /**
     * Creates the static connection once and binds through the application context, so the binding
     * belongs to the application context and not to one service instance; a failing bind is
     * ignored.
     */
    private void bindSmtService() {
        if (smtConnection == null) {
            smtConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // asInterface wraps the raw binder so calls go through the IScService
                    // interface, whether the service is local or in another process.
                    scService = IScService.Stub.asInterface(service);
                    if (DEBUG) {
                        Log.d(TAG, "onServiceConnected: mIcsc = " + scService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (DEBUG) {
                        Log.d(TAG, "onServiceDisconnected: mIcsc = " + scService);
                    }
                    scService = null;
                    // bg_running defaults to true, so SmtCService is restarted after a disconnect
                    // unless the setting turns it off.
                    SharedPreferences settingPref = getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS);
                    boolean bgAlive = settingPref.getBoolean("bg_running", true);
                    if (DEBUG) {
                        Log.d(TAG, "onServiceDisconnected: bgRunning = " + bgAlive + ",mIssc = " + scService);
                    }
                    if (bgAlive) {
                        Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
                        intent.setComponent(new ComponentName(context, SmtCService.class));
                        try {
                            startService(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        try {
            Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
            intent.setComponent(new ComponentName(context, SmtCService.class));
            // BIND_AUTO_CREATE creates SmtCService if it is not running, so the binding also keeps
            // it alive.
            getApplicationContext().bindService(intent, smtConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Unbinds only after a connection has come in; clearing both fields lets the next
     * bindSmtService build a new connection.
     */
    private void unbindSmtService() {
        if (smtConnection != null && scService != null) {
            getApplicationContext().unbindService(smtConnection);
            smtConnection = null;
            scService = null;
        }
    }

    /**
     * Every client gets the same helper binder, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onBind intent = " + intent + ", mServSvcHelper = " + helper);
        }
        return helper;
    }

    /**
     * The order matters: state and context are set first because everything below uses context.
     * Then the user type and banner style are read, the SmtCService binding is scheduled 3000 ms
     * out, the timers are started and needBanner is worked out.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        state = 0;
        context = SmtServService.this;
        userType = SwipeGestureHelper.getUserType(context);
        bannerStyle = SwipeGestureHelper.getBannerStyle(context);
        // The package check runs only for users whose type is not 0 and who have no banner style
        // yet, the same condition that starts the poll timer below.
        if (userType != 0) {
            if (bannerStyle == -1) {
                PackageChecker.check(context, context.getPackageName());
            }
        }
        // Dropping any pending case 8 first means a quick second onCreate schedules one bind, not
        // two.
        handler.removeMessages(8);
        handler.sendEmptyMessageDelayed(8, 3000);
        if (DEBUG) {
            Log.d(TAG, "onCreate, timer = " + pollTimer);
        }
        GameUtil.getIntance().init(context);
        if (userType != 0) {
            if (bannerStyle == -1) {
                if (pollTimer == null) {
                    pollTimer = new Timer();
                    pollTimer.scheduleAtFixedRate(new IdleTask(), 0, 20);
                }
            }
        }
        if (uploadTimer == null) {
            SharedPreferences pref = getSharedPreferences("srvtime",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            long time = System.currentTimeMillis();
            // srv_time records when this service started; onStartCommand compares the clock with
            // it to notice the time being set back.
            pref.edit().putLong("srv_time", time).commit();
            uploadTimer = new Timer();
            uploadTimer.scheduleAtFixedRate(new UploadTask(), 180000, 600000);
        }
        // needBanner ends up true only when userType and bannerStyle are both -1 and the stored
        // defSet is neither 0 nor 2. Example: defSet -1 gives true and defSet 2 gives false.
        if (userType == -1) {
            if (bannerStyle == -1) {
                SharedPreferences folderPref = getSharedPreferences("folder", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                defSet = folderPref.getInt("defSet", -1);
                if (defSet == 0 || defSet == 2) {
                    needBanner = false;
                } else {
                    needBanner = true;
                }
            } else {
                needBanner = false;
            }
        } else {
            needBanner = false;
        }
    }

    /**
     * Leaves the foreground state and cancels both timers. Unless a stop was asked for, it starts
     * SmtCService again, so a plain stop of this service does not stop that one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        if (!stopRequested) {
            Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
            intent.setComponent(new ComponentName(context, SmtCService.class));
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (DEBUG) {
            Log.d(TAG, "onDestroy, mServSvcHelper = " + helper);
        }
    }

    /**
     * Returns START_STICKY unless a stop is asked for (START_NOT_STICKY) or the chain below
     * reaches the base class, which then decides. A null intent, as on a sticky restart, only
     * resets stopRequested after the shared setup.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        int startRet = START_STICKY;
        long srvTime = getSharedPreferences("srvtime", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getLong("srv_time", 0);
        long currentTime = System.currentTimeMillis();
        // the clock went back: restart the timers
        if (currentTime + 5000 < srvTime) {
            if (userType != 0) {
                if (bannerStyle == -1) {
                    if (pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer = new Timer();
                        pollTimer.scheduleAtFixedRate(new IdleTask(), 0, 20);
                    }
                }
            }
            if (uploadTimer != null) {
                uploadTimer.cancel();
                uploadTimer = new Timer();
                // The rebuilt upload timer fires after 3000 ms rather than the 180000 ms used in
                // onCreate, so an upload check follows the clock change quickly.
                uploadTimer.scheduleAtFixedRate(new UploadTask(), 3000, 600000);
            }
        }
        // Read once per service instance; -1 marks it as not read yet.
        if (useIgnored == -1) {
            SharedPreferences pref = getSharedPreferences("hello", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            useIgnored = pref.getInt("use_ignored", 0);
        }
        if (appManager == null) {
            appManager = AppConstants.getInstance();
            appManager.init(context);
        }
        if (DEBUG) {
            Log.d(TAG, "onStartCommand action = " + action);
        }
        if (intent != null) {
            // Taken from each non-null intent, so a later start without the extra clears an
            // earlier stop request.
            stopRequested = intent.getBooleanExtra("stop", false);
            if (stopRequested) {
                unbindSmtService();
                if (DEBUG) {
                    Log.d(TAG, "onStartCommand stop startId = " + id);
                }
                // Stopping this service runs onDestroy while stopRequested is true, so SmtCService
                // is not restarted from there.
                stopService(new Intent(SmtServService.this, SmtServService.class));
                startRet = START_NOT_STICKY;
            } else if (action != null && action.equals("com.galtenor.kxqp.action.srvready")) {
                // With src equal to 1 the service enters the foreground and leaves it again at
                // once, removing the notification; other src values do nothing.
                int src = intent.getIntExtra("src", 0);
                if (src == 1) {
                    Notification notification = NotificationHelper.createNotification(context);
                    if (null != notification) {
                        try {
                            startForeground(20732, notification);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    stopForeground(true);
                }
            } else if (action == null || !action.equals("com.galtenor.kxqp.action.smtsrv")) {
                if (action != null && action.equals("com.galtenor.kxqp.action.addApps")) {
                    // state 1 marks an add in flight until guideAdd or the failed retry sets
                    // STATE_READY.
                    SmtServService.state = 1;
                    String pkgs = intent.getStringExtra("pkgs");
                    // A loaded platform adds at once; otherwise loading is left to the handler,
                    // which keeps its own retry.
                    if (GameUtil.isPlatformLoaded()) {
                        addAppsList(pkgs);
                    } else {
                        handler.removeMessages(MSG_LOAD_PLT);
                        Message handlerMsg = handler.obtainMessage(MSG_LOAD_PLT);
                        handlerMsg.obj = pkgs;
                        handler.sendMessage(handlerMsg);
                    }
                    // The same package list is reported as selected 30000 ms later through case 6,
                    // whatever the add's result.
                    Message selectMsg = new Message();
                    selectMsg.what = 6;
                    selectMsg.obj = pkgs;
                    handler.sendMessageDelayed(selectMsg, 30000);
                } else if (action != null && action.equals("com.galtenor.kxqp.action.upload")) {
                    String comApkNames = intent.getStringExtra("comApkNames");
                    int defBannerSet = intent.getIntExtra("defBannerStyle", -1);
                    Message uploadMsg = new Message();
                    Log.e(TAG, "firststart" + comApkNames);
                    // Unlike the init action, this overwrites bannerStyle even when the extra is
                    // missing, which makes it -1 again before case 4 runs 30000 ms later.
                    bannerStyle = defBannerSet;
                    uploadMsg.what = 4;
                    uploadMsg.obj = comApkNames;
                    handler.sendMessageDelayed(uploadMsg, 30000);
                } else if (action != null && action.equals("com.galtenor.kxqp.action.recom_app_add")) {
                    handler.sendEmptyMessageDelayed(5, 3000);
                    Log.e(TAG, "dianjijiahao ");
                } else if (action != null && action.equals("com.galtenor.kxqp.action.referrer")) {
                    String referrer = intent.getStringExtra("referrer");
                    Message referrerMsg = new Message();
                    referrerMsg.what = 7;
                    referrerMsg.obj = referrer;
                    handler.sendMessageDelayed(referrerMsg, 30000);
                } else if (action != null && action.equals("com.galtenor.kxqp.action.app_select")) {
                    // Logged as is, then queued for case 6 with no delay, so the upload follows on
                    // the main thread.
                    String select = intent.getStringExtra("app_select");
                    Log.e(TAG, select);
                    Message selectMsg = new Message();
                    selectMsg.obj = select;
                    selectMsg.what = 6;
                    handler.sendMessageDelayed(selectMsg, 0);
                } else if (action != null && action.equals("com.galtenor.kxqp.action.init")) {
                    // A banner style already known is kept; once any style is known, the 20 ms
                    // poll timer is cancelled for good.
                    if (bannerStyle == -1) {
                        int defBannerStyle = intent.getIntExtra("defBannerStyle", -1);
                        bannerStyle = defBannerStyle;
                    }
                    if (bannerStyle != -1) {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer = null;
                        }
                    }
                } else {
                    // The loadAd action skips every branch below but still reaches the base
                    // onStartCommand at the end.
                    if (action == null || !action.equals("com.galtenor.kxqp.swipe.action.loadAd")) {
                        // The three extras are checked in order and only the first true one is
                        // queued, returning at once. Example: guide_page and PermSetting both true
                        // queue case 11 only.
                        if (action != null && action.equals("com.galtenor.kxqp.action.t490")) {
                            boolean guidePage = intent.getBooleanExtra("guide_page", false);
                            if (guidePage) {
                                Message pageMsg = new Message();
                                pageMsg.what = 11;
                                handler.sendMessageDelayed(pageMsg, 30000);
                                return startRet;
                            }
                            boolean permission = intent.getBooleanExtra("PermSetting", false);
                            if (permission) {
                                Message pageMsg = new Message();
                                pageMsg.what = 9;
                                handler.sendMessageDelayed(pageMsg, 15000);
                                return startRet;
                            }

                            boolean firstEnable = intent.getBooleanExtra("first_enable", false);
                            if (firstEnable) {
                                Message pageMsg = new Message();
                                pageMsg.what = 10;
                                handler.sendMessageDelayed(pageMsg, 15000);
                                return startRet;
                            }
                        } else if (action != null && action.equals("com.galtenor.kxqp.action.appsflyer")) {
                            // The flags are checked in the order is_fb, is_adwords, is_twitter,
                            // is_otherInstall. A message is queued only when its data is present,
                            // and adwords also needs agency; otherwise control falls through to
                            // the base onStartCommand.
                            boolean isFb = intent.getBooleanExtra("is_fb", false);
                            if (isFb) {
                                String referesFbStaticData = intent.getStringExtra("Fb_staticData");
                                if (referesFbStaticData != null) {
                                    Message fbmsg = new Message();
                                    fbmsg.obj = referesFbStaticData;
                                    fbmsg.what = MSG_APPSFLYER_FB;
                                    handler.sendMessageDelayed(fbmsg, 20000);
                                    return startRet;
                                }
                            } else if (intent.getBooleanExtra("is_adwords", false)) {
                                String referesAdwordsStaticData = intent.getStringExtra("Adwords_staticData");
                                String agency = intent.getStringExtra("agency");
                                Bundle savedBundle = new Bundle();
                                savedBundle.putString("adwords_staticData", referesAdwordsStaticData);
                                savedBundle.putString("agency", agency);
                                if (referesAdwordsStaticData != null && agency != null) {
                                    Message adMsg = new Message();
                                    adMsg.setData(savedBundle);
                                    adMsg.what = MSG_APPSFLYER_ADWORDS;
                                    handler.sendMessageDelayed(adMsg, 20000);
                                    return startRet;
                                }
                            } else if (intent.getBooleanExtra("is_twitter", false)) {
                                String referesTwitterData = intent.getStringExtra("Twitter_staticData");
                                String agency = intent.getStringExtra("agency");
                                Bundle twtBundle = new Bundle();
                                twtBundle.putString("twitter_staticData", referesTwitterData);
                                twtBundle.putString("agency", agency);
                                if (referesTwitterData != null) {
                                    Message adMsg = new Message();
                                    adMsg.setData(twtBundle);
                                    adMsg.what = MSG_APPSFLYER_TWITTER;
                                    handler.sendMessageDelayed(adMsg, 20000);
                                    return startRet;
                                }
                            } else if (intent.getBooleanExtra("is_otherInstall", false)) {
                                String referesOtherInstallStaticData = intent.getStringExtra("OtherInstall_staticData");
                                String agency = intent.getStringExtra("agency");
                                Bundle otherInstallBundle = new Bundle();
                                otherInstallBundle.putString("OtherInstall_staticData", referesOtherInstallStaticData);
                                otherInstallBundle.putString("agency", agency);
                                if (referesOtherInstallStaticData != null) {
                                    Message otherInstallMsg = new Message();
                                    otherInstallMsg.setData(otherInstallBundle);
                                    otherInstallMsg.what = MSG_APPSFLYER_OTHER_INSTALL;
                                    handler.sendMessageDelayed(otherInstallMsg, 20000);
                                    return startRet;
                                }
                            }

                        } else if (action != null && action.equals(context.getPackageName() + ".action.plta64")) {
                            int type = intent.getIntExtra("type", -1);
                            int uid = intent.getIntExtra("uid", 0);
                            final String path = intent.getStringExtra("path");
                            Log.d(TAG, "onStartCommand type = " + type + ", path = " + path + "  uid:" + uid + "  type:" + type);
                            String pkg;
                            Log.d("WHEG", "64位收到广播 from=" + intent.getIntExtra("from", 0));
                            switch (type) {
                                case 1:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    // Types 1, 4, 5, 6 and 7 enter the foreground before their
                                    // long work starts; the worker threads of those operations
                                    // call stopForeground when they finish.
                                    Notification notification = NotificationHelper.createNotification(context);
                                    if (null != notification) {
                                        try {
                                            startForeground(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 268435456 : 20732, notification);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    pkg = intent.getStringExtra("pkg");
                                    try {
                                        if (!GameUtil.isPlatformLoaded()) {
                                            AppInitManager appInitManager = AppInitManager.getInstance();
                                            appInitManager.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                                            appInitManager.init((Application) getApplicationContext());
                                            GameUtil.setPlatformLoaded(true);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    if (GameUtil.isPlatformLoaded()) {
                                        switch (type) {
                                            case 1:
                                            case 4:
                                                // While an earlier type 1 or 4 add is running, new
                                                // ones are dropped and from is left as it was, so
                                                // the running add keeps its from value.
                                                if (!addingApps) {
                                                    from = intent.getIntExtra("from", 0);
                                                    Log.d("WHEG", "mFrom=" + from + "   type:" + type);
                                                    addingApps = true;
                                                    // Type 4 also starts each added app, through the
                                                    // start flag of addApps.
                                                    addApps(pkg, uid, true, type == 4);
                                                }
                                                break;
                                            case 5:
                                                // Index i of multiUid set to '1' means uid i.
                                                // Example: "0110" adds the package for uids 1 and 2,
                                                // each on its own thread, without the addingApps
                                                // guard.
                                                String multiUid = intent.getStringExtra("multi_uid");
                                                Log.d("WHEG", "multi_uid=" + multiUid);
                                                if (!TextUtils.isEmpty(multiUid)) {
                                                    int len = multiUid.length();
                                                    for (int i = 0; i < len; i++) {
                                                        if (multiUid.charAt(i) == '1') {
                                                            addApps(pkg, i, true, false);
                                                        }
                                                    }
                                                }
                                                break;
                                            case 6:
                                                // from equal to 3 selects repair, which reinstalls
                                                // the apk at path under uid; any other value
                                                // installs it as a private apk and reports pkg.
                                                from = intent.getIntExtra("from", 0);
                                                if (from == 3) {
                                                    repairApp(context, path, uid);
                                                } else {
                                                    addPriApp(pkg, path);
                                                }
                                                break;
                                            case 7:
                                                // Reinstalls from path and starts pkg under the
                                                // given uid on a worker thread.
                                                reinstallAndStart(context, pkg, path, uid);
                                                break;
                                        }
                                    } else {
                                        Log.d(TAG, "onStartCommand PLT_TYPE_INSTALL not loadeded");
                                    }
                                    break;
                                case 2:
                                    // Type 2 does not stay in the foreground. It loads the
                                    // platform if needed, then starts or prestarts the app without
                                    // checking whether loading worked.
                                    final boolean preStart = intent.getBooleanExtra("pre_start", false);
                                    PlatSdk sdk = PlatSdk.getInstance();
                                    pkg = intent.getStringExtra("pkg");
                                    try {
                                        if (!GameUtil.isPlatformLoaded()) {
                                            AppInitManager appInitManager = AppInitManager.getInstance();
                                            appInitManager.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                                            appInitManager.init((Application) getApplicationContext());
                                            GameUtil.setPlatformLoaded(true);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    boolean ret = false;
                                    Log.d(TAG, "preStart = " + preStart);
                                    if (preStart) {
                                        // A prestart the package does not allow is skipped, and
                                        // ret stays false.
                                        if (AppConstants.canPreStart(pkg)) {
                                            ret = sdk.preStartApp(context, path, pkg, uid);
                                        }
                                    } else {
                                        ret = sdk.startApp(context, path, pkg, uid);
                                    }
                                    Log.d(TAG, "ret = " + ret);
                                    // The stop.animation broadcast goes out whatever ret is,
                                    // carrying the package and the uid under "user".
                                    Intent stopIntent = new Intent(context.getPackageName() + ".action.stop.animation");
                                    stopIntent.putExtra("pkg", pkg);
                                    stopIntent.putExtra("user", uid);
                                    context.sendBroadcast(stopIntent);
                                    break;
                                // Type 3 removes the app from the AppConstants records, then
                                // uninstalls it through PlatSdk for the given uid; this needs a
                                // loaded platform.
                                case 3:
                                    pkg = intent.getStringExtra("pkg");
                                    try {
                                        if (!GameUtil.isPlatformLoaded()) {
                                            AppInitManager appInitManager = AppInitManager.getInstance();
                                            appInitManager.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                                            appInitManager.init((Application) getApplicationContext());
                                            GameUtil.setPlatformLoaded(true);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    if (GameUtil.isPlatformLoaded()) {
                                        AppConstants appConstants = AppConstants.getInstance();
                                        appConstants.init(context);
                                        appConstants.removeApp(pkg, uid, true);
                                        PlatSdk.getInstance().uninstallApp(context, pkg, 0, uid);
                                    } else {
                                        Log.d(TAG, "onStartCommand PLT_TYPE_REMOVE not loadeded");
                                    }
                                    break;
                            }
                        }
                    }
                    if (DEBUG) {
                        Log.d(TAG, "onStartCommand startId = " + id + ",intent = " + intent + ", mServSvcHelper = " + helper);
                    }
                    // Reached by the loadAd action, t490 and appsflyer intents that queued
                    // nothing, plta64 and unknown actions; the base class picks the return value.
                    startRet = super.onStartCommand(intent, flags, id);
                }
            }
        } else {
            // A null intent comes from a sticky restart; clearing stopRequested lets onDestroy
            // restart SmtCService again.
            stopRequested = false;
        }
        return startRet;
    }

    /**
     * Delegates to the base class, which returns false, so onRebind is not requested when clients
     * bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onUnbind intent = " + intent + ", mServSvcHelper = " + helper);
        }
        return super.onUnbind(intent);
    }

    /**
     * These message codes are final fields with constant initializers, so they can serve as case
     * labels. They stay apart from the literal codes 1 to 11 in the handler, so no two cases
     * collide.
     */
    private final int MSG_LOAD_PLT = 16;
    private final int MSG_LOAD_PLT2 = 17;
    private final int MSG_APPSFLYER_FB = 12;
    private final int MSG_APPSFLYER_ADWORDS = 13;
    private final int MSG_APPSFLYER_OTHER_INSTALL = 15;
    private final int MSG_APPSFLYER_TWITTER = 14;


    Map<String, Boolean> pkgMap = new HashMap<String, Boolean>();


}
