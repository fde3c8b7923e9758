/*
 * Entry point of the statistics SDK: initBasicInfo must run before getInstance, or getInstance
 * logs the error and returns null. The constructor reads device and app info. On the main process,
 * or when the process name is unknown, it then queues background setup: first-run and new-user
 * checks, receiver registration, control and ad config fetches timed from their stored last-fetch
 * times, and the first upload alarm. Other processes only register for control-refresh broadcasts
 * and reload the maps. Uploads run as a chain of AlarmManager broadcasts of ACTION_UPLOAD_DATA,
 * each handled by mReceiver, which schedules the next one. cycleAstrict caps each chain at
 * CYCLE_ASTRICT_NUM alarms until startCycle resets it.
 */
package com.galtenor.staticslio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.beans.OptionBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.task.AdvTask;
import com.galtenor.staticslio.task.CtrlTask;
import com.galtenor.staticslio.task.TaskScheduler;
import com.galtenor.staticslio.util.ContextHolder;
import com.galtenor.staticslio.util.DeviceUtil;
import com.galtenor.staticslio.util.LogUtil;

public class StatisticsManager {
    private final static String SDK_VER = "1.0";
    /**
     * Not final because setCheckPeriod replaces it. The delay between upload alarms is this value
     * divided by interval: by default 180000 / 2 = 90000 ms.
     */
    private static long THREE_MINUTES = 3 * 60 * 1000;   //间隔三分钟
    /**
     * 8 h 5 min = 29,100,000 ms. Control fetches due within this much time of the last one are
     * delayed by the remainder.
     */
    public final static long DEFAULT_INTEVRALTIME = 8 * 60 * 60 * 1000 + 5 * 60 * 1000;   //两次拉取配置的间隔时间
    /**
     * 2 h 5 min = 7,500,000 ms, the ad config counterpart of DEFAULT_INTEVRALTIME.
     */
    public final static long DEFAULT_ADV_INTEVRALTIME = 2 * 60 * 60 * 1000 + 5 * 60 * 1000;   //上传广告配置的间隔时间
    /**
     * 32 hours. A first run older than this turns sIsNew off in the constructor.
     */
    public final static long NEW_USER_VALID_TIME = 1000 * 60 * 32 * 60;
    public static boolean sDebugMode = false;   // 是否调试模式
    /**
     * 48 hours. In this class it is only written, by setNewUserValidTime.
     */
    public static long NEW_USER_VALID_TIME_OUTER = 1000 * 60 * 48 * 60;

    public final static String TAG = "StatisticsManager";

    private Context mContext;
    private BehaveStatisticsManager behaveStatisticsManager;
    private AdvStatisticsManager advStatisticsManager;
    private OperateStatisticsManager operateStaticsManager;
    private static final long THIRTY_SECONDS = 30 * 1000;
    protected static String sCurrentProcessName = null;
    protected static String sMainProcessName = null;
    public static String sAndroidId = null;
    public static int sVersionCode = 0;
    public static int sOSVersionCode = 0;
    public static String sChannel = null;
    protected static String sVersionName = null;
    protected static String sIMEI = null;
    protected static boolean sIsBaseInfoInit = false;
    /**
     * Set only through initBasicInfo, from its isNewControl argument.
     */
    public static int isNewCtrol = 1;
    public static boolean sIsNew = true;
    /**
     * Number of alarm slots in one upload round. The intervals window is sized from it, and every
     * interval-th alarm carries POST_TYPE.
     */
    public static int interval = 2;
    protected boolean onOff = false;
    private static StatisticsManager mSelf;
    protected SharedPreferences mSharedPreferences;
    protected AlarmManager mAlarmManager;
    /**
     * Despite the name, this holds the milliseconds elapsed since the last control fetch, not a
     * timestamp.
     */
    protected long lastGetTime = 0;
    /**
     * Elapsed milliseconds since the last ad config fetch, computed once in the constructor and
     * reused by the connectivity handler.
     */
    protected long lastGetAdvTime = 0;
    /**
     * Alarms scheduled since startCycle last reset it. Once it reaches CYCLE_ASTRICT_NUM (3),
     * startNextUploadDataTask and startImmediateUploadData do nothing.
     */
    public int cycleAstrict = 0;  //连续定时上传次数计数
    /**
     * Sliding window of interval flags. When slot 0 is already set, the next alarm is tagged with
     * POST_TYPE and the window is cleared.
     */
    public boolean[] intervals;  //时间调整大小

