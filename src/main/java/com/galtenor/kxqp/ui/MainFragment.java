/*
 * Runs the main screen: a primary grid of apps for user id 0, a container of secondary grids (one
 * per further user id), a splash ad with a skip countdown, rotating banner ads and a settings
 * popup. Lifecycle order matters: onAttach loads preferences and ad configuration, onCreateView
 * inflates the layout, and onActivityCreated binds the views, registers actionReceiver and then
 * shows either the splash or the main screen. Install requests arrive as broadcasts;
 * actionReceiver turns them into MSG_START_INSTALL messages on mainHandler. That handler installs
 * on a worker thread or hands off to the ".b64" companion package, then posts MSG_INSTALL_OVER to
 * refresh the grids. The flags in GlobalState (installAnimating, addAnimating, editUid) are shared
 * with the grid and animation classes and gate clicks and back handling.
 */
package com.galtenor.kxqp.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.GameExtra;
import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.Versioning;
import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.FactoryData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.NativeListAd;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticConstants;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.ads.AdManager;
import com.galtenor.kxqp.ui.ads.AdSlot;
import com.galtenor.kxqp.ui.multiple.CustomGridView;
import com.galtenor.kxqp.ui.multiple.GridviewContainerLayout;
import com.galtenor.kxqp.ui.multiple.IconAnimation;
import com.galtenor.kxqp.ui.multiple.MultiAnimationManager;
import com.galtenor.kxqp.ui.multiple.MultipleToastHelper;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DialogUtil;
import com.galtenor.kxqp.util.GameInfoParser;
import com.galtenor.kxqp.util.PackageChecker;
import com.galtenor.kxqp.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment implements View.OnClickListener, DataChangeListener {

    private static final String TAG = "MainFragment";
    private static final int MSG_UPDATE_DAYS = 1;
    private static final int MSG_CLEAR_CACHED_VIEWS = 5;
    private static final int MSG_SET_SHARE_ENABLED = 6;
    private static final int MSG_START_INSTALL = 8;
    private static final int MSG_INSTALL_OVER = 9;
    private static final int MSG_SEND_AD_REQUEST = 10;
    /**
     * 900,000 ms, the starting value of adRefreshInterval; onResume replaces it with the
     * adSwitcher value "rePullAdTime", which is stored in seconds.
     */
    private static final int QUERY_AD_INTERVAL = 60 * 1000 * 15; //15分钟查询一次广告状况

    /**
     * Static copy of MainActivity.firstStart taken in onAttach. When true, onActivityCreated skips
     * the splash ad and showMainScreen hides the splash without the fade.
     */
    private static boolean isFirstStart;
    public static int VisibleCount;
    public static int sortMode;
    /**
     * Static, so a positive "splashOutTime" read by initAdPrefs carries over to later instances.
     * It is the fallback delay after which showMainRunnable replaces a splash that has not
     * reported back.
     */
    private static int splashTimeoutMs = 4000;
    private GridView secondaryGridView;
    private Button addButton;
    private View advancedMenuItem;
    private boolean isActive;
    /**
     * Sampled once in onAttach and never re-checked; onResume's banner refresh and the splash
     * decision both rely on this first value.
     */
    private boolean hasNetwork;
    /**
     * Result of checkSplashTime; true only when the configured number of hours has passed since a
     * splash was last shown.
     */
    private boolean timeIsOk;
    private SharedPreferences refreshTimePreferences;
    private SharedPreferences adPrefs;
    private AdManager adManager;
    private TextView jumpText;
    /**
     * Set when the user taps the skip label, so that a countdown reaching zero does not call
     * showMainScreen a second time.
     */
    private boolean jumpClicked;
    private RelativeLayout fullLayout;
    private View shadowView;
    private int tagIndex;
    private List<View> cachedViews;
    private PopupWindow settingsPopup;
    private GridviewContainerLayout gridContainer;
    private View rootView;
    private Dialog permissionDialog;
    private RelativeLayout firstRelativeLayout;
    private GridView appGrid;
    private AppShortcutGridAdapter appAdapter;
    private Resources resources;
    private Context context;
    private Activity activity;
    private Button menuButton;
    private MainScrollView scrollView;
    private ImageButton lockButton;
    private TextView dayCountText;
    private IntentFilter receiverFilter;
    private SharedPreferences extractPrefs;
    private List appList = new ArrayList();
    private int counter = 0;
    private String packageName = null;
    private boolean isFirstLaunch = true;
    private boolean splashDone = false;
    private String defaultPin = "1234";
    private ArrayList<View> viewList = new ArrayList<View>();
    private String[] pendingPaths = new String[3];
    ArrayList<View> gridViewCache = new ArrayList<View>();
    private boolean needsRefresh = false;
    /**
     * Raised whenever an app is queued or added for install. playInstallAnimation clears it, so
     * the add animation plays at most once per install.
     */
    private boolean installPending = false;
    /**
     * Time of the last splash attempt; maybeFetchSplash ignores calls made within 5 seconds of it.
     */
    private long lastSplashTime = 0;
    /**
     * Set by the first splash onAdLoaded. Later loads and errors from competing splash sources are
     * ignored until SplashCallBack.resetSplash clears it.
     */
    boolean splashShown = false;
    /**
     * Seconds left on the skip label. showSplashAd resets it to 5 and countdownHandler counts it
     * down to 0.
     */
    private int countdownSeconds = 5;
    /**
     * False until the first onResume finishes, so the banner re-pull check runs only on later
     * resumes; onActivityCreated already requested banners for the first show.
     */
    private boolean hasResumed = false;
    /**
     * Minimum gap in ms between banner re-pulls, compared against the "BannerLastTime" statistics
     * value in onResume.
     */
    private long adRefreshInterval = QUERY_AD_INTERVAL;
    public SplashCallBack splashCallBack = new SplashCallBack();
    /**
     * Posted as a timeout after a splash request and after a supplier-17 splash. The splash
     * callbacks remove it once they take over, so the main screen is not shown twice.
     */
    final Runnable showMainRunnable = new Runnable() {//展示主界面
        @Override
        public void run() {
            Log.v(TAG, "showMainRunnable");
            showMainScreen();
        }
    };
    int pageIndex = 0;
    /**
     * Reposted every 24 hours by updateDayNum; onDestroy removes it from mainHandler.
     */
    private ShowMainTask showMainTask = new ShowMainTask();
    /**
     * Set when startInstallForUid finds the target grid and cleared in onPause. While it is set,
     * onResume does not call appAdapter.onResume.
     */
    private boolean animating = false;

    /**
     * Every action is the app's package name plus a suffix, matching the filters built in
     * registerActionReceiver. Install actions carry an int "type" extra that selects one of three
     * flows: a queried install, a direct install or a refresh of installed apps.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action falls through and nothing happens.
            String action = intent != null ? intent.getAction() : null;

            if (action != null) {
                String pref = activity.getPackageName();
                if (action.equals(pref + AppConstants.ACTION_INSTALL)) {// 收到广播安装游戏
                    int type = intent.getIntExtra("type", 0);
                    //主动查询安装
                    if (type == AppConstants.TYPE_QUERY_DONE) {
                        // The serialized game extra is turned into app info; if it cannot be
                        // parsed the broadcast is dropped.
                        GameExtra gameExtra = (GameExtra) intent.getSerializableExtra("game");
                        GaltenorAppInfo info = GameInfoParser.parse(context, gameExtra);
                        if (info == null) {
                            return;
                        }
                        // When "pay" is false the app goes straight into the primary grid (uid 0)
                        // and installs there. When it is true, the app is placed into the
                        // secondary grids according to how many of them already hold it.
                        boolean isIntercepted = intent.getBooleanExtra("pay", false);
                        boolean isArm64 = intent.getBooleanExtra("arm64", false);
                        info.setArm64(isArm64);
                        if (!isIntercepted) {// 安装
                            installPending = true;
                            List<GaltenorAppInfo> defaultAppListData = appAdapter.getAppInfoList();
                            String pkg = info.getAppPackageName();
                            if (pkg == null) {
                                return;
                            }
                            // The entry is added as a copy with uid 0 and only if the package is
                            // not already listed (case-insensitive), so the adapter is notified
                            // only on a real add.
                            boolean add = addAppIfAbsent(defaultAppListData, info, 0);
                            if (firstRelativeLayout != null &&
                                    (firstRelativeLayout.getVisibility() == View.GONE)) {
                                setFirstRelativeVisibility(View.VISIBLE);
                            }
                            if (add) {
                                appAdapter.notifyDataSetChanged();
                            }

                            Log.d(TAG, "RESULT_TYPE_QUERY_DONE arm64 = " + isArm64);
                            // This marks the uid-0 grid as installing and queues
                            // MSG_START_INSTALL; the adapter's icon animation and last-used
                            // installing state follow.
                            startInstallForUid(info, 0);
                            if (appAdapter != null) {
                                IconAnimation recAnimation = appAdapter.getIconAnimation();
                                if (recAnimation != null) {
                                    recAnimation.setPlaying(true);
                                }
                                appAdapter.setInstallingLastUseItem(true);
                            }
                            return;
                        } else {
                            // hasPreinstallList records whether the type -1 list exists, which
                            // counts as one extra slot. isEquals records whether the package
                            // already appears in the type -1 or type 1 list.
                            boolean hasPreinstallList = false;
                            ArrayList<GaltenorAppInfo> simulate2Preinstall =
                                    InitialData.getInstance(activity).getAppsByType(-1);
                            ArrayList<GaltenorAppInfo> sdkPreinstallList =
                                    InitialData.getInstance(activity).getAppsByType(1);
                            boolean isEquals = false;
                            if (simulate2Preinstall != null) {
                                for (GaltenorAppInfo preinstalled : simulate2Preinstall) {
                                    if (preinstalled.getAppPackageName().equals(info.getAppPackageName())) {
                                        isEquals = true;
                                    }
                                }
                                if (!isEquals && sdkPreinstallList.size() > 0) {
                                    for (GaltenorAppInfo preinstalled : sdkPreinstallList) {
                                        if (preinstalled.getAppPackageName().equals(info.getAppPackageName())) {
                                            isEquals = true;
                                        }
                                    }
                                }
                                hasPreinstallList = true;
                            }

                            // Free slots = preSize - preAvaible. Example: 2 grids plus the
                            // preinstall list gives preSize 3; if the package is in the type -1
                            // list and in one grid, preAvaible is 2 and the difference is 1, so
                            // the app is only flagged preToList. A difference of 0 means every
                            // slot holds it, so a fresh uid from getNextUid receives an actual
                            // install. Any other difference adds it flagged preToList.
                            int preSize = gridContainer.getGridViewListSize() + (hasPreinstallList ? 1 : 0);
                            int preAvaible = (isEquals ? 1 : 0) + gridContainer.countInstalled(info);
                            if (preSize - preAvaible == 1) {
                                info.setPreToList(true);
                                gridContainer.addGridCount(1);
                                addInstalledApp(info);
                            } else if (preSize - preAvaible == 0) {
                                int uid = gridContainer.getNextUid();
                                gridContainer.addGridCount(1);
                                addInstalledApp(info);
                                startInstallForUid(info, uid);
                            } else {
                                gridContainer.addGridCount(1);
                                info.setPreToList(true);
                                addInstalledApp(info);
                            }
                        }
                    }
                    //直接安装
                    else if (type == AppConstants.TYPE_INSTALL) {
                        // The user id, package and arm64 flag come straight from the extras; an
                        // empty package stops the flow.
                        int uid = intent.getIntExtra("user", 0);
                        String packageName = intent.getStringExtra("pkg");
                        boolean arm64 = intent.getBooleanExtra("isArm64", false);
                        List<GaltenorAppInfo> appList = appAdapter.getAppInfoList();
                        if (packageName == null || packageName.length() == 0) {
                            return;
                        }
                        // For a non-zero user id, primary-list entries of the same package whose
                        // download status is not 1 are removed before the list is reloaded from
                        // InitialData.
                        if (uid != 0) {
                            boolean del = false;
                            Iterator<GaltenorAppInfo> i = appList.iterator();
                            while (i.hasNext()) {
                                GaltenorAppInfo app = i.next();
                                if (app != null && packageName.equals(app.getAppPackageName())
                                        && app.getDownloadStatus() != 1) {
                                    i.remove();
                                    del = true;
                                }
                            }
                            if (del) {
                                reloadAppList();

                                appAdapter.notifyData();// 更新adapter数据，刷新列表
                            }
                        }
                        // This re-reads every other grid's stored list and refreshes the grid
                        // whose tag equals uid.
                        refreshOtherGridViews(uid);
                        //获取安装路径，通知安装

                        AppConstants appCons = AppConstants.getInstance();
                        appCons.init(activity);
                        AppInfo app = appCons.getInstallInfo(packageName, uid, arm64);
                        if (app != null) {
                            // This follows the message layout that MSG_START_INSTALL reads: obj is
                            // {apkPath, package}, arg1 is the uid and arg2 is 1 for arm64. It
                            // matches what startInstallForUid sends.
                            String[] pathName = {app.apkPath, app.packageName};
                            Message msg = mainHandler.obtainMessage(MSG_START_INSTALL);
                            msg.obj = pathName;
                            msg.arg1 = uid;
                            msg.arg2 = arm64 ? 1 : 0;
                            mainHandler.sendMessage(msg);
                        }
                        // Clearing addAnimating re-enables the add button, whose click is refused
                        // while the flag is set.
                        GlobalState.addAnimating = false;
                    }

                    // 查询已安装游戏广播
                    if (type == AppConstants.TYPE_QUERY_INSTALLED) {
                        ArrayList<GaltenorAppInfo> preList = InitialData
                                .getInstance(activity)
                                .getInstalledApps();
                        String pathName = intent.getStringExtra("apkPath");
                        String packName = intent.getStringExtra("pkg");
                        if (pathName != null && pathName.length() > 0) {
                            installPending = true;
                            // With no package the array has length 1. arg1 and arg2 keep their
                            // default 0, so the handler takes the uid-0 non-arm64 path and skips
                            // every step guarded by pathName.length > 1.
                            String[] pathAndPackName =
                                    (packName != null ? new String[2] : new String[1]);
                            pathAndPackName[0] = pathName;
                            if (packName != null) {
                                pathAndPackName[1] = packName;
                            }
                            Message msg = mainHandler.obtainMessage(MSG_START_INSTALL);
                            msg.obj = pathAndPackName;
                            mainHandler.sendMessage(msg);
                        }
                        // Any pending toggle is dropped so that only the latest share decision is
                        // applied, 10 ms later on the handler.
                        mainHandler.removeMessages(MSG_SET_SHARE_ENABLED);
                        Message refresh = mainHandler.obtainMessage(MSG_SET_SHARE_ENABLED);
                        boolean hasShareTarget = false;
                        if (preList != null && preList.size() > 0) {
                            Intent intentSendMessage = new Intent(Intent.ACTION_SEND);
                            intentSendMessage.setType("*/*");
                            try {
                                for (int userId : AppInitManager.getInstance().getUserIds()) {
                                    List<ResolveInfo> list = AppInitManager.getInstance().queryIntent(context, userId, intentSendMessage);
                                    if (list != null && list.size() > 0) {
                                        out:
                                        for (ResolveInfo info : list) {
                                            if (info != null && info.resolvePackageName != null) {
                                                for (GaltenorAppInfo app : preList) {
                                                    if (app != null && info.resolvePackageName.equals(app.getAppPackageName())) {
                                                        hasShareTarget = true;
                                                        break out;
                                                    }
                                                }
                                            }
                                        }
                                        if (hasShareTarget) {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                        refresh.arg1 = (hasShareTarget ? 1 : 0);
                        mainHandler.sendMessageDelayed(refresh, 10);
                        if (preList != null) {
                            // The adapter is reattached before reloading so the primary grid
                            // rebinds to the freshly loaded uid-0 list, and then every secondary
                            // page is rebuilt.
                            appGrid.setAdapter(appAdapter);
                            reloadAppList();

                            if (gridContainer != null) {
                                gridContainer.refreshPages(true);
                            }
                        }
                    }
                } else if (action.equals(pref + ".action.billing_changed")) {
                    int type = intent.getIntExtra("type", 0);
                    Log.d("lyl", "boadcast type:" + type);
                    onPrivilegeChanged(type);
                } else if (action.equals(pref + ".action.switch.button")) {
                    // Behavior 1 refreshes one grid and flips the menu button. Behavior 2 sets the
                    // first layout's visibility from the extra. Behavior 3 recomputes whether the
                    // privilege tile is needed.
                    int behavior = intent.getIntExtra("behavior", 0);
                    int uid = intent.getIntExtra("uid", 0);
                    if (behavior == 1) {
                        if (gridContainer != null && uid != 0) {
                            // A non-zero uid is mapped to the grid at index uid - 1; uid 0 means
                            // the primary grid.
                            CustomGridView v = gridContainer.getGridView(uid - 1);
                            if (v != null) {
                                v.refreshList();
                            }
                        }
                        if (appAdapter != null && uid == 0) {
                            appAdapter.notifyDataSetChanged();
                        }
                        switchMenuButton();
                    } else if (behavior == 2) {
                        int visibility = intent.getIntExtra("view_gone_visible", 0);
                        setFirstRelativeVisibility(visibility);
                    } else if (behavior == 3) {
                        int priv = AdFreeChecker.getInstance().getPrivilegeCount(context);
                        if (appAdapter != null) {
                            appAdapter.needAddPriv = priv > 0;
                            if (appAdapter.needAddPriv && firstRelativeLayout != null && (firstRelativeLayout
                                    .getVisibility() == View.GONE)) {
                                setFirstRelativeVisibility(View.VISIBLE);
                            }
                            appAdapter.notifyData();
                        }
                    }
                } else if (action.equals(pref + ".b64.action.addList.done")) {
                    //动画结束
                    Log.d(TAG, "boadcast .b64.action.addList.done");
                    Log.d("WHEG", "结束动画 from=" + intent.getIntExtra("from", 0));
                    // "from" 1 ends only the recommendation animation. Any other value collapses
                    // pending MSG_INSTALL_OVER messages into one that runs at once.
                    if (intent.getIntExtra("from", 0) == 1) {
                        if (appAdapter != null) {
                            appAdapter.stopRecAnim();
                        }
                    } else {
                        mainHandler.removeMessages(MSG_INSTALL_OVER);
                        mainHandler.sendEmptyMessage(MSG_INSTALL_OVER);
                    }
                }
            }
        }
    };

    /**
     * Created on the fragment's thread without an explicit looper, so every message below runs on
     * the UI thread, including messages posted from the install worker thread.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_DAYS://刷新日子显示
                    updateDayNum();
                    break;
                case MSG_CLEAR_CACHED_VIEWS:
                    cachedViews.clear();
                    break;
                case MSG_SET_SHARE_ENABLED: {
                    // 根据是否有可分享的应用启用或禁用分享入口
                    PackageManager pm = context.getPackageManager();
                    if (msg.arg1 == 1) {
                        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                                        "com.galtenor.kxqp.ShareCenterActivity"),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        break;
                    }
                    pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                                    "com.galtenor.kxqp.ShareCenterActivity"),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    break;
                }
                case MSG_START_INSTALL: {
                    // obj holds {apkPath} or {apkPath, package}, arg1 the uid and arg2 the arm64
                    // flag; a null array only clears the installing state of the last-used item.
                    String[] pathName = (String[]) msg.obj;
                    int uid = msg.arg1;
                    boolean arm64 = msg.arg2 == 1;
                    if (pathName != null) {
                        new Thread() {
                            @Override
                            public void run() {
                                // The arm64 path needs pathName[1], which only the two-element
                                // senders supply with arg2 set. It raises the stored max uid first
                                // so later loops over 1..getMaxUid cover this uid, then opens the
                                // companion's activity in a new task.
                                if (arm64) {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                                    intent.setPackage(context.getPackageName() + ".b64");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("type", 1);
                                    intent.putExtra("path", pathName[0]);
                                    intent.putExtra("pkg", pathName[1]);
                                    intent.putExtra("uid", uid);
                                    int max = PlatSdk.getMaxUid(context);
                                    if (uid > max) {
                                        PlatSdk.setMaxUid(context, uid);
                                    }
                                    GlobalState.b64Jumped = true;
                                    context.startActivity(intent);
                                } else {
                                    //普通安装
                                    boolean success = PlatSdk.getInstance().installApk(context, pathName[0], uid);
                                    AppConstants appCons = AppConstants.getInstance();
                                    if (success && pathName.length > 1) {
                                        if (AppConstants.isPlatformPackage(pathName[1])) {
                                            PlatSdk.getInstance().installPlatform(context, pathName[0], pathName[1], uid);
                                        }

                                        boolean exist = appCons.hasRecord(pathName[1], -1, 0, uid);
                                        if (exist) {
                                            Map<String, String> valueMap = new HashMap<String, String>();
                                            valueMap.put("savepath", pathName[0]);
                                            valueMap.put("dstatus", String.valueOf(1));
                                            appCons.updateRecord("",
                                                    pathName[1], valueMap,
                                                    appCons.getRecordFile(uid)
                                            );
                                        }

                                        // MODE_MULTI_PROCESS on Honeycomb and later makes this
                                        // read see writes from other processes. Once
                                        // "not_first_animation" is true, playInstallAnimation
                                        // skips the move animation.
                                        SharedPreferences prefsAnimFirst =
                                                context.getSharedPreferences("first_animation",
                                                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                                                                Context.MODE_PRIVATE :
                                                                Context.MODE_MULTI_PROCESS);
                                        boolean isNotFirstAnimation = prefsAnimFirst.getBoolean("not_first_animation", false);
                                        if (!isNotFirstAnimation) {
                                            prefsAnimFirst.edit().putBoolean("not_first_animation", true).commit();
                                        }
                                        GameUtil.getIntance().onInstalled(context, pathName[1], uid);
                                        if (GameUtil.getIntance().isFillGame(pathName[1], context)) {
                                            GameUtil.getIntance().showFillDialog(context, uid);
                                        }
                                    }
                                    SharedPreferences helloPrefs =
                                            context.getSharedPreferences("hello",
                                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                                                            Context.MODE_PRIVATE :
                                                            Context.MODE_MULTI_PROCESS);
                                    // Statistics for the added application are sent only when
                                    // "new_user_version" is at least 316.
                                    if (helloPrefs.getInt("new_user_version", 0) >= 316) {
                                        StatisticsBuilder.getInstance().builder()
                                                .setId(StatisticConstants.APP_PACKAGENAME_PROTOCOL, true)
                                                .setPriKey1(StatisticConstants.ADD_APPLICATION_TYPE)
                                                .setStringKey1(pathName.length > 1 ? pathName[1] : null)
                                                .build(context);
                                    }

                                    // The package name travels in obj so MSG_INSTALL_OVER can
                                    // check usage-stats needs. If a move animation has a target
                                    // the message goes at once; otherwise the matching grid's
                                    // installing flag is cleared and the message waits 1000 ms.
                                    mainHandler.removeMessages(MSG_INSTALL_OVER);
                                    Message msg = mainHandler.obtainMessage(MSG_INSTALL_OVER);
                                    msg.obj = pathName.length > 1 ? pathName[1] : null;
                                    if (MultiAnimationManager.getInstance().animationTarget != null) {
                                        mainHandler.sendMessage(msg);
                                    } else {
                                        if (gridContainer != null) {
                                            for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                                                CustomGridView gridView = gridContainer.getGridView(i);
                                                // Grid tags hold the uid as text; a tag that is not
                                                // a number would throw NumberFormatException here.
                                                int currentUid = Integer.parseInt(gridView
                                                        .getTag().toString());
                                                if (currentUid == uid) {
                                                    gridView.installing = false;
                                                    GlobalState.installAnimating = false;
                                                }
                                            }
                                        }
                                        mainHandler.sendMessageDelayed(msg, 1000);
                                    }
                                    ArrayList<GaltenorAppInfo> list_data = InitialData
                                            .getInstance(activity)
                                            .getInstalledApps();
                                    ArrayList<GaltenorAppInfo> preList = new ArrayList<GaltenorAppInfo>();
                                    int uid_max = PlatSdk.getMaxUid(context);
                                    for (int i = 1; i < uid_max + 1; i++) {
                                        preList.addAll(InitialData.getInstance(activity)
                                                .getAppsByTypeAndUid(-1, i));
                                    }
                                    preList.addAll(list_data);
                                }
                            }
                        }.start();
                    } else {
                        if (appAdapter != null) {
                            appAdapter.setInstallingLastUseItem(false);
                        }
                    }
                    break;
                }

                // This ends an install: the uid-0 list is reloaded, install animations are
                // cancelled, the add lock is released and all pages are rebuilt.
                case MSG_INSTALL_OVER: {
                    Log.d(TAG, "MSG_INSTALL_OVER");
                    if (appAdapter != null) {
                        appAdapter.setInstallingLastUseItem(false);
                        reloadAppList();

                        appAdapter.notifyDataSetChanged();
                    }
                    MultiAnimationManager manager = MultiAnimationManager.getInstance();
                    manager.cancelInstallAnimation();
                    GlobalState.addAnimating = false;
                    if (gridContainer != null) {
                        gridContainer.refreshPages(true);
                    }
                    //Android O以上，判断应用是否需要使用权限才能正常使用
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && msg.obj != null &&
                            msg.obj instanceof String) {
                        String packName = (String) msg.obj;
                        if (!TextUtils.isEmpty(packName) && !hasUsageStatsPermission(context)
                                && needUsageStats(context, packName)) {
                            showPermissionDialog(context);
                        }
                    }
                    break;
                }

                case MSG_SEND_AD_REQUEST:
                    if (adManager != null) {
                        adManager.fetchBannerAds(MainFragment.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each what=0 message shows the label with the current count and schedules the next tick 1 s
     * later. Example: starting at 5 the label reads 5, 4, 3, 2, 1, 0, and at 0 the main screen
     * appears about 5 s after the splash, unless skip was tapped.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int labelId = resources.getIdentifier("jump", "string", packageName);
                if (labelId > 0) {
                    String labelStr = resources.getString(labelId);
                    jumpText.setText(labelStr + "  " + countdownSeconds);
                }
                if (countdownSeconds == 0) {
                    if (!jumpClicked) {
                        showMainScreen();
                    }
                } else {
                    countdownSeconds--;
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    private View.OnClickListener clickListener = null;

    /**
     * Looks up the TextView by resource name and tags its parent row. Clicks on the row then reach
     * onClick, which dispatches on the tag. A missing id leaves the row untouched; the
     * "taskmanager" row is always forced visible.
     */
    private void setupMenuItem(View root, String id, String tag) {
        int pkgId = resources.getIdentifier(id, "id", context.getPackageName());
        if (pkgId > 0) {
            TextView text = (TextView) root.findViewById(pkgId);
            if (text != null) {
                RelativeLayout item = (RelativeLayout) text.getParent();

                if (tag.equals("taskmanager")) {
                    item.setVisibility(View.VISIBLE);
                }
                item.setTag(tag);
                item.setOnClickListener(this);
            }
        }
    }

    /**
     * If no install info is found, nothing is flagged and nothing is queued. Otherwise the grid
     * whose tag equals uid is marked installing before MSG_START_INSTALL is sent, so the add
     * button and clicks are blocked during the install.
     */
    private void startInstallForUid(GaltenorAppInfo app, int uid) {
        AppConstants appCons = AppConstants.getInstance();
        appCons.init(activity);
        AppInfo appInfo = appCons.getInstallInfo(app.getAppPackageName(), uid, app.isArm64());
        if (appInfo != null) {
            for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                CustomGridView gridView = gridContainer.getGridView(i);
                int currentUid = Integer.parseInt(gridView.getTag().toString());
                if (currentUid == uid) {
                    gridView.installing = true;
                    GlobalState.installAnimating = true;
                    this.animating = true;
                }
            }
            String pkgName = appInfo.packageName;
            String apkPath = appInfo.apkPath;
            String[] pathArray = {apkPath, pkgName};
            Message msg = mainHandler.obtainMessage(MSG_START_INSTALL);
            msg.obj = pathArray;
            msg.arg1 = uid;
            msg.arg2 = app.isArm64() ? 1 : 0;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * 检查是否有使用权限
     */
    private boolean hasUsageStatsPermission(Context context) {
        int mode = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());

        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Returns true when the package is absent from the type 1 list, including when that list is
     * empty.
     */
    private boolean isNotInAppList(String pkg) {
        boolean isNotInList = true;
        ArrayList<GaltenorAppInfo> uselist = InitialData
                .getInstance(activity)
                .getAppsByType(1);
        for (GaltenorAppInfo app : uselist) {
            String curPkg = app.getAppPackageName();
            if (curPkg.equals(pkg)) {
                isNotInList = false;
                break;
            }
        }
        return isNotInList;
    }

    /**
     * 若不在list中则添加
     */
    private boolean addAppIfAbsent(List<GaltenorAppInfo> list, GaltenorAppInfo app, int uid) {
        boolean result = false;
        if (list != null && app != null) {
            GaltenorAppInfo newApp = new GaltenorAppInfo(app);
            boolean exist = false;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAppPackageName().equalsIgnoreCase(newApp.getAppPackageName())) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                newApp.setUid(uid);
                list.add(newApp);
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取应用申请的权限列表
     */
    private String[] getRequestedPermissions(Context context, String packageName) {
        Log.d("WHEG", "getAppPermission");
        PackageManager pm = context.getPackageManager();
        String[] requestedPermissions = null;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return requestedPermissions;
    }

    /**
     * 显示权限提示弹框
     */
    private void showPermissionDialog(Context context) {
        Log.d(TAG, "showPermissionDialog");
        dismissPermissionDialog();

        Resources resources = context.getResources();
        int message = resources.getIdentifier("usages_stats_message", "string", this.packageName);
        int cancel = resources.getIdentifier("usages_stats_cancel", "string", this.packageName);
        int gotoSet = resources.getIdentifier("usages_stats_jump", "string", this.packageName);

        permissionDialog = DialogUtil.createDialog(
                context,
                resources.getString(message),
                false,
                resources.getString(cancel),
                resources.getString(gotoSet),
                new DialogUtil.OnDialogClickListener() {

                    @Override
                    public void onClickLeft(Dialog dialog) {
                        dismissPermissionDialog();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        openUsageAccessSettings();
                    }
                });

        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * 判断是否需要使用权限才能正常使用
     */
    private boolean needUsageStats(Context context, String pkg) {
        Log.d(TAG, "needUsageStats pakName=" + pkg);
        boolean needUsage = false;
        String[] permissions = getRequestedPermissions(context, pkg);
        if (permissions == null || permissions.length == 0) {
            return needUsage;
        }

        for (String permission : permissions) {
            if (Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
                needUsage = true;
                break;
            }
        }
        return needUsage;
    }

    /**
     * 显示刷新列表
     */
    private void refreshViews() {
        bindContainerLayout();
        setupTopButtons();
        if (adManager != null) {
            adManager.initBanner((ViewGroup) this.getView());// 初始化广告栏
        }
        registerActionReceiver();

        setupGridView();
        setupOverlayClicks();
    }

    /**
     * Taps on the full layout and the shadow overlay broadcast ".action.dele" while delete mode is
     * on, which leaves delete mode the same way handleDeleteIfShown does.
     */
    private void setupOverlayClicks() {
        int fullLayoutId = resources.getIdentifier("full_layout", "id", context.getPackageName());
        fullLayout = (RelativeLayout) activity.findViewById(fullLayoutId);
        fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.deleteOnBack) {
                    Intent intent = new Intent(context.getPackageName() + ".action.dele");
                    context.sendBroadcast(intent);
                }
            }
        });
        int shadowViewId = resources.getIdentifier("shadow_view", "id", context.getPackageName());
        shadowView = activity.findViewById(shadowViewId);
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.deleteOnBack) {
                    Intent intent = new Intent(context.getPackageName() + ".action.dele");
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * 显示天数
     */
    private void updateDayNum() {
        String dayString = (String) dayCountText.getText();
        long firstStartTime = extractPrefs.getLong("firstStartTime", 0);
        long nowTime = System.currentTimeMillis();
        if (firstStartTime == 0) {
            extractPrefs.edit().putLong("firstStartTime", nowTime)
                    .commit();
            firstStartTime = nowTime;
        }
        int dayNum = (int) ((nowTime - firstStartTime) / (24 * 60 * 60 * 1000));
        int dayLasting =
                context.getResources()
                        .getIdentifier("day_lasting", "string", context.getPackageName());

        String dayString2;
        if (dayLasting != 0) {
            dayString2 = String.format(context.getResources().getString(dayLasting), dayNum);
        } else {
            dayString2 = dayString.replaceFirst("[\\d]+", "" + dayNum);
        }
        dayCountText.setText(dayString2);
        mainHandler.postDelayed(showMainTask, 24 * 60 * 60 * 1000);//24小时更新一次日子显示
    }

    /**
     * 初始化顶部菜单和锁屏按钮
     */
    private void setupTopButtons() {
        int mainScrollerId = resources.getIdentifier("main_scroller", "id", packageName);
        if (mainScrollerId > 0) {
            scrollView = (MainScrollView) this.getView().findViewById(mainScrollerId);
        }

        int menuButtonId = resources.getIdentifier("ib_menuorcontent", "id", packageName);
        if (menuButtonId > 0) {
            menuButton = (Button) this.getView().findViewById(menuButtonId);
            if (menuButton != null) {
                int moreIcon = resources.getIdentifier("icn_more", "drawable", context.getPackageName());
                Drawable moreIconDrawable = null;
                if (moreIcon > 0) {
                    moreIconDrawable = resources.getDrawable(moreIcon);
                }
                Versioning.setBackground(menuButton, moreIconDrawable);//三个点
                menuButton.setOnClickListener(this);
            }
        }

        int lockButtonId = resources.getIdentifier("ib_lock", "id", packageName);
        if (lockButtonId > 0) {
            lockButton = (ImageButton) this.getView().findViewById(lockButtonId);
            if (lockButton != null) {
                int lockIconId = resources.getIdentifier("lock_main", "drawable",
                        context.getPackageName());
                Drawable lockIcon = null;
                if (lockIconId > 0) {
                    lockIcon = resources.getDrawable(lockIconId);
                }
                lockButton.setImageDrawable(lockIcon);//小锁
                lockButton.setOnClickListener(this);
                if (!AdFreeChecker.getInstance().hasPrivilege(context)) {
                    lockButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The primary grid always shows the type -1 list for uid 0; addList replaces the adapter's
     * data before notifyData redraws it.
     */
    private void reloadAppList() {
        ArrayList<GaltenorAppInfo> appList = InitialData
                .getInstance(activity)
                .getAppsByTypeAndUid(-1, 0);
        appAdapter.addList(appList);//更新adapter数据源
        appAdapter.notifyData();
    }

    /**
     * 应用列表展示（主gridview）
     */
    private void setupGridView() {
        int gridViewId = getResources().getIdentifier("gv_useapp", "id", packageName);
        if (gridViewId > 0) {
            this.appGrid = (GridView) getView().findViewById(gridViewId);
            if (AdFreeChecker.getInstance().hasPrivilege(context)) {
                int adImgViewId = getResources().getIdentifier("hat_1", "id", packageName);
                ImageView imgView1 = (ImageView) getView().findViewById(adImgViewId);
                imgView1.setVisibility(View.VISIBLE);
                int adTxtViewId = getResources().getIdentifier("hat_tv_1", "id", packageName);
                TextView textView1 = (TextView) getView().findViewById(adTxtViewId);
                textView1.setVisibility(View.VISIBLE);
            }
            int firstRelativeId = getResources().getIdentifier("first_relative", "id", packageName);
            firstRelativeLayout = (RelativeLayout) getView().findViewById(firstRelativeId);
            if (appGrid instanceof MyGridView) {
                int colorId = context.getResources().getIdentifier("priv_main_color_bg", "color", context.getPackageName());
                if (colorId != 0) {
                    ((MyGridView) appGrid).setSpliteLineColor(context.getResources().getColor(colorId));
                }
            }
            appGrid.requestFocus();
            if (appGrid != null) {
                appAdapter = new AppShortcutGridAdapter(context);
                appAdapter.setFragment(this);
                setupAddButton();
                if (!AdFreeChecker.getInstance().isAdFree(context)) {
                    appAdapter.needTryLuck = false;//刮刮乐
                }
                if (!AdFreeChecker.getInstance().isAdFree(context)) {
                    appAdapter.needTryLuck = false;
                }
                // The privilege tile is added only when the privilege exists and its count is
                // positive; playInstallAnimation offsets positions by one when it is present.
                if (AdFreeChecker.getInstance().hasPrivilege(context)
                        && AdFreeChecker.getInstance().getPrivilegeCount(context) > 0) {
                    appAdapter.needAddPriv = true;
                }

                ArrayList<GaltenorAppInfo> preList = InitialData.getInstance(activity)
                        .getInstalledApps();//获取已安装应用列表
                int size = preList == null ? 0 : preList.size();
                mainHandler.removeMessages(MSG_SET_SHARE_ENABLED);
                Message refresh = mainHandler.obtainMessage(MSG_SET_SHARE_ENABLED);
                boolean hasShareTarget = false;
                if (size > 0) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    try {
                        for (int userId : AppInitManager.getInstance().getUserIds()) {
                            List<ResolveInfo> list = AppInitManager.getInstance().queryIntent(context, userId, intent);
                            if (list != null && list.size() > 0) {
                                out:
                                for (ResolveInfo info : list) {
                                    if (info != null && info.resolvePackageName != null) {
                                        for (GaltenorAppInfo app : preList) {
                                            if (app != null && info.resolvePackageName.equals(app.getAppPackageName())) {
                                                hasShareTarget = true;
                                                break out;
                                            }
                                        }
                                    }
                                }
                                if (hasShareTarget) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                refresh.arg1 = (hasShareTarget ? 1 : 0);
                mainHandler.sendMessageDelayed(refresh, 10);

                if (AdFreeChecker.getInstance().isAdFree(context)
                        && !MainActivity.firstStart) {
                }
                appAdapter.setDataChangeListener(this);
                appGrid.setAdapter(appAdapter);//添加adapter
                reloadAppList();
            }
        }
    }

    /**
     * One receiver serves both filters. A single unregisterReceiver call removes every filter it
     * holds, so re-running this method does not double deliveries.
     */
    private void registerActionReceiver() {
        // refreshViews runs again on the first paid resume; the earlier registration goes first.
        if (receiverFilter != null) {
            activity.unregisterReceiver(actionReceiver);
        }
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(packageName + AppConstants.ACTION_INSTALL);
        receiverFilter.addAction(packageName + "addgame");
        receiverFilter.addAction(packageName + ".action.load_ad_clicked");
        receiverFilter.addAction(packageName + ".action.billing_changed");
        receiverFilter.addAction(packageName + ".action.switch.button");
        // Only the .b64 companion, another package, sends its done broadcast here; the actions
        // above, the install among them, are taken from this app alone.
        IntentFilter companionFilter = new IntentFilter(packageName + ".b64.action.addList.done");
        // From Android 13 (TIRAMISU) a receiver registered at runtime must declare whether other
        // apps may reach it, so each filter gets its own flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(actionReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(actionReceiver, companionFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(actionReceiver, receiverFilter);
            activity.registerReceiver(actionReceiver, companionFilter);
        }
    }

    /**
     * Returns true after sending the leave-delete broadcast, so callers treat the click as
     * consumed.
     */
    private boolean handleDeleteIfShown() {
        // 点击外层窗体，如果删除窗口显示，退出app删除模式。

        if (MainActivity.deleteOnBack) {
            Intent intent = new Intent(context.getPackageName() + ".action.dele");
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * The popup opens at the right edge just below "menu_top": y is the bar's screen y plus its
     * height. Example: a bar at y 75 that is 48 px tall places the popup at 123.
     */
    private void showSettingsMenu() {
        int layoutId = resources.getIdentifier("lyl_setting", "layout", context.getPackageName());
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(layoutId, null, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        settingsPopup = new PopupWindow(view, RelativeLayout.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int id = resources
                .getIdentifier("popwin_anim_style", "style",
                        context.getPackageName()
                );
        settingsPopup.setAnimationStyle(id);
        settingsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        settingsPopup.setFocusable(true);
        settingsPopup.setOutsideTouchable(false);
        int topId = resources.getIdentifier("menu_top", "id", context.getPackageName());
        View top = activity.findViewById(topId);
        int[] location = new int[2];
        top.getLocationOnScreen(location);
        int y = location[1];
        int height = top.getBottom() - top.getTop();
        settingsPopup.showAtLocation(getActivity().getWindow().getDecorView(),
                Gravity.RIGHT | Gravity.TOP, 0, height + y);
        setupMenuItem(view, "leftmenu_advanced", "advanced");
        advancedMenuItem =
                view.findViewById(resources.getIdentifier("rl_leftmenu_advanced", "id",
                        context.getPackageName()));
        // The advanced row is hidden when canShowAdvanced is false and the user either lacks the
        // privilege or is ad-free.
        if (!AdFreeChecker.canShowAdvanced(context)
                && (!AdFreeChecker.getInstance().hasPrivilege(context)
                || AdFreeChecker.getInstance().isAdFree(context))
                && advancedMenuItem != null) {
            advancedMenuItem.setVisibility(View.GONE);
        }
        View setMenuItem =
                view.findViewById(resources.getIdentifier("rl_leftmenu_setting", "id",
                        context.getPackageName()));
        if (AdFreeChecker.getInstance().hasPrivilege(context) && setMenuItem != null) {
            setMenuItem.setVisibility(View.VISIBLE);
        }
        setupMenuItem(view, "leftmenu_helpcontent", "helpcontent");
        setupMenuItem(view, "leftmenu_feedback", "feedback");
        setupMenuItem(view, "leftmenu_encourage", "ic_grade");
        setupMenuItem(view, "leftmenu_about", "about");
        setupMenuItem(view, "leftmenu_TaskManager", "taskmanager");
        setupMenuItem(view, "leftmenu_setting", "setting");
    }

    /**
     * Nulling the field keeps repeated calls from onClick and onPause harmless after the first
     * dismiss.
     */
    private void dismissSettingsMenu() {
        if (settingsPopup != null) {
            settingsPopup.dismiss();
            settingsPopup = null;
        }
    }

    /**
     * 绑定容器布局
     */
    private void bindContainerLayout() {
        int fullId = resources.getIdentifier("full_layout", "id", packageName);
        if (fullId > 0) {
            rootView.findViewById(fullId).setVisibility(View.VISIBLE);
        }

        int containerId = resources.getIdentifier("layout_container", "id", packageName);
        gridContainer = (GridviewContainerLayout) rootView
                .findViewById(containerId);
    }

    /**
     * Clicks are refused with a toast while any install or add animation runs or a grid is in edit
     * mode (editUid other than -1); otherwise delete mode is switched off.
     */
    private void setupAddButton() {
        int buttonId = resources.getIdentifier("add_but", "id", packageName);
        addButton = (Button) activity.findViewById(buttonId);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 如果已有安装气泡显示或正在安装游戏，不弹出对话框
                if (GlobalState.installAnimating || GlobalState.addAnimating
                        || GlobalState.editUid != -1) {
                    int toast_adv_animation = context.getResources()
                            .getIdentifier("toast_adv_animation", "string",
                                    context.getPackageName()
                            );
                    MultipleToastHelper
                            .show(context, toast_adv_animation,
                                    MultipleToastHelper.DURATION_SHORT
                            );
                } else {
                    if (appAdapter != null) {
                        appAdapter.setIsDelete(false);
                        handleDeleteIfShown();
                    }
                }
            }
        });
    }

    /**
     * adPrefs must be assigned before checkSplashTime reads it. The ad manager is created once and
     * its configuration reloaded on each attach; a non-positive "splashOutTime" keeps the current
     * timeout.
     */
    private void initAdPrefs() {
        adPrefs = context.getSharedPreferences("adSwitcher",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);

        checkSplashTime();
        Log.d(TAG, "timeIsOk:" + timeIsOk);
        if (adManager == null) {
            adManager = new AdManager(context);
        }
        adManager.reloadConfig();

        int timeout = adPrefs.getInt("splashOutTime", -1);
        if (timeout > 0) {
            splashTimeoutMs = timeout;
        }
    }

    /**
     * The splash is due when the hours threshold "<sl>time" has elapsed since "lasttime". Example:
     * a threshold of 2 is 7,200,000 ms, and a splash last shown 3 hours ago (10,800,000 ms) gives
     * true. On the very first launch both stores are stamped and no splash is shown; a missing or
     * non-positive threshold never allows one.
     */
    private void checkSplashTime() {
        timeIsOk = false;
        refreshTimePreferences = context.getSharedPreferences("adSwitcherTime",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String sl = InitFactory.getPref("sl", 1) + "time";
        int time = adPrefs.getInt(sl, -1);//基准点
        long lasttime = adPrefs.getLong("lasttime", 0);//上次启动时间
        long time2 = System.currentTimeMillis();//当前时间
        long difftime = Math.abs(time2 - lasttime);//两次间隔
        long lasttime2 =
                refreshTimePreferences.getLong("lasttime", 0);
        // The "adSwitcherTime" store is seeded from the older "adSwitcher" stamp when it has none,
        // so the elapsed time does not start over.
        if (lasttime2 == 0 && lasttime != 0) {
            refreshTimePreferences.edit().putLong("lasttime", lasttime)
                    .commit();
            lasttime2 = lasttime;
        }
        long difftime2 = Math.abs(time2 - lasttime2);
        Log.d(TAG, "sp1 time:" + time + "  difftime:" + difftime + "  lasttime:" + lasttime
                + ", context = " + context);
        Log.d(TAG, "sp1 time:" + time + "  2 difftime:" + difftime2 + "  2 lasttime:" + lasttime2);
        if (lasttime2 == 0) {// 第一次
            adPrefs.edit().putLong("lasttime", time2)
                    .commit();
            refreshTimePreferences.edit().putLong("lasttime", time2)
                    .commit();
            timeIsOk = false;
        } else {// 拉闪屏
            if (time > 0 && difftime2 > time * 60 * 60 * 1000L) {
                timeIsOk = true;
            }
        }
    }

    /**
     * 第一次及缓存时间完毕后拉取闪屏并展示
     */
    private void maybeFetchSplash() {
        checkSplashTime();
        if (timeIsOk && hasNetwork) {
            if (Math.abs(System.currentTimeMillis() - lastSplashTime) > 5 * 1000) {
                boolean isFetSplashAd = adManager.showSplashAd((ViewGroup) getView(),
                        splashCallBack);
                Log.d(TAG, "fetchSplash isFetSplashAd = " + isFetSplashAd);
                lastSplashTime = System.currentTimeMillis();
                if (!isFetSplashAd) {
                    showMainScreen();
                } else {
                    mainHandler.postDelayed(showMainRunnable, splashTimeoutMs);
                }

            }
        } else {
            if (Math.abs(System.currentTimeMillis() - lastSplashTime) > 5 * 1000) {
                showMainScreen();
            }
        }
    }

    /**
     * 展示主界面
     */
    private void showMainScreen() {
        if (splashCallBack != null) {
            splashCallBack.resetSplash();
        }

        if (isFirstStart) {
            int welcomeSplashId = resources.getIdentifier("rsplash", "id", packageName);
            if (welcomeSplashId > 0) {//隐藏欢迎引导
                rootView.findViewById(welcomeSplashId).setVisibility(View.GONE);
            }
            int fullId = resources.getIdentifier("full_layout", "id", packageName);
            if (fullId > 0) {
                rootView.findViewById(fullId).setVisibility(View.VISIBLE);
            }
        } else {
            // The splash fades to half opacity over 200 ms and is then hidden. Its alpha is
            // restored to 1 so a later splash starts fully opaque.
            Log.e(TAG, "mShortAnimationDuration=" + 200);
            int welcomeSplashId = resources.getIdentifier("rsplash", "id", packageName);
            if (welcomeSplashId > 0) {
                final RelativeLayout splash = (RelativeLayout) rootView
                        .findViewById(welcomeSplashId);
                splash.animate()
                        .alpha(0.5f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                splash.setVisibility(View.GONE);
                                splash.setAlpha(1f);
                                int welcomeSplashId = resources.getIdentifier("rsplash", "id",
                                        packageName);
                                if (welcomeSplashId > 0) {
                                    rootView.findViewById(welcomeSplashId).setVisibility(View.GONE);
                                }
                            }
                        });
            }
            int fullId = resources.getIdentifier("full_layout", "id", packageName);
            if (fullId > 0) {
                RelativeLayout layout = (RelativeLayout) rootView.findViewById(fullId);
                layout.setVisibility(View.VISIBLE);
            }
        }
        SharedPreferences preferences = context.getSharedPreferences(
                "chargelockSwitcher",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // The rating prompt shows once: 3 days, or 259,200,000 ms, after "newuserEnterTime" while
        // "gradeDialog" is 1. The flag is reset before the dialog opens.
        if (preferences.getInt("gradeDialog", 0) == 1) {
            Long newusertime = preferences.getLong("newuserEnterTime", 0);
            if (System.currentTimeMillis() - newusertime > 3 * 24 * 3600 * 1000) {
                // 修改文件开关，不再显示

                preferences.edit().putInt("gradeDialog", 0).commit();
                showGradeDialog();
            }
        }

    }

    /**
     * The confirm button opens the store listing when the store package is installed. Otherwise it
     * opens the first URL in "arr_encourageurl", because areaId stays 0.
     */
    private void showGradeDialog() {
        String title = StringResolver.getString(context, "dialog_title");
        String msg = StringResolver.getString(context, "cm_content1");
        String cancel = StringResolver.getString(context, "cancel");
        String confirm = StringResolver.getString(context, "praise");
        DialogUtil
                .createMessageDialog(context, title, false, msg, false,
                        cancel, confirm,
                        new DialogUtil.OnDialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                dialog.dismiss();
                                //跳转市场
                                int areaId = 0;
                                if (PackageChecker.isPackageInstalled(context, "com.android.vending")) {
                                    String url = "market://details?id=" + context.getPackageName();
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setPackage("com.android.vending");
                                    context.startActivity(intent);
                                } else {
                                    int areaIdentifier =
                                            context.getResources().getIdentifier("arr_encourageurl",
                                                    "array", context.getPackageName());
                                    String[] countryIDArray = context.getResources()
                                            .getStringArray(areaIdentifier);
                                    String url = countryIDArray[areaId];
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        }, false, null
                )
                .show();
    }

    /**
     * 跳转到权限申请Activity
     */
    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged() {
        ArrayList<GaltenorAppInfo> preList = InitialData
                .getInstance(activity)
                .getInstalledApps();
        ArrayList<GaltenorAppInfo> allList = new ArrayList<GaltenorAppInfo>();
        int uid_max = PlatSdk.getMaxUid(context);
        for (int i = 1; i < uid_max + 1; i++) {
            allList.addAll(InitialData.getInstance(activity).getAppsByTypeAndUid(-1, i));
        }
        allList.addAll(preList);
    }

    /**
     * Only VISIBLE and GONE are applied; INVISIBLE and other values are ignored. Since
     * View.VISIBLE is 0, the receiver's default extra shows the layout.
     */
    public void setFirstRelativeVisibility(int visibility) {
        if (firstRelativeLayout != null) {
            if (visibility == View.VISIBLE) {
                firstRelativeLayout.setVisibility(View.VISIBLE);
            } else if (visibility == View.GONE) {
                firstRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The app joins the primary list only when it is absent from the type 1 list. Every secondary
     * grid then gets a copy carrying that grid's uid in its stored list, pushed through
     * updateGridList. A null grid ends the loop early.
     */
    public void addInstalledApp(GaltenorAppInfo appExtra) {
        installPending = true;
        List<GaltenorAppInfo> defaultAppListData = appAdapter.getAppInfoList();
        String pkg = appExtra.getAppPackageName();
        if (pkg == null) {
            return;
        }
        if (isNotInAppList(pkg)) {
            boolean add = addAppIfAbsent(defaultAppListData, appExtra, 0);
            if (add) {
                appAdapter.notifyDataSetChanged();
                if (firstRelativeLayout != null && (firstRelativeLayout.getVisibility() == View.GONE)) {
                    setFirstRelativeVisibility(View.VISIBLE);
                }
            }
        }
        for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
            CustomGridView gridView = gridContainer.getGridView(i);
            if (gridView == null) {
                return;
            }
            int uid2 = Integer.parseInt(gridView.getTag().toString());
            ArrayList<GaltenorAppInfo> currentList =
                    InitialData
                            .getInstance(activity)
                            .getAppsByTypeAndUid(-1, uid2);
            if (currentList == null) {
                currentList = new ArrayList<GaltenorAppInfo>();
            }
            boolean add = addAppIfAbsent(currentList, appExtra, uid2);
            if (add) {
                gridContainer.updateGridList(currentList, i);
            }
        }
    }

    /**
     * The button shrinks horizontally over 200 ms, swaps its look by tag, then grows back. The tag
     * toggles between "ib_menuorcontent" (icon, opens the menu) and "edit_over" (text, ends
     * editing), and onClick dispatches on that tag.
     */
    public void switchMenuButton() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuButton, "scaleX", 1f, 0f);
        animator.setDuration(200);
        animator.start();

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                String tag = menuButton.getTag().toString();
                if (tag.equalsIgnoreCase("ib_menuorcontent")) {
                    ViewGroup.LayoutParams rlp = menuButton.getLayoutParams();
                    rlp.height = DensityUtil.dpToPx(context, 24.0f);
                    rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int colorId = resources.getIdentifier("transparent", "color", context.getPackageName());
                    Versioning.setBackground(menuButton, null);
                    menuButton.setBackgroundColor(getResources().getColor(colorId));
                    int editTextId = resources.getIdentifier("menu_over", "string", context.getPackageName());
                    menuButton.setText(editTextId);
                    menuButton.setTag("edit_over");
                } else if (tag.equalsIgnoreCase("edit_over")) {
                    ViewGroup.LayoutParams rlp = menuButton.getLayoutParams();
                    rlp.height = DensityUtil.dpToPx(context, 24.0f);
                    rlp.width = DensityUtil.dpToPx(context, 24.0f);
                    int menuId = resources.getIdentifier("icn_more", "drawable", context.getPackageName());
                    Drawable bg = null;
                    if (menuId > 0) {
                        bg = resources.getDrawable(menuId);
                    }
                    menuButton.setText("");
                    Versioning.setBackground(menuButton, bg);
                    menuButton.setTag("ib_menuorcontent");
                }

                menuButton.clearAnimation();
                ObjectAnimator animator = ObjectAnimator.ofFloat(menuButton, "scaleX", 0f, 1f);
                animator.setDuration(200);
                animator.start();
            }
        });
    }

    /**
     * updateGridList returning true removes that grid, so later grids shift down by one and
     * "removed" corrects the index. Example: uids [1,2,3] with uid 3; if the grid for uid 1 is
     * removed, uid 2's grid is read at index 1-1=0 and uid 3's target index becomes 2-1=1.
     */
    public void refreshOtherGridViews(int uid) {
        int removed = 0;
        try {
            int gridViewListSize = gridContainer.getGridViewListSize();
            int targetIndex = -1;
            for (int i = 0; i < gridViewListSize; i++) {
                int currentUid = Integer.parseInt(gridContainer.getGridView(i - removed).getTag().toString());
                if (uid != currentUid) {
                    ArrayList<GaltenorAppInfo> list = InitialData.getInstance(activity).getAppsByTypeAndUid(-1, currentUid);
                    // 列表被移除后，后面的下标前移
                    if (gridContainer.updateGridList(list, i - removed)) {
                        removed++;
                    }
                } else {
                    targetIndex = i - removed;
                }
            }
            if (targetIndex != -1) {
                gridContainer.refreshGridView(targetIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "refresh Other GridView :" + e);
        }
    }

    /**
     * Users who are not ad-free get the adapter's last-item animation. For ad-free users, the
     * first install animates the last primary item into the last cell of the first secondary grid.
     * Later installs only raise addAnimating when the newest entry is flagged preToList.
     */
    public void playInstallAnimation() {
        boolean priv = AdFreeChecker.getInstance().isAdFree(context);
        if (!priv) {
            if (installPending) {
                installPending = false;
                if (appAdapter != null) {
                    appAdapter.lastUseItemAnimation();
                }
            }
        } else if (installPending) {
            installPending = false;
            SharedPreferences prefsAnimFirst = context.getSharedPreferences(
                    "first_animation",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);

            List<GaltenorAppInfo> list = appAdapter.getAppInfoList();
            if (gridContainer == null || appGrid == null) {
                return;
            }
            boolean isFirstAnimation = prefsAnimFirst.getBoolean("not_first_animation", false);

            if (!isFirstAnimation && list != null && list.size() > 0) {
                CustomGridView gridView = gridContainer.getGridView(0);
                if (gridView == null) {
                    return;
                }
                // 判断安装列表中倒数第一个游戏是否展示在应用列表中
                int lastPackageInAppListPos = appAdapter.needAddPriv ? list.size() + 1 : list.size();
                View from = null;
                if (list.get(list.size() - 1).isPreToList()) {
                    from = appGrid.getChildAt(lastPackageInAppListPos - 1);
                }
                List<GaltenorAppInfo> preList = gridView
                        .getList();
                View to = gridView.getChildAt(preList.size() - 1);

                MultiAnimationManager animationManager = MultiAnimationManager
                        .getInstance();
                animationManager.init(context);
                if (to == null || scrollView == null) {
                    return;
                }
                GlobalState.addAnimating = true;
                MultiAnimationManager
                        .getInstance().startMoveAnimation(from, to, scrollView);
            } else if (isFirstAnimation) {
                if (list != null && list.size() > 0 && list.get(list.size() - 1).isPreToList()) {
                    GlobalState.addAnimating = true;
                } else {
                    for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                        List<GaltenorAppInfo> list1 = gridContainer.getGridView(i).getList();
                        if (list1 != null && list1.size() > 0
                                && list1.get(list1.size() - 1).isPreToList()) {
                            GlobalState.addAnimating = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * A privilege of 0 or less clears the locked-app package. The adapter changes only when the
     * new value differs from the saved one: a positive value drops ad and lucky tiles and may
     * reveal privilege controls, while a non-positive value restores ad tiles.
     */
    public void onPrivilegeChanged(int priv) {

        SharedPreferences lockprefs = activity.getSharedPreferences(
                "lock_app",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        if (priv <= 0) {
            lockprefs.edit().putString("lock_app_package", "").commit();
        }

        int oldpriv = AdFreeChecker.getInstance().getSavedPrivilege(context);

        if (appAdapter != null && oldpriv != priv) {

            if (priv > 0) {
                if (!AdFreeChecker.getInstance().hasPrivilege(context)) {
                    if (advancedMenuItem != null) {
                        advancedMenuItem.setVisibility(View.VISIBLE);
                    }
                    if (lockButton != null) {
                        lockButton.setVisibility(View.VISIBLE);
                    }
                    appAdapter.needAddPriv = true;
                }
                if (oldpriv <= 0) {
                    needsRefresh = false;
                    if (cachedViews != null && cachedViews.size() == 3) {
                        cachedViews.remove(2);
                    }
                    int vIndex = 0;
                    if (tagIndex < cachedViews.size()) {
                        vIndex = tagIndex;
                    }
                    String keyTag = (String) cachedViews.get(vIndex).getTag();

                }
                appAdapter.needAdv = false;
                appAdapter.needTryLuck = false;
                reloadAppList();
            } else {
                appAdapter.needAdv = true;
                appAdapter.needTryLuck = false;
                reloadAppList();
            }

        }

    }

    /**
     * Returns true when Back was consumed. Back first leaves edit mode. Otherwise it stops the
     * recommendation animation, cancels the move and install animations and drops pre-listed
     * entries while an add animation is showing.
     */
    public boolean handleBackPressed() {
        boolean returnValue = false;
        if (GlobalState.editUid != -1) {
            GlobalState.editUid = -1;
            switchMenuButton();
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            if (gridContainer != null) {
                removePreToListApps();
            }
            returnValue = true;
        } else if (appAdapter != null) {
            IconAnimation recAnimation = appAdapter.getIconAnimation();
            if (recAnimation != null) {
                returnValue = returnValue | recAnimation.stop();
            }
            MultiAnimationManager manager = MultiAnimationManager.getInstance();
            boolean isFailAnimation = GlobalState.installAnimating;
            boolean isAnimating = manager.isAnimating;
            boolean isSuccess = GlobalState.addAnimating;
            boolean isOpAnimation = isAnimating || isFailAnimation || isSuccess;
            returnValue = returnValue | isOpAnimation;
            if (isAnimating) {
                manager.cancelAnimation();
            }
            if (isFailAnimation) {
                manager.cancelInstallAnimation();
            }
            if (isSuccess) {
                removePreToListApps();
                GlobalState.addAnimating = false;
            }
        }
        return returnValue;
    }

    /**
     * Entries flagged preToList whose download status is not 1 are dropped from the primary list,
     * and every secondary page is rebuilt.
     */
    public void removePreToListApps() {
        List<GaltenorAppInfo> defaultAppListData = appAdapter.getAppInfoList();// 获取“我的游戏”列表数据
        boolean del = false;
        Iterator<GaltenorAppInfo> i = defaultAppListData.iterator();
        while (i.hasNext()) {
            GaltenorAppInfo app = i.next();
            if (app != null) {
                if (app.isPreToList() && app.getDownloadStatus() != 1) {
                    i.remove();
                    del = true;
                }
            }
        }
        if (del) {
            reloadAppList();
            appAdapter.notifyData();// 更新adapter数据，刷新列表
        }
        gridContainer.refreshPages(true);
    }

    /**
     * The field is cleared only when a showing dialog is dismissed or when dismiss throws; a
     * dialog that is no longer showing is left in place.
     */
    public void dismissPermissionDialog() {
        try {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "dismissDialog()", e);
            permissionDialog = null;
        }
    }

    /**
     * Views are bound first, then one of three paths runs: the first start or no network goes
     * straight to the main screen, otherwise the splash is tried. Banner ads are requested 100 ms
     * later when online.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshViews();
        if (isFirstStart) {
            Log.e(TAG, "firstStart");
            showMainScreen();
        } else if (!hasNetwork) {
            showMainScreen();
        } else {
            maybeFetchSplash();
        }
        if (hasNetwork) {
            mainHandler.removeMessages(MSG_SEND_AD_REQUEST);
            mainHandler.sendEmptyMessageDelayed(MSG_SEND_AD_REQUEST, 100);
        }
    }

    /**
     * The host must implement SharedPreferencesProvider and be a MainActivity, or these casts
     * throw ClassCastException. The fallback "extractInfo" mode is MODE_PRIVATE (0) plus
     * MODE_MULTI_PROCESS (4). initAdPrefs runs last because it needs context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (ReflectUtil.classLoader == null) {
            ReflectUtil.classLoader = activity.getClassLoader();
        }
        resources = getResources();
        context = getActivity();
        this.activity = getActivity();
        this.packageName = getActivity().getPackageName();
        extractPrefs = ((SharedPreferencesProvider) getActivity()).getExtractInfoPrefs();
        if (extractPrefs == null) {
            extractPrefs = context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                    : (Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS));
        }
        MainActivity mainActivity = (MainActivity) this.activity;
        isFirstStart = MainActivity.firstStart;
        hasNetwork = GameUtil.getIntance().isNetworkConnected(context);
        initAdPrefs();
    }

    /**
     * The popup is closed on every click. Clicks are ignored while an install animation runs, and
     * a click that leaves delete mode does nothing else. The rest dispatches on the view's tag as
     * set by setupMenuItem and switchMenuButton.
     */
    @Override
    public void onClick(View v) {
        dismissSettingsMenu();
        if (GlobalState.installAnimating) {
            return;
        }
        if (handleDeleteIfShown()) {
            return;
        }
        String tag = (String) v.getTag();

        if ("ib_lock".equals(tag)) {// 锁屏
            Intent lockIntent = new Intent("show_lock");
            // Ad-free users go to "show_lock_app" with a target activity extra; everyone else
            // opens "show_lock". Both are limited to this package.
            if (AdFreeChecker.getInstance().isAdFree(context)) {
                lockIntent = new Intent("show_lock_app");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    lockIntent.setPackage(context.getPackageName());
                }
                Bundle bundle = new Bundle();
                bundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
                lockIntent.putExtras(bundle);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                lockIntent.setPackage(context.getPackageName());
            }
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockIntent);
            return;
        } else if ("advanced".equals(tag)) {// 高级版
            Intent packageIntent = new Intent();
            packageIntent.putExtra("enterTab", 2);
            packageIntent.setComponent(new ComponentName(context.getPackageName(),
                    "com.galtenor.kxqp.ui.PayNavActivity"));
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("taskmanager".equals(tag)) {// 任务管理器
            Intent packageIntent = new Intent("show_taskmanager");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                packageIntent.setPackage(context.getPackageName());
            }
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("setting".equals(tag)) { // 选项
            Intent packageIntent = new Intent("show_moresetting");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                packageIntent.setPackage(context.getPackageName());
            }
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("helpcontent".equals(tag)) {// 帮助中心
            UploadstaticData.uploadDataForBase(context, "460", null, "set_a000", "1", "1", null);
            return;
        } else if ("feedback".equals(tag)) {// 反馈
            UploadstaticData.uploadDataForBase(context, "460", null, "set_a000", "1", "2", null);
            Intent packageIntent = new Intent("show_feedback");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                packageIntent.setPackage(context.getPackageName());
            }
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("ic_grade".equals(tag)) {// 给个好评
            UploadstaticData.uploadDataForBase(context, "460", null, "set_a000", "1", "3", null);
            Intent packageIntent = new Intent("show_grade");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                packageIntent.setPackage(context.getPackageName());
            }
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("about".equals(tag)) {// 关于
            Intent packageIntent = new Intent("show_about");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                packageIntent.setPackage(context.getPackageName());
            }
            UploadstaticData.uploadDataForBase(context, "460", null, "set_a000", "1", "4", null);
            packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(packageIntent);
            return;
        } else if ("ib_menuorcontent".equals(tag)) {// 打开选项菜单
            UploadstaticData.uploadDataForBase(context, "460", "set_f000", "1");
            showSettingsMenu();
        } else if ("edit_over".equals(tag)) {// 完成客户端编辑
            GlobalState.editUid = -1;
            switchMenuButton();
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            if (gridContainer != null) {
                gridContainer.refreshPages(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context was assigned in onAttach, which runs before onCreate.
        UploadstaticData.uploadDataForBase(context, "460", "main_ent", "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent and later found through getView() and rootView
        // by resource name.
        rootView = inflater.inflate(
                resources.getIdentifier("ly_mainfragment", "layout", getActivity().getPackageName()),
                null);
        return rootView;
    }

    /**
     * The receivers are unregistered only when the grid and adapter were set up, which is when
     * refreshViews registered them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appGrid != null) {
            if (appAdapter != null) {
                activity.unregisterReceiver(appAdapter.receiver);
                activity.unregisterReceiver(actionReceiver);
                appAdapter.onDestroy();
                appAdapter = null;
            }
            appGrid.setAdapter(null);
        }
        if (secondaryGridView != null) {
            secondaryGridView.setAdapter(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(showMainTask);
        }
        isActive = false;
        if (adManager != null) {
            adManager.destroyAds();
        }
    }

    @Override
    public void onDestroyView() {
        // Leaving the view resets edit mode so a rebuilt view does not open in editing.
        GlobalState.editUid = -1;
        gridViewCache.clear();
        gridViewCache = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {

        Log.d(TAG, "onPause");
        super.onPause();
        dismissSettingsMenu();
        animating = false;
        GameUtil.setForeground(false);
        if (adManager != null && adManager.banner != null && adManager.banner.isPlaying()) {
            adManager.banner.stopPlay();
        }
        if (appAdapter != null) {
            appAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        // A banner that is still playing restarts with half its interval before super.onResume.
        if (adManager.banner != null && adManager.banner.isPlaying()) {
            adManager.banner.startPlay(adManager.banner.interval / 2,
                    "onResume");
        }
        super.onResume();
        if (appAdapter != null && !animating) {
            appAdapter.onResume();
        }
        GameUtil.setForeground(true);
        // On the first resume as an ad-free user, the views are rebuilt once and "vipFirstResume"
        // is stored as false.
        boolean vipFirstResume = extractPrefs.getBoolean("vipFirstResume", true);
        if (AdFreeChecker.getInstance().isAdFree(context) && vipFirstResume) {
            refreshViews();
            needsRefresh = false;
            extractPrefs.edit().putBoolean("vipFirstResume", false).commit();
        }
        Log.d(TAG, "onResume1");

        if (hasResumed) {
            Log.e(TAG, "hasNet:" + hasNetwork);
            if (hasNetwork) {
                long nowTime = System.currentTimeMillis();
                SharedPreferences adp = context.getSharedPreferences("adSwitcher",
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                SharedPreferences statisPref = context.getSharedPreferences("statistics",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE :
                                (Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS));
                // "rePullAdTime" is in seconds; the default 900 gives 900,000 ms. Banners are
                // re-pulled when more than that has passed since "BannerLastTime".
                long rePullAdTime =
                        adp.getLong("rePullAdTime", adRefreshInterval / 1000)
                                * 1000;
                if (rePullAdTime != adRefreshInterval) {
                    adRefreshInterval = rePullAdTime;
                }

                long timeDelta =
                        Math.abs(nowTime
                                - statisPref.getLong("BannerLastTime",
                                0
                        ));
                if (timeDelta > adRefreshInterval) {//间隔时间达到临界值后重新刷新
                    Log.v(TAG, "-------rePullAd-------QUERY_AD_INTERVAL>>>" + adRefreshInterval);
                    adManager.resumeBannerAds();
                    mainHandler.removeMessages(MSG_SEND_AD_REQUEST);
                    mainHandler.sendEmptyMessageDelayed(MSG_SEND_AD_REQUEST, 100);
                }
            }
        }
        hasResumed = true;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (appAdapter != null) {
            appAdapter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (appAdapter != null) {
            IconAnimation iconAnimation = appAdapter.getIconAnimation();
            if (iconAnimation != null) {
                iconAnimation.release();
            }
            appAdapter.onStop();
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    /**
     * Recovers from a failed banner slot by trying other ad sources in order, each with a fresh
     * factory and a higher retry count.
     */
    public class BannerAdCallBack extends AdCallBack {
        public ArrayList<Integer> adSourceIds = new ArrayList<Integer>();
        private boolean isDownloading = false;
        AdSlot carouselElement;
        private int originSource;

        /**
         * Both configured backups are used when present. Otherwise the full factory order is used
         * minus the slot's original source. Example: order [3,5,7] with source 5 leaves [3,7].
         */
        public BannerAdCallBack(AdSlot element) {
            carouselElement = element;
            adSourceIds.clear();
            originSource = element.getAd_source();
            ArrayList<Integer> orderList = buildSourceList(element.index);
            if (orderList != null && orderList.size() > 0) {
                adSourceIds.addAll(orderList);
            } else {
                adSourceIds.addAll(FactoryData.getOrderAdsFactory(false, context));
                adSourceIds.remove(Integer.valueOf(originSource));
            }

        }

        /**
         * 读取配置中的备用广告源顺序
         */
        private ArrayList<Integer> buildSourceList(int index) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            SharedPreferences adp = context.getSharedPreferences("adSwitcher",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);
            String pref = InitFactory.getPref("bl", index);
            int second = adp.getInt(pref + "con2", -1);
            int third = adp.getInt(pref + "con3", -1);
            if (second != -1 && third != -1) {
                list.add(second);
                list.add(third);
            }
            return list;
        }

        @Override
        public void onAdLoaded(ViewGroup view, Ads_TongjiData data) {
            Log.v(TAG, "onAdLoaded banner in BannerCallBack");
            if (carouselElement == null) {
                Log.e(TAG, "carouselement of BannerCallBack is null");
                return;
            }
            Log.v(TAG, "carouselement.i:" + carouselElement.index);
            Log.v(TAG, "carouselement.ad_source:" + carouselElement.getAd_source());
            carouselElement.loading = false;
            int iconId = resources.getIdentifier("ic_ad_baidu", "string", context.getPackageName());
            String brand = resources.getString(iconId);
            carouselElement.texts.append(0, carouselElement.nativeAd.getAd_title());
            carouselElement.texts.append(1, brand);
            carouselElement.view = view;
            if (view == null) {
                Log.v(TAG, "view is null");
                return;
            }
            carouselElement.nativeAd.registerForViewInteraction(carouselElement.view, null);
            if (adManager.banner != null) {

                if (adManager.banner.getMeasuredHeight() < view.getMeasuredHeight()) {
                    Log.v(TAG,
                            "cb of height :" + adManager.banner.getMeasuredHeight()
                                    + "  < view of height:" + view.getMeasuredHeight()
                    );
                }

                adManager.banner.addSlot(carouselElement);
                Log.v(TAG, "carouselement:" + carouselElement.nativeAd.getAd_title());
            }
            StatisticsBuilder
                    .getInstance()
                    .builder()
                    .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                    .setPriKey1(StatisticConstants.BANNER_TYPE)
                    .setPriKey2(carouselElement.getAd_source())
                    .setPriKey3(carouselElement.index)
                    .setPriKey4(carouselElement.retryCount).setIntKey1()
                    .build(context);
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            Log.v(TAG, "onAdclick BannerCallBack " + carouselElement.index);
            StatisticsBuilder
                    .getInstance()
                    .builder()
                    .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                    .setPriKey1(StatisticConstants.BANNER_TYPE)
                    .setPriKey2(carouselElement.getAd_source())
                    .setPriKey3(carouselElement.index)
                    .setPriKey4(carouselElement.retryCount).setIntKey3()
                    .build(context);
        }

        @Override
        public void onDownloadSuccess(String info) {
            isDownloading = false;
        }

        @Override
        public void onError(String reason, int code) {
            Log.v(TAG,
                    "onError BannerCallBack " + carouselElement.index + "\torigin_ad_source:"
                            + originSource + "\t current_ad_source:"
                            + carouselElement.getAd_source()
            );
            Log.v(TAG, "errorMessage:" + reason + " errorcode:" + code);
            if (!adSourceIds.isEmpty()) {
                Integer adSource = adSourceIds.get(0);
                carouselElement.factory =
                        InitFactory.getFactoryByType(context, adSource);
                adSourceIds.remove(0);
                if (carouselElement.factory != null) {
                    carouselElement.factory.setAd_source(adSource);
                    carouselElement.factory.setAd_flag_upload(carouselElement.getAd_flag_upload());
                    carouselElement.factory.setAd_bid(carouselElement.getAd_bid());
                    carouselElement.cloneBaseData(carouselElement.factory);
                    carouselElement.retryCount = carouselElement.retryCount + 1;
                    AdManager.showNativeAd(context, carouselElement, this);
                } else {
                    carouselElement.setAd_source(adSource);
                    onError("adsfactory is null", -3);
                }
            }
        }

        @Override
        public void onInstallComplete() {

        }

        @Override
        public void onProgress(int i, int progress, NativeListAd extra) {
            if (!isDownloading) {
                isDownloading = true;
            }
        }

        @Override
        public void onRequestInstall() {

        }

    }

    /**
     * Several splash sources may be requested at once. The first to load is shown and the rest are
     * destroyed.
     */
    public class SplashCallBack extends AdSplashCallBack {
        public List<SplashAd> splashAds = Collections
                .synchronizedList(new ArrayList<SplashAd>());
        boolean splashAdsDestroyed = false;
        private int failCount = 0;

        /**
         * The supplier defaults to 100 without data. Both "lasttime" stamps are refreshed so
         * checkSplashTime waits the full threshold again. Supplier 17 gets no skip label and moves
         * on after 5000 ms; the others start the 5-second countdown.
         */
        private void showSplashAd(ViewGroup view, Ads_TongjiData data) {
            int adSource = 100;
            if (data != null) {
                adSource = data.supplier;
            }
            destroyOtherSplashAds(adSource);
            int id = resources
                    .getIdentifier("adsRl", "id", context.getPackageName()
                    );
            if (id != 0) {
                try {
                    ViewGroup viewGroup = (ViewGroup) rootView.findViewById(id);

                    if (viewGroup != null) {
                        // The ad view is moved into "adsRl" only when it is a different, non-null
                        // view, which avoids removing it from its own container.
                        boolean notEqual = viewGroup != view && view != null;
                        Log.v(TAG, "viewGroup!=view:" + notEqual);
                        if (notEqual) {
                            viewGroup.removeAllViews();
                            viewGroup.addView(view);
                        }
                    } else {
                        Log.v(TAG, "viewgroup==null :");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "e:" + e.getLocalizedMessage());
                }
            }
            View v = rootView.findViewById(StringResolver.getId(context, "splashBottomView"));
            if (v != null) {
                v.setVisibility(View.VISIBLE);

            }
            adPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
            long curTime = System.currentTimeMillis();
            adPrefs.edit().putLong("lasttime", curTime).commit();
            refreshTimePreferences.edit().putLong("lasttime", curTime).commit();
            Log.v(TAG, "lasttime:" + curTime);
            if (adSource != 17) {
                int jumpId = resources
                        .getIdentifier("tv_jump", "id", packageName
                        );
                if (jumpId > 0) {
                    jumpText = (TextView) rootView
                            .findViewById(jumpId);
                }
                jumpClicked = false;
                countdownSeconds = 5;
                jumpText.setAlpha(1);
                jumpText.setVisibility(View.VISIBLE);
                int labelId = resources
                        .getIdentifier("jump", "string", packageName
                        );
                if (labelId > 0) {
                    String labelStr = resources.getString(labelId);
                    jumpText.setText(labelStr + "  " + countdownSeconds);
                }
                jumpText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpClicked = true;
                        showMainScreen();
                    }
                });
                countdownHandler.sendEmptyMessage(0);
            } else {
                mainHandler.postDelayed(showMainRunnable, 5000);
            }
            StatisticsBuilder.getInstance().builder().setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                    .setPriKey1(StatisticConstants.SPLASH_TYPE).setPriKey2(adSource)
                    .setIntKey2()
                    .build(context);
        }

        /**
         * Passing -1 destroys every splash ad whose source is not -1. The destroyed flag is then
         * re-armed so the next splash round can clean up again.
         */
        public void resetSplash() {
            splashShown = false;
            failCount = 0;
            int adSource = -1;
            destroyOtherSplashAds(adSource);
            splashAdsDestroyed = false;
        }

        /**
         * Runs at most once per round; the flag blocks further calls until resetSplash clears it.
         */
        public void destroyOtherSplashAds(int adSource) {
            if (!splashAdsDestroyed) {
                splashAdsDestroyed = true;
                for (int i = 0; i < splashAds.size(); i++) {
                    SplashAd ad = splashAds.get(i);
                    if (ad.getAd_source() != adSource) {
                        ad.destory();
                        Log.v(TAG,
                                "destroySplashAds: " + ad.getClass().toString()
                                        + " source:" + ad.getAd_source()
                        );
                    }
                }
            }
        }

        @Override
        public void onAdDismissed() {
            mainHandler.removeCallbacks(showMainRunnable);
            Log.e(TAG, "get  baidu ADV dismissed");
            showMainScreen();
        }

        @Override
        public void onAdLoaded(ViewGroup view, Ads_TongjiData data) {
            if (data != null) {
                Log.v(TAG, "onAdLoaded of Splash:" + data.toString());
            }
            mainHandler.removeCallbacks(showMainRunnable);
            if (splashShown) {
                return;
            }
            splashShown = true;
            showSplashAd(view, data);
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            Log.e(TAG, "onclick  SplashAd ");
            mainHandler.removeCallbacks(showMainRunnable);
            if (data != null) {
                int supplier = data.supplier;
                StatisticsBuilder.getInstance().builder()
                        .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                        .setPriKey1(StatisticConstants.SPLASH_TYPE).setPriKey2(supplier)
                        .setIntKey3()
                        .build(context);
            }
            showMainScreen();
        }

        @Override
        public void onError(String reason, int code) {
            if (splashShown) {
                return;
            }
            failCount++;
            Log.e(TAG, "get SplashAd  failed errorMessage:" + reason + " errorCode:" + code
                    + " size:" + splashAds.size()
            );
            // 所有闪屏广告都加载失败时直接显示主界面
            if ((failCount >= splashAds.size())) {
                if (!splashShown) {
                    mainHandler.removeCallbacks(showMainRunnable);
                    showMainScreen();
                }
            }
        }

        @Override
        public void onGetStatusCode(int progress, int status, String extra) {
        }
    }

    /**
     * Posts MSG_UPDATE_DAYS so the day counter is redrawn on the UI thread.
     */
    class ShowMainTask implements Runnable {
        @Override
        public void run() {
            mainHandler.sendEmptyMessage(MSG_UPDATE_DAYS);
        }

    }

    /**
     * Implemented by the host activity; a null result makes onAttach open "extractInfo" directly.
     */
    public interface SharedPreferencesProvider {
        SharedPreferences getExtractInfoPrefs();
    }

}