    public static final String COMMA = ",";
    public final static String ACTION_UPLOAD_DATA = "com.galtenor.lyl.ACTION_UPLOAD_DATA";

    public final static String CTRLINFO_LAST_GET_TIME = "ctrl_last_get_time";
    public final static String CTRLINFO_LAST_ADV_TIME = "ctrl_last_adv_time";

    public final static String USER_FIRST_RUN_TIME = "first_run_time";
    public final static String DB_FIRST_RUN_TIME = "db_first_run_time";
    public final static String CTRL_SP_NAME = "ctrl_sp_";

    public final static String POST_TYPE = "uploadType";
    public final static String BROADCAST_INTENT_PKGNAME = "pkg_name";
    public final static String BROADCAST_INTENT_ID = "id";
    public final static String CTROL_TYPE = "classType";
    public final static String BROADCAST_GETCTRLINFO = "com.android.broadcast.controlerinfo";
    public final static String BROADCAST_UPLOADDATA = "com.android.broadcast.uploaddatainfo";

    public final static String ADV_LAST_GET_TIME = "adv_last_get_time";
    public final static String ADV_SP_NAME = "adv_sp_";
    public final static int BASIC_FUN_ID = 19;
    public final static int CYCLE_ASTRICT_NUM = 3;
    public final static int CHECK_POSTDATA_INTERVAL = 10 * 1000;
    public final static int BEHAVE_RANGE = 1000;

    private StatisticsManager(Context context) {
        // Fails fast, because every later step dereferences the context.
        if(context == null){
            throw new NullPointerException("context can not be null");
        }
        mContext = context;
        // Set here as well as in getInstance, so the field already refers to this object while the
        // constructor is still running.
        mSelf = this;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        behaveStatisticsManager = BehaveStatisticsManager.getInstance(mContext);
        advStatisticsManager = AdvStatisticsManager.getInstance(context);
        operateStaticsManager = OperateStatisticsManager.getInstance(mContext);
        ContextHolder.init(context);
        sCurrentProcessName = DeviceUtil.getProcessName(mContext);
        mSharedPreferences = mContext.getSharedPreferences(CTRL_SP_NAME
                + mContext.getPackageName(), Context.MODE_PRIVATE);
        // Sized from the static interval current at construction; setCheckPeriod later reallocates
        // it.
        intervals = new boolean[interval];
        // Must run before the setup below, which may build requests from the static device fields.
        initUserInfo();

        // An unreadable process name is treated as the main process. sMainProcessName comes only
        // from initBasicInfo.
        if (sCurrentProcessName == null || sCurrentProcessName.equals(sMainProcessName)) {
            //主进程
            operateStaticsManager.execute(new Runnable() {
                @Override
                public void run() {
                    // A stored 0 means no first run was recorded yet, so LogUtil records one and
                    // the value is read back.
                    long firstRunTime = mSharedPreferences.getLong(USER_FIRST_RUN_TIME, 0);
                    if (firstRunTime == 0) {
                        LogUtil.initFirstRunTime(mContext, mSharedPreferences);
                        firstRunTime = mSharedPreferences.getLong(USER_FIRST_RUN_TIME, 0);
                    }
                    // Only ever switches sIsNew from true to false. Example: a first run 33 hours
                    // ago exceeds the 32-hour limit and the user stops being new.
                    if (System.currentTimeMillis() - firstRunTime > NEW_USER_VALID_TIME) {
                        sIsNew = false;
                    }
                    operateStaticsManager.isNewUser = sIsNew;
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    intentFilter.addAction(BROADCAST_UPLOADDATA);
                    intentFilter.addAction(ACTION_UPLOAD_DATA);
                    // An intent with no categories still passes the category test, so system
                    // connectivity and package broadcasts match. The upload alarm intents carry
                    // this package's category too.
                    intentFilter.addCategory(context.getPackageName());
                    mContext.registerReceiver(mReceiver, intentFilter);
                    operateStaticsManager.refreshCtrlMap(false);


                    // A missing stored time reads as 0, making the elapsed value the current epoch
                    // time, far above the interval, so the fetch starts at once.
                    lastGetTime = System.currentTimeMillis() - mSharedPreferences.getLong(CTRLINFO_LAST_GET_TIME, 0);
                    // Example: a fetch 2 hours ago gives a first delay of 29,100,000 − 7,200,000 =
                    // 21,900,000 ms (6 h 5 min), followed by the normal period.
                    if (lastGetTime == 0 || lastGetTime >= DEFAULT_INTEVRALTIME) {
                        CtrlTask ctrlTask = new CtrlTask(mContext, 0, DEFAULT_INTEVRALTIME);
                        operateStaticsManager.initStatListener(ctrlTask);
                    } else {
                        CtrlTask ctrlTask = new CtrlTask(mContext, DEFAULT_INTEVRALTIME - lastGetTime,
                                DEFAULT_INTEVRALTIME);
                        operateStaticsManager.scheduleCtrlUpload();
                        operateStaticsManager.initStatListener(ctrlTask);
                    }
                    operateStaticsManager.refreshAdvMap(false);

                    // Same calculation for ad config, but read from the separate "adv_sp_"
                    // preferences file under CTRLINFO_LAST_ADV_TIME.
                    lastGetAdvTime = System.currentTimeMillis() - mContext.getSharedPreferences(ADV_SP_NAME
                            + mContext.getPackageName(), Context.MODE_PRIVATE).getLong(CTRLINFO_LAST_ADV_TIME, 0);
                    if (lastGetAdvTime == 0 || lastGetAdvTime >= DEFAULT_ADV_INTEVRALTIME) {
                        AdvTask advTask = new AdvTask(mContext, 0, DEFAULT_ADV_INTEVRALTIME);
                        operateStaticsManager.initCtrlListener(advTask);
                    } else {
                        AdvTask advTask = new AdvTask(mContext, DEFAULT_ADV_INTEVRALTIME - lastGetAdvTime,
                                DEFAULT_ADV_INTEVRALTIME);
                        operateStaticsManager.scheduleAdvUpload();
                        operateStaticsManager.initCtrlListener(advTask);
                    }

                    //主进程第一次启动定时发送一次数据库
                    startNextUploadDataTask();
                }
            });
        } else {
            //多进程只接收拉取控制器数据
            operateStaticsManager.execute(new Runnable() {
                @Override
                public void run() {
                    // No category is added here, so this process receives BROADCAST_GETCTRLINFO
                    // intents with or without one.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BROADCAST_GETCTRLINFO);
                    mContext.registerReceiver(mReceiver, intentFilter);
                    //刷新控制器数据
                    operateStaticsManager.refreshCtrlMap(false);
                    operateStaticsManager.refreshAdvMap(false);
                }
            });
        }
    }

    /**
     * 初始化主进程名,渠道号等公共信息.
     *
     * @param mainProcessName
     * @param channel
     * @param isNewControl-是否新控制器
     */
    public static void initBasicInfo(String mainProcessName, String packageName, String channel, int isNewControl) {
        // Only the first call takes effect. Later calls with another channel or process name are
        // ignored for the rest of the process.
        if (!sIsBaseInfoInit) {
            sChannel = channel;
            sMainProcessName = mainProcessName;
            StaticDataContentProvider.init(packageName);
            sIsBaseInfoInit = true;
            isNewCtrol = isNewControl;
        }
    }

    /**
     * 获取StatisticsManager对像。在调用此方法获取对像之前 一定要先调用initBasicInfo方法初始化基础数据.
     *
     * @param context 上下文对像
     * @return StatisticsManager
     */
    public static synchronized StatisticsManager getInstance(Context context) {
        StatisticsManager statisticsManager = null;
        if (!sIsBaseInfoInit) {
            // The exception is thrown only to be caught and logged. Callers get null instead of a
            // crash.
            try {
                throw new IllegalStateException("Please invoke \"StatisticsManager.initBasicInfo\" method first!");
            } catch (Exception e) {
                LogUtil.log("e:" + e);
            }
            return statisticsManager;
        }

        // The application context is preferred, so the long-lived singleton does not keep the
        // caller's context. The caller's own context is used only when none is returned.
        if (mSelf == null && context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                mSelf = new StatisticsManager(appContext);
            } else {
                mSelf = new StatisticsManager(context);
            }
        }
        statisticsManager = mSelf;
        return statisticsManager;
    }

    /**
     * If any of the three managers is null, all three are fetched again from their own singletons.
     * Nothing happens once mContext is null.
     */
    private void checkInstance() {
        if (mContext != null) {
            if (behaveStatisticsManager == null || advStatisticsManager == null || operateStaticsManager == null) {
                behaveStatisticsManager = BehaveStatisticsManager.getInstance(mContext);
                advStatisticsManager = AdvStatisticsManager.getInstance(mContext);
                operateStaticsManager = OperateStatisticsManager.getInstance(mContext);
            }
        }
    }

    /**
     * 上传静态数据 业务方一般调用此方法
     *
     * @param funId 功能点id
     * @param type  广告位类型id
     * @param appId 唯一id
     */
    public void uploadStaticData(int funId, int type, String appId) {
        uploadStaticDataForOptions(funId, type, appId, null);
    }

    /**
     * 上传静态数据 业务方一般调用此方法
     *
     * @param funId    功能点id
     * @param type     广告位类型id
     * @param appId    唯一id
     * @param callback 上传回调
     */
    public void uploadStaticData(int funId, int type, String appId, PostCallback callback) {
        uploadStaticDataForOptions(funId, type, appId, callback);
    }

    /**
     * Both uploadStaticData overloads end here, with a null or given callback and no options.
     */
    public void uploadStaticDataForOptions(int funId, int type, String appId, PostCallback callback, OptionBean... options) {
        behaveStatisticsManager.uploadStaticData(funId, type, appId, callback, options);
    }

    /**
     * Stores or forwards the ad bean in the background first. startCycle runs only when
     * OperateStatisticsManager judges the bean urgent, and even then it schedules only if enough
     * time has passed.
     */
    public void uploadBean(BaseBean baseBean) {
        if (advStatisticsManager == null) {
            checkInstance();
        }
        if (advStatisticsManager != null) {
            advStatisticsManager.uploadBean(baseBean);
            boolean immediate = operateStaticsManager.shouldPostImmediately(baseBean);
            LogUtil.log("uploadBean  checkImmediate b:" + immediate);
            if (immediate) {
                startCycle();
            }
        }
    }

    public void setBasicDebugMode(String userId) {
        Log.d(TAG, "setBasicDebugMode");
        sDebugMode = true;
        DebugConfig.basicKey = userId;
        enableLog(true);
    }

    /**
     * Among these overloads, a missing pkgName is passed on as "-1" and a missing packageName
     * becomes this app's package.
     */
    public void upLoadBasicInfoStaticData(String fntype, boolean active, String pkgName, boolean force) {
        upLoadBasicInfoStaticData(mContext.getPackageName(), fntype, active, pkgName, force);
    }

    public void upLoadBasicInfoStaticData(String fntype, boolean active, boolean force) {
        upLoadBasicInfoStaticData(mContext.getPackageName(), fntype, active, "-1", force);
    }

    public void upLoadBasicInfoStaticData(String packageName, String fntype, boolean active, boolean force) {
        upLoadBasicInfoStaticData(packageName, fntype, active, "-1", force);
    }

    public void upLoadBasicInfoStaticData(String packageName, String fntype, int xcode, boolean active, String pkgName,
                                          boolean force) {
        // Unlike the other overloads, this one fires an upload broadcast now instead of going
        // through startCycle's time check.
        behaveStatisticsManager.uploadBasicInfoWithXcode(packageName, fntype, xcode, active, pkgName, force);
        startImmediateUploadData();
    }

    public void upLoadBasicInfoStaticData(String packageName, String fntype, boolean active, String pkgName,
                                          boolean force) {
        behaveStatisticsManager.uploadBasicInfo(packageName, fntype, active, pkgName, force);
        startCycle();
    }

    /**
     * [方法描述]<br>
     * [功能详细描述]<br>
     * 强制立即全部上报数据<br>
     */
    public void uploadAllData() {
        operateStaticsManager.flushThrottled();
    }

    /**
     * [方法描述]<br>
     * 设置定制的广告拉取周期及分发周期
     */
    public synchronized void setCheckPeriod(long checkPeriod, int dispatchPeriod) {
        if (checkPeriod > 0 && dispatchPeriod > 0) {
            if ((checkPeriod / dispatchPeriod) > 0) {
                THREE_MINUTES = checkPeriod;
                interval = dispatchPeriod;
                intervals = new boolean[interval];
            }
        }
    }

    public void setDebugMode() {
        Log.d(TAG, "setDebugMode");
        sDebugMode = true;
        enableLog(true);
    }

    public void setNewUserValidTime(long newUserTime) {
        NEW_USER_VALID_TIME_OUTER = newUserTime;
    }

    public void setAdvDebugMode(String productKey, String userKey) {
        Log.d(TAG, "setAdvDebugMode");
        sDebugMode = true;
        AdvTask.advDebugKey = productKey;
        DebugConfig.advKey = userKey;
        enableLog(true);
    }

    /**
     * Stored in a static field of AdvStatisticsManager, so it applies process-wide.
     */
    public void setProductId(int id) {
        AdvStatisticsManager.productId = id;
    }

    /**
     * [方法描述]<br>
     * 设置是否关闭服务
     */
    public void setStop(boolean stop) {
        behaveStatisticsManager.setStop(stop);
    }

    /**
     * [方法描述]<br>
     * 检查广告统计SDK是否已经初始化完毕
     */
    public boolean checkStatisticSdkInitOver() {
        Log.d(TAG, "checkControlSwitchMap");
        boolean isInitOver = false;
        if (advStatisticsManager == null) {
            isInitOver = false;
        } else {
            isInitOver = advStatisticsManager.isInitOver();
            Log.d(TAG, "result = " + isInitOver);
        }
        return isInitOver;
    }

    /**
     * [方法描述]<br>
     * 销毁sdk时调用
     */
    public void destory() {
        // Order matters: flush needs operateStaticsManager, so it runs before the references are
        // cleared. An unregister failure, such as a receiver that was never registered, is caught
        // so shutdown continues.
        LogUtil.log("destroy sdk");
        operateStaticsManager.loopStopped = true;
        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            operateStaticsManager.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared scheduler is shut down only from the main process, matching where the
        // constructor started the fetch tasks.
        if (sCurrentProcessName == null || sCurrentProcessName.equals(sMainProcessName)) {
            TaskScheduler.shutdown();
        }
        // With mSelf cleared, the next getInstance builds a fresh manager. sIsBaseInfoInit stays
        // true, so initBasicInfo is not needed again.
        mSelf = null;
        mContext = null;
        behaveStatisticsManager = null;
        advStatisticsManager = null;
        operateStaticsManager = null;
        LogUtil.log("mSelf :" + mSelf + "  mContext " + mContext + " behaveStatisticsManager " + behaveStatisticsManager + " " +
                "advStatisticsManager "
                + advStatisticsManager + "" + " operateStaticsManager " + operateStaticsManager);
    }

    /**
     * [方法描述]<br>
     * 设置是否输入log
     */
    public void enableLog(boolean bool) {
        LogUtil.setEnabled(bool);
    }

    /**
     * [方法描述]<br>
     * 检查调试状态
     */

    public boolean getDebugMode() {
        return sDebugMode;
    }

    /**
     * 获取设备信息
     */
    protected void initUserInfo() {
        sIMEI = DeviceUtil.getImei(mContext);
        sAndroidId = DeviceUtil.getAndroidId(mContext);
        sOSVersionCode = Build.VERSION.SDK_INT;
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
        try {
            // If the package lookup fails, versionCode falls back to 1 and versionName to SDK_VER
            // ("1.0").
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            sVersionCode = info.versionCode;
            sVersionName = info.versionName;
        } catch (Exception ex) {
            sVersionCode = 1;
            sVersionName = SDK_VER;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Regaining a network on the main process sends queued database data. It retries a
            // failed control or ad fetch only when no request of that kind is in flight.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE) {
                    LogUtil.debug(TAG, "net connection ok , check post queue!");
                    if (sCurrentProcessName == null || sCurrentProcessName.equals(sMainProcessName)) {
                        operateStaticsManager.postFromDbAsync();
                        if ((operateStaticsManager.ctrlFailed && !operateStaticsManager.ctrlRequesting)) {
                            CtrlTask ctrlTask = new CtrlTask(mContext, 0, DEFAULT_INTEVRALTIME);
                            operateStaticsManager.initStatListener(ctrlTask);
                        }
                        // Uses the elapsed ad time computed at construction, so this reflects the
                        // state at startup, not at the moment of reconnection.
                        if (lastGetAdvTime >= DEFAULT_ADV_INTEVRALTIME) {
                            operateStaticsManager.scheduleAdvUpload();
                        }
                        if ((operateStaticsManager.advCtrlFailed && !operateStaticsManager.advCtrlRequesting)) {
                            AdvTask advTask = new AdvTask(mContext, 0, DEFAULT_ADV_INTEVRALTIME);
                            operateStaticsManager.initCtrlListener(advTask);
                        }
                    }
                } else {
                    LogUtil.debug(TAG, "lost network,quit!");
                    // Marks both loops as stopped, so a later ACTION_UPLOAD_DATA can restart them.
                    operateStaticsManager.loopStopped = true;
                    operateStaticsManager.advPosting = false;
                }
            } else if (action.equals(ACTION_UPLOAD_DATA)) {
                // The managers are refetched first because this alarm may fire after they were
                // lost.
                checkInstance();
                if (DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE) {
                    if (intent.getExtras() != null) {
                        LogUtil.log("postType0:" + intent.getExtras().get(POST_TYPE));
                        /*带上传类型时重启上传循环*/
                        if (intent.getExtras().get(POST_TYPE) != null) {
                            operateStaticsManager.postTask(operateStaticsManager.new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    if (operateStaticsManager.loopStopped) {
                                        operateStaticsManager.loopStopped = false;
                                        operateStaticsManager.postLoop();
                                    }
                                }
                            });
                        }
                    }
                    operateStaticsManager.postTask(operateStaticsManager.new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            // advPosting prevents a second ad post loop while one is running.
                            // Scheduling the next alarm inside the task keeps the chain going
                            // after this work has been queued.
                            if (!operateStaticsManager.advPosting) {
                                operateStaticsManager.advPosting = true;
                                operateStaticsManager.advPostLoop();
                            }
                            /*记录下次上传时间*/
                            startNextUploadDataTask();
                        }
                    });
                } else {
                    // Without a network the chain still advances, and the attempt counts toward
                    // cycleAstrict.
                    startNextUploadDataTask();
                }
            } else {
                // These broadcasts are acted on only when their pkg_name extra equals this app's
                // package.
                if (intent.getStringExtra(BROADCAST_INTENT_PKGNAME) != null &&
                        intent.getStringExtra(BROADCAST_INTENT_PKGNAME).equals(mContext.getPackageName())) {
                    if (action.equals(BROADCAST_GETCTRLINFO)) {
                        String ctrlType = intent.getStringExtra(CTROL_TYPE);
                        // The control type is compared with the simple class names of CtrlBean and
                        // AdvCtrlBean. The refresh is skipped for any other value.
                        if (ctrlType.equals(CtrlBean.class.getSimpleName())) {
                            operateStaticsManager.refreshCtrlMap(true);
                        } else if (ctrlType.equals(AdvCtrlBean.class.getSimpleName())) {
                            operateStaticsManager.refreshAdvMap(true);
                        }
                    } else if (action.equals(BROADCAST_UPLOADDATA)) {
                        // The id extra selects a stored PostBean. An unknown id returns nothing
                        // and nothing is posted.
                        final PostBean bean = operateStaticsManager.getPostBean(intent.getStringExtra(BROADCAST_INTENT_ID));
                        if (bean != null) {
                            operateStaticsManager.postTask(operateStaticsManager.new BackgroundTask() {
                                @Override
                                public void doWork() {
                                    operateStaticsManager.dispatchPost(bean);
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    protected synchronized void startNextUploadDataTask() {
        LogUtil.log("cycleAstrict:" + cycleAstrict);
        if (cycleAstrict < CYCLE_ASTRICT_NUM) {
            // Example with the defaults: the alarm fires 180000 / 2 = 90000 ms from now.
            long nextTime = System.currentTimeMillis() + THREE_MINUTES / interval;
            Intent intent = new Intent(ACTION_UPLOAD_DATA);
            // Trace with interval 2: [F,F] becomes [F,T], slot 0 is false, and the shift gives
            // [T,T]. On the next call slot 0 is true, so that alarm is tagged and the window
            // resets. With interval 1, every alarm is tagged.
            intervals[interval - 1] = true;
            LogUtil.log("intervals:" + intervals[0] + "    ");
            if (intervals[0]) {
                LogUtil.log("POST_TYPE:" + POST_TYPE);
                intent.putExtra(POST_TYPE, POST_TYPE);
                intervals = new boolean[interval];
            } else {
                System.arraycopy(intervals, 1, intervals, 0, intervals.length - 1);
            }
            intent.addCategory(mContext.getPackageName());
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. cancel then
            // set leaves at most one pending upload alarm, replacing any earlier one.
            PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mAlarmManager.cancel(pending);
            // RTC does not wake the device, so the alarm may be delivered late while the device
            // sleeps.
            mAlarmManager.set(AlarmManager.RTC, nextTime, pending);
            cycleAstrict++;
        }
    }

    /**
     * Sends a tagged upload broadcast right away. It neither increments cycleAstrict nor sets an
     * alarm, though the receiver's handling of it schedules the next one.
     */
    protected void startImmediateUploadData() {
        LogUtil.log("cycleAstrict:" + cycleAstrict);
        if (cycleAstrict < CYCLE_ASTRICT_NUM) {
            Intent intent = new Intent(ACTION_UPLOAD_DATA);
            intent.putExtra(POST_TYPE, POST_TYPE);
            intent.addCategory(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    private synchronized void startCycle() {
        SharedPreferences advPreference = mContext.getSharedPreferences
                (ADV_SP_NAME + mContext.getPackageName(), Context.MODE_PRIVATE);

        // Clamped at 0, so a stored time in the future, for example after a clock change, counts
        // as no time elapsed.
        long nextTime = Math.max(System.currentTimeMillis() - advPreference.getLong(ADV_LAST_GET_TIME, 0), 0);
        // This local shadows the static interval. With the defaults it is 90000 ms.
        long interval = THREE_MINUTES / StatisticsManager.interval;
        // Only when more than one alarm gap has passed since the last recorded start does the cap
        // reset and a new chain start. Otherwise the call does nothing.
        if (nextTime > interval) {
            cycleAstrict = 0;
            LogUtil.log("startCycle cycleAstrict>>>" + cycleAstrict);
            startNextUploadDataTask();
            //记录广告最后时间
            advPreference.edit().putLong(ADV_LAST_GET_TIME, System.currentTimeMillis()).commit();
        }
    }
}
