/*
 * Adapter for the app grid: it turns mAppList (the user's entries), the shared recommNum list and
 * a few extra slots into square tiles, and starts, installs or deletes apps when tiles are tapped
 * or long-pressed. addList rebuilds the list against AppConstants, and getCount, getItemViewType
 * and getItem map grid positions onto those sources in one fixed order. getView inflates a holder
 * for each type and binds it through getUseView, getRecomView or getAddView. A tap on an app tile
 * goes through onClickCallback and startApp to startGame or startGame64; for game type 5 it first
 * goes through a SplashAdManager splash, whose SplashCallback launches the game once the ad ends.
 * addApp works on a background thread and reports back through mHandler messages, and the host
 * must forward onPause, onResume, onStart, onStop and onDestroy so that a launch waiting behind a
 * splash can be suspended or resumed.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.AssetContextHelper;
import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.ShortCutActivity;
import com.galtenor.kxqp.Versioning;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.platforms.dialog.ShortcutDialogBuilder;
import com.galtenor.kxqp.sdk.StatisticConstants;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.kxqp.swipe.SwipeGestureHelper;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.PrefsProvider;
import com.galtenor.kxqp.ui.ads.SplashAdManager;
import com.galtenor.kxqp.ui.manager.UninstallManager;
import com.galtenor.kxqp.ui.multiple.IconAnimation;
import com.galtenor.kxqp.ui.multiple.MultiAnimationManager;
import com.galtenor.kxqp.ui.multiple.MultipleToastHelper;
import com.galtenor.kxqp.ui.multiple.PopupMenuWindow;
import com.galtenor.kxqp.ui.view.AdPopupManager;
import com.galtenor.kxqp.util.Arm64Helper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.LockAppChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static fields (recommNum, mAdding, mWakeLock, mInApk) are shared by every instance in the
 * process, so a second adapter sees the recommendations, add guard and wake lock of the first. The
 * constructor registers receiver on the given context and mHandler is built with the instance, so
 * the adapter must be created on a thread that has a Looper, normally the UI thread.
 */
public class AppShortcutGridAdapter extends BaseGridAdapter {
    protected Context mContext;

    /**
     * Starts at 38, but the constructor replaces it with 40 dp converted to pixels for the device
     * density.
     */
    private int dr_size = 38;

    public static final boolean ENABLE_DEFAULT_SHOW_APPS = false;
    /**数据集**/
    private List mAppList = new ArrayList();
    /**
     * Maps package name to AppInfo for the entries AppConstants reports with cid 0 or 1 and a
     * status other than 4. addList rebuilds it and uses it to decide which incoming entries are
     * shown; checkGprc adds missing valid apps on a lookup miss.
     */
    private Map<String, AppInfo> mGameDetailMap = new HashMap<>();

    /**最近使用的类型**/
    private static final int USE_TYPE = 0;

    /**各项类型**/
    private static final int RECOMM_TYPE = 1;
    private static final int ADV_TYPE = 2;
    private static final int LUCK_TYPE = 3;
    private static final int ADD_TYPE = 4;
    private static final int SHARE_TYPE = 5;
    private static final int TYPE_SECRET = 6;
    private static final int REMOVE_ALL_VIEW = 2;

    /**
     * Recommended tiles, static so every adapter instance shares one list. setRecommNum replaces
     * it only with a non-null list, and deleting a recommended tile in getRecomView removes the
     * entry from this shared list. Its size counts in getCount only while needRecomm is set.
     */
    public static List<AppInfo> recommNum;
    private static String[] mDefaultShowPkg = null;
    private static String[] mDefaultShowAppName = null;
    /**
     * In private-space mode a long press on an app tile enters delete mode instead of opening the
     * popup menu, and a tap in delete mode uninstalls through UninstallManager. Locked apps start
     * without the password screen, and startGame64 passes this flag to the plugin.
     */
    public boolean isPrivate = false;
    /**
     * When set, position 0 becomes the private-space slot and every app position shifts up by one;
     * getItem, getItemViewType, getView, getUseView and refreshList all apply this one offset.
     */
    public boolean needAddPriv = false;
    public boolean needRecomm = true;
    public boolean needAddPlus = false;
    public boolean needAddShare = false;
    public boolean needTryLuck = false;
    public boolean needAdv;
    public static final String TAG = "AppShortcutGridAdapter";
    private MainFragment mFragment;
    private Dialog uninstallDialog = null;
    private Dialog addShortcutDialog = null;
    private Dialog mDialog;
    private PopupMenuWindow mCustomPopupWindow;
    private Dialog errorDialog = null;
    private DataChangeListener mDataListener;

    /**
     * Delete mode. It is set by a long press on a recommended tile or a private-space app tile and
     * by setIsDelete. It is cleared by the DELE_ACTION broadcast, by a tap on the add tile and by
     * setIsDelete(false). While it is set, taps delete instead of launching and tiles shake with a
     * delete badge.
     */
    public boolean isDeleState = false;
    private boolean shakeMode = false;
    private boolean showAddItem = false;
    private boolean isNeverRemindChecked;
    /**
     * True while the 64-bit plugin is adding the newest tile; addApp sets it. A tap on the last
     * app tile then skips onClickCallback. When setInstallingLastUseItem(false) follows while the
     * launch animation runs, MSG_START_LAST_APP starts that tile instead.
     */
    public boolean mInstallingLastUseItem = false;
    /**
     * The convertView of the last app tile, captured in getUseView while IconAnimation has a
     * pending entry animation; LAST_USE_ANIM plays on it once and resets it to null.
     */
    private View mLastUserView;

    public static String sInstallPackageName;

    private int screenWidth;// 屏幕宽度
    private int screenHeight;// 屏幕高度
    /**
     * -1 until getAddView measures the first add tile; later binds keep that first height.
     */
    private int viewHeight = -1;

    private IconAnimation iconAnimation;

    /**
     * Opened with MODE_MULTI_PROCESS from API 11 on, like the other preference files here, so
     * getSharedPreferences re-checks the file for changes written by other processes of the app.
     */
    private SharedPreferences spLock, spSetDele,spOffLineAd;

    /**
     * Time of the last redraw from setAppProgress, used to hold plain progress updates to about
     * one redraw per second.
     */
    private long updateTime;
    private ProgressDialog mPd;
    /**
     * Static guard around addApp's worker: a call made while it is set returns without doing
     * anything. It is tested and set on the calling thread and cleared when the worker finishes.
     */
    private static boolean mAdding = false;

    private final static int ERROR_NO_SPACE = 0;
    private final static int ERROR_NETWORK_UNAVAILABLE = 1;

    private final static int MSG_START_LAST_APP = 5;
    /**
     * One wake lock shared by all instances; addApp releases any previous lock before taking a new
     * one, and its worker releases it on each exit path.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    private final static int MSG_STOP_LAUNCHING_ANIM = 6;

    private static final int MSG_DELAY_START = 7;
    private static final int MSG_DELAY_ADD = 8;

    private static final int MSG_DELAY_START_ANIMATION = 9;

    private static final int MSG_SHOW_DIALOG_PLUGIN_NEEDED = 10;

    /**
     * Appended to the app's own package name to form the broadcast action that receiver listens
     * for.
     */
    public static final String DELE_ACTION = ".action.dele";
    private static final int MSG_FINISH = 0;
    private static final int MSG_CANCEL_UPLOAD_DIALOG = 1;
    /**
     * -1 until the first addList call checks, once per process. It then becomes 1 when the APK
     * assets hold files under extract/3rd/config, and 0 otherwise or when the check throws.
     * deletableItemCount reads the extracted components list only when it is 1.
     */
    public static int mInApk = -1;
    public static final int SHORTCUT_OP_ADD=1,SHORTCUT_OP_REMOVE=2,SHORTCUT_OP_UPDATE=3;
    private static final int POP_TYPE_ADD_SHORTCUT=0;
    private static final int POP_TYPE_DEL_APK=1;
    private static final int POP_TYPE_INSTALL=2;
    private static final int POP_TYPE_UNINSTALL=3;
    private static final int POP_TYPE_SHARE=4;
    private static final int POP_TYPE_DEL_ICON=5;
    private static final int POP_TYPE_CANCEL=6;
    /**
     * Message ids for mHandler. They share one switch with MSG_FINISH, MSG_START_LAST_APP and the
     * other MSG_ ids, so a new id must differ from every value already handled there.
     */
    private static final int ANIM_CALLBACK=3;

    private static final int LAST_USE_ANIM=4;

    /**
     * Delete-badge toggle read through getIsShowDelete; setIsShowDelete() flips it only when
     * deletableItemCount is above zero.
     */
    private boolean isShowDelete = false;

    public boolean isloadShardJar = false;

    int defBannerStyle = -1;

    /**
     * 广告位
     **/
    public int splashPostion = 2;
    /**
     * State of the current launch-with-splash attempt. Each tap on an app tile cancels the
     * previous state and makes a new callback. startApp attaches the SplashAdState and the app to
     * it, and the lifecycle methods read it to suspend or resume that launch.
     */
    public SplashCallback splshCallback;
    private SplashAdManager adManagerOfApp;
    /**
     * Registered on mContext in the constructor. It leaves delete mode, tells a PrefsProvider host
     * and redraws the grid.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The full action is compared, package prefix included, so only this app's own
            // DELE_ACTION broadcast ends delete mode.
            if ((mContext.getPackageName() + DELE_ACTION).equals(intent.getAction())) {
                isDeleState = false;
                if (mContext instanceof PrefsProvider) {
                    ((PrefsProvider) mContext).setDeleteMode(false);
                }
                notifyDataSetChanged();
            }
        }
    };
    private String packageName = "";
    /**
     * Built without a Looper argument, so it handles messages on the thread that created the
     * adapter. addApp's worker thread posts its results here, which keeps view and animation work
     * on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    Activity activity = (Activity) mContext;
                    if (mContext != null) {
                        activity.finish();
                    }
                    break;
                // Ends the add animation. arg1 is 0 on success and anything else on failure. arg2
                // is 1 only when the adapter has been destroyed and GameUtil reports that a
                // refresh is needed; in that case a broadcast asks for the recommended list to
                // refresh. The setInstallingLastUseItem(false) call can queue MSG_START_LAST_APP
                // when a launch was waiting.
                case ANIM_CALLBACK:
                    Log.d("WHEG", "ANIM_CALLBACK 收到回调,结束动画 msg.arg1=" + msg.arg1 + " msg.arg2="
                            + msg.arg2);
                    iconAnimation.stopInstallAnim();
                    setInstallingLastUseItem(false);
                    if (msg.arg1 == 0) {
                        iconAnimation.setResult(1);

                        if (msg.arg2 == 1) {
                            if(mContext!=null){
                                Intent refreshIntent = new Intent(mContext.getPackageName() + AppConstants.ACTION_INSTALL);
                                refreshIntent.putExtra("type", AppConstants.TYPE_REFRESH_RECOMM);
                                refreshIntent.putExtra("refreshRecomm", true);
                                mContext.sendBroadcast(refreshIntent);
                            }
                        }
                    } else {
                        iconAnimation.setResult(-1);
                    }
                    iconAnimation.showResult();
                    break;
                // Posted by lastUseItemAnimation. It acts only once getUseView has captured the
                // last app tile into mLastUserView: it shows the new-item dot, hides the front
                // icon during the animation and clears mLastUserView so the animation plays once.
                case LAST_USE_ANIM:
                    //入场动画
                    if (iconAnimation.hasLastUseAnim() && mLastUserView != null) {
                        UseViewHolder viewHolder = (UseViewHolder) mLastUserView.getTag();
                        ImageView hintPoint = viewHolder.hintPoint;
                        int newRes = mContext.getResources().getIdentifier("point_new", "drawable", packageName);
                        hintPoint.setImageDrawable(mContext.getResources().getDrawable(newRes));
                        hintPoint.setVisibility(View.VISIBLE);//显示新手引导提示图标
                        ImageView frontIcon = viewHolder.frontIcon;
                        frontIcon.setVisibility(View.GONE);//隐藏前景图标
                        if (iconAnimation != null) {
                            iconAnimation.startLastUseAnim(mLastUserView, hintPoint, viewHolder.nameText, frontIcon);
                            mLastUserView = null;
                        }
                    }
                    break;
                // Starts the last entry of mAppList, which is the tile just added.
                // setInstallingLastUseItem queues it when the user tapped that tile while it was
                // still being installed.
                case MSG_START_LAST_APP:
                    GaltenorAppInfo lastApp = (GaltenorAppInfo) mAppList.get(mAppList.size() - 1);
                    if (lastApp != null) {
                        startApp(lastApp);
                    }
                    break;
                // Timeout for the launch animation and the ad popup. It is posted 60 s after a tap
                // that started the launch animation and 20 s after onPause, and each post first
                // removes the pending one.
                case MSG_STOP_LAUNCHING_ANIM:
                    if (AdPopupManager.getInstance().isShowing()) {
                        AdPopupManager.getInstance().setShowing(false).dismiss();
                    }
                    iconAnimation.setPlaying(false);
                    iconAnimation.stopLaunchAnim();
                    break;
                // Retry queued by startGame while library sync is unfinished. The tmpSyncFile
                // marker in the app's data directory is deleted first, with any error ignored.
                // startGame then runs with toCheckLibs set to whether the app still needs a sync,
                // so an app that no longer needs one starts on the 32-bit branch without the
                // isSyncFinished check.
                case MSG_DELAY_START:
                    try{
                        File tmpSyncFile = new File("/data/data/"+mContext.getPackageName()+"/tmpSyncFile");
                        if(tmpSyncFile.exists()){
                            tmpSyncFile.delete();
                        }
                    }catch (Exception e){}
                    GaltenorAppInfo galtenorAppInfo = (GaltenorAppInfo) msg.obj;
                    if (galtenorAppInfo != null){
                        boolean needsSync = GameUtil.needsLibSync(galtenorAppInfo.getPath());
                        startGame(galtenorAppInfo, needsSync);
                    }
                    break;
                // Retry queued by addApp while sync is unfinished. After the same marker cleanup,
                // addApp runs with checkSyncFile false, so the retry does not wait a second time.
                // The local packageName hides the field of the same name.
                case MSG_DELAY_ADD:
                    try{
                        File tmpSyncFile = new File("/data/data/"+mContext.getPackageName()+"/tmpSyncFile");
                        if(tmpSyncFile.exists()){
                            tmpSyncFile.delete();
                        }
                    }catch (Exception e){}
                    String packageName = (String) msg.obj;
                    if (packageName != null && packageName.length() > 0){
                        addApp(packageName, mContext, false);
                    }
                    break;
                // Ends the multi-open animation started by a tap on a preToList tile.
                case MSG_DELAY_START_ANIMATION:
                    MultiAnimationManager.getInstance().finishAnim();
                    break;
                case MSG_SHOW_DIALOG_PLUGIN_NEEDED:
                    //提示需要下载64位插件
                    Arm64Helper.getInstance().showPluginDialog(mContext);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Holder for app tiles. preToList is copied from the GaltenorAppInfo on every bind, and both
     * the tap listener and getView read it, the latter to give such tiles the pressed colour.
     */
    private class UseViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView deleteIcon;
        ImageView editIcon;
        TextView nameText;
        ImageView frontIcon;
        ImageView hintPoint;
        ImageView countIcon;
        boolean preToList;
    }

    private class RecommViewHolder {
        LinearLayout root;
        ImageView deleteIcon;
        ImageView icon;
        ImageView hintPoint;
        TextView nameText;
        ImageView frontIcon;
    }

    private class AdvViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView hintPoint;
        TextView nameText;
    }

    private class AddViewHolder {
        LinearLayout root;
        ImageView icon;
        TextView nameText;
    }

    /**
     * The order of steps matters: packageName and iconAnimation are set before anything reads
     * them, and the receiver is registered before the first DELE_ACTION can arrive.
     * DensityUtil.getScreenSize returns a width,height string that is split twice. With 1080,1920,
     * every tile becomes 360 by 360 px, because getView sizes each cell to screenWidth / 3.
     */
    public AppShortcutGridAdapter(Context context) {
        super();
        mContext = context;
        packageName = mContext.getPackageName();
        dr_size = GameUtil.dip2px(mContext, 40.0F);
        iconAnimation = new IconAnimation(context, this);
        spLock = context.getSharedPreferences("lock_app",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        spSetDele = context.getSharedPreferences("deleRomm",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        spOffLineAd =context.getSharedPreferences("offLineClick",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        IntentFilter filter = new IntentFilter();
        filter.addAction(mContext.getPackageName() + DELE_ACTION);
        context.registerReceiver(receiver, filter);
        screenWidth = Integer.parseInt(DensityUtil.getScreenSize(mContext).split(",")[0]);
        screenHeight = Integer.parseInt(DensityUtil.getScreenSize(mContext).split(",")[1]);
        Log.d(TAG, "screen:" + screenWidth + " X " + screenHeight);
        mCustomPopupWindow = new PopupMenuWindow();

        //非0的样式统一按1处理
        defBannerStyle = SwipeGestureHelper.getBannerStyle(mContext);
        if (defBannerStyle != 0){
            defBannerStyle = 1;
        }
    }

    /**
     * Rebuilds mAppList from scratch. An incoming entry is kept only when no entry with the same
     * package, game type and uid was kept before it, and when its package is in mGameDetailMap or
     * its appType is -1. For example, [A uid 0, A uid 0, B], where B is unknown to AppConstants
     * and has appType 0, yields [A]. A null or empty list leaves the grid with no app tiles.
     */
    @Override
    public void addList(List list) {
        boolean isEmpty = (list == null || list.isEmpty());

        mGameDetailMap.clear();
        mAppList.clear();
        AppConstants appConstants = AppConstants.getInstance();
        appConstants.init(mContext);
        List<AppInfo> validAppInfos=appConstants.getValidApps(false);
        List<AppInfo> invalidAppInfos=appConstants.getInvalidApps(false,true);
        validAppInfos.addAll(invalidAppInfos);
        // Valid and invalid apps are merged so that both kinds can keep their tiles; status 4 and
        // cid values other than 0 and 1 are left out of the map.
        for (AppInfo appInfo : validAppInfos) {
            Log.d(TAG, "addList()" + appInfo.name + "  CID = " + appInfo.cid);
            if (((appInfo.cid == 0) || (appInfo.cid == 1)) && (appInfo.status != 4)) {
                mGameDetailMap.put(appInfo.packageName, appInfo);
            }
        }

        if (!isEmpty) {
            /* 这里去除已经加载的app */
            for(GaltenorAppInfo newApp:(List<GaltenorAppInfo>)list) {
                // mAppList was cleared above, so duplicates are looked for only among entries kept
                // earlier in this same call.
                boolean isDuplicated=false;
                for(GaltenorAppInfo acquiredApp:(List<GaltenorAppInfo>)mAppList) {
                    if(acquiredApp.getAppPackageName().equals(newApp.getAppPackageName())
                            && acquiredApp.getGameType().equals(newApp.getGameType())
                            && acquiredApp.getUid()==newApp.getUid()){
                        isDuplicated=true;
                    }
                }
                if(isDuplicated){
                    continue;
                }

                if (mGameDetailMap.containsKey(newApp.getAppPackageName())||newApp.appType==-1) {
                    mAppList.add(newApp);
                }
            }
        }
        // mInApk is static, so this asset check runs once per process however many adapters exist.
        if (mInApk < 0) {
            mInApk = 0;
            try {
                Context apkContext = AssetContextHelper.getApkContext(mContext);
                    String[] labels = apkContext.getAssets().list("extract/3rd/config");
                    if (labels.length > 0) {
                        mInApk = 1;
                    }
            } catch (Exception e) {

            }
        }
        // While GlobalState.isAnimating is set, the data changes but the grid keeps showing its
        // old views until a later notify.
        if(!GlobalState.isAnimating) {
            notifyDataSetChanged();
        }
    }

    /**
     * 清空当前内容
     */
    public void clear() {
        if (mAppList != null) {
            mAppList.clear();
            notifyDataSetChanged();
        }
    }

    // 计算当前能删除的控件数量
    public int deletableItemCount() {
        // Counts tiles that can be deleted. Entries whose download status is 0, 2 or 3 are
        // skipped, and so are entries whose package name appears in the stored components text
        // when mInApk is 1. With statuses 1, 2 and 4 and no components, the result is 2.
        int result = 0;

        if (mAppList != null) {
            String components = "";
            if (mInApk == 1) {
                components = mContext.getSharedPreferences("extractInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                        .getString("components", "");
            }
            for (Object object : mAppList) {
                int status = ((GaltenorAppInfo)object).getDownloadStatus();
                if (status == 0) {
                    continue;
                }
                if (status == 3) {
                    continue;
                }
                if (status == 2) {
                    continue;
                }
                if (((GaltenorAppInfo)object).getAppPackageName() != null && components.length() != 0
                        && components.contains(((GaltenorAppInfo)object).getAppPackageName())) {
                    continue;
                }
                result++;
            }
        }

        return result;
    }

    /**
     * Returns the adapter's own list rather than a copy. UninstallManager is given this list, and
     * changes to it show in the grid after the next notify.
     */
    public List getAppInfoList() {
        return mAppList;
    }

    /**
     * Package names of the app tiles in grid order, one per entry; null only when mAppList is
     * null.
     */
    public ArrayList getAppPackageNameList() {
        ArrayList appPackageNameList = null;

        if (mAppList == null) {
            return appPackageNameList;
        }

        appPackageNameList = new ArrayList();
        for (Object object : mAppList) {
            appPackageNameList.add(((GaltenorAppInfo)object).getAppPackageName());
        }

        return appPackageNameList;
    }

    /**
     * Sum of the app tiles, the private slot, the add, share and luck slots, and the recommended
     * tiles while needRecomm is set. Example: 3 apps, needAddPriv, needAddPlus and 2
     * recommendations give 7. needAdv adds nothing here.
     */
    @Override
    public int getCount() {
        int count = mAppList.size();
        if (needAddPriv)
            count += 1;
        if(needAddPlus){
            count += 1;
        }
        if (needAddShare) {
            count += 1;
        }
        if (recommNum != null && needRecomm) {
            count += recommNum.size();
        }
        if (needTryLuck)
            count += 1;

        return count;
    }

    public boolean getIsShowDelete() {
        return isShowDelete;
    }

    /**
     * Returns null for the private slot and for every position past the app tiles. Callers that
     * cast to GaltenorAppInfo must pass only app positions.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;

        if (needAddPriv && (position == 0)) {
            item = null;
        } else if (position < mAppList.size() + (needAddPriv ? 1 : 0)) {
            item = mAppList.get(needAddPriv ? (position - 1) : position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions run in a fixed order: the private-space tile at 0 when needAddPriv is set, then
     * one tile per entry of mAppList, then the recommended entries, then the luck, add and share
     * tiles. With needAddPriv, 3 apps and 2 recommendations, position 0 is TYPE_SECRET, 1 to 3 are
     * USE_TYPE and 4 to 5 are RECOMM_TYPE. getCount, getItem, getView, getUseView and refreshList
     * all use this same order, so any change here must be made there too.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;

        int addNum = needAddPriv ? 1 : 0;
        if (needAddPriv && (position == 0)) {
            type = TYPE_SECRET;
        } else if (position >= (mAppList.size() + addNum)) {
            // Example with no private slot, 3 apps, 2 recommendations, needTryLuck and
            // needAddPlus: positions 3 and 4 are below 5, so RECOMM_TYPE; 5 is below 6, so
            // LUCK_TYPE; 6 is below 7, so ADD_TYPE; and 7 would be SHARE_TYPE. Every threshold is
            // built from checkList, so recommendations count as zero while needRecomm is off.
            if (position < (checkList(recommNum) + checkList(mAppList) + addNum))
                type = RECOMM_TYPE;
            else if (needAdv && (position < (checkList(recommNum) + checkList(mAppList) + addNum)))
                type = ADV_TYPE;
            else if (needTryLuck && (position < (checkList(recommNum) + checkList(mAppList) + 1 + addNum)))
                type = LUCK_TYPE;
            else if (needAddPlus && (position < (checkList(recommNum) + checkList(mAppList) + 1 +
                    (needTryLuck ? 1 : 0) + addNum)))
                type = ADD_TYPE;
            else
                type = SHARE_TYPE;
        } else {
            type = USE_TYPE;
        }

        return type;
    }

    // 推荐列表在不需要推荐时计为0
    private int checkList(List list) {
        // The comparison is by reference, so only the static recommNum list itself counts as zero;
        // any other list is counted by its size.
        int count = ((list == null) ? 0 : list.size());
        if (list == recommNum) {
            if (!needRecomm) {
                count = 0;
            }
        }
        return count;
    }

    /**
     * On a miss, the map is topped up from AppConstants' valid apps only and the lookup is tried
     * once more. Returns true only for a known app whose gprc is above zero.
     */
    private boolean checkGprc(GaltenorAppInfo info) {
        AppInfo appInfo = mGameDetailMap.get(info.getAppPackageName());
        if (appInfo == null) {
            AppConstants appConstants = AppConstants.getInstance();
            appConstants.init(mContext);
            for (AppInfo item : appConstants.getValidApps(false)) {
                mGameDetailMap.put(item.packageName, item);
            }
            appInfo = mGameDetailMap.get(info.getAppPackageName());
        }
        return appInfo != null && appInfo.gprc > 0;
    }

    /**
     * Appends name to the semicolon-separated offLineAdNames preference. Starting from nothing,
     * adding a stores a; adding b next stores a;b. commit writes synchronously before returning.
     */
    private void addClickOfflineName(String name) {
        String names = spOffLineAd.getString("offLineAdNames", null);
        StringBuilder builder;
        if (names != null && !"".equals(names)) {
            builder = new StringBuilder(names);
            builder.append(";" + name);
        } else {
            builder = new StringBuilder();
            builder.append(name);
        }
        spOffLineAd.edit().putString("offLineAdNames", builder.toString()).commit();
    }

    /**
     * Compares name exactly against each semicolon-separated item: with a;b stored, b returns true
     * and ab returns false. A missing preference returns false.
     */
    private boolean isClickedOffLineAd(String name) {
        String names = spOffLineAd.getString("offLineAdNames", null);
        if (names != null) {
            String[] items = names.split(";");
            if (items != null) {
                for (String item : items) {
                    if (name.equals(item)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Long press is consumed so that it does nothing. In delete mode a click only leaves delete
     * mode. The height of the first measured add cell is kept in viewHeight.
     */
    private void getAddView(final AddViewHolder viewHolderPlus, View convertView) {
        ImageView iconview = viewHolderPlus.icon;
        int resid = mContext.getResources().getIdentifier("icn_add", "drawable", packageName);
        iconview.setBackgroundDrawable(mContext.getResources().getDrawable(resid));// 加号
        viewHolderPlus.nameText.setText(mContext
                .getResources()
                .getIdentifier("gamebox_add_text", "string",
                        mContext.getPackageName()));

        viewHolderPlus.root.setLongClickable(true);// 设置可以响应长按
        viewHolderPlus.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalState.isAnimating) {
                    if (isDeleState) {
                        isDeleState = false;
                        if(mContext instanceof PrefsProvider)
                            ((PrefsProvider)mContext).setDeleteMode(false);
                        notifyDataSetChanged();

                    } else {
                        UploadstaticData.uploadDataForBase(mContext,"460", null, "app_a000", "1", "5", null);

                        // getIdentifier returns 0 for a missing resource, so the transition is
                        // applied only when the host is MainActivity and both zoom_in and zoom_out
                        // exist.
                        if(mContext instanceof MainActivity){
                            Activity activity = (Activity) mContext;
                            int enterAnim = mContext.getResources().getIdentifier("zoom_in", "anim", mContext.getPackageName());
                            int exitAnim = mContext.getResources().getIdentifier("zoom_out", "anim", mContext.getPackageName());
                            if(enterAnim!=0 && exitAnim!=0 ){
                                activity.overridePendingTransition(enterAnim,exitAnim);
                            }
                        }
                    }
                }
            }
        });

        if (viewHeight == -1) {
            convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            viewHeight = convertView.getMeasuredHeight();
        }
    }

    private void getAdvView(final AdvViewHolder viewHolderAdv, int position,
                            View convertView) {

    }

    /**
     * position is an index into recommNum that getView works out from the grid position; it is not
     * a grid position. An index past the end shows the last recommendation's name and icon, and
     * its tap and long press only redraw the grid.
     */
    private void getRecomView(final RecommViewHolder holder, final int position,
                              final View convertView) {

        final LinearLayout root = holder.root;
        final ImageView frontIcon = holder.frontIcon;
        final TextView nameText = holder.nameText;
        final ImageView icon = holder.icon;
        final ImageView hintPoint = holder.hintPoint;

        Drawable defaultIcon = null;
        String name = null;
        if (position < recommNum.size()) {
            name = recommNum.get(position).name;
            defaultIcon = recommNum.get(position).icon;
        } else {
            name = recommNum.get(recommNum.size() - 1).name;
            defaultIcon = recommNum.get(recommNum.size() - 1).icon;
        }

        int newId = mContext.getResources().getIdentifier("point_new", "drawable", packageName);
        hintPoint.setImageDrawable(mContext.getResources().getDrawable(newId));
        hintPoint.setVisibility(View.VISIBLE);//显示新手引导提示图标
        frontIcon.setVisibility(View.GONE);//隐藏前景图标

        icon.setBackgroundDrawable(defaultIcon);

        if (name != null) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText("");
        }

        // Delete mode shows the badge and shakes both icon and badge, each with its own Animation
        // loaded from the same shake resource. Outside delete mode both animations are cleared, so
        // a recycled view does not keep shaking.
        if (isDeleState) {
            ImageView deleteImage = holder.deleteIcon;
            int deleteIconId = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
            deleteImage.setImageDrawable(mContext.getResources().getDrawable(deleteIconId));
            deleteImage.setVisibility(View.VISIBLE);

            int shakeId = mContext.getResources().getIdentifier("shake", "anim", packageName);
            Animation shakeAnimIcon = AnimationUtils.loadAnimation(mContext, shakeId);
            Animation shakeAnimDele = AnimationUtils.loadAnimation(mContext, shakeId);
            icon.startAnimation(shakeAnimIcon);
            deleteImage.startAnimation(shakeAnimDele);
        } else {
            ImageView deleteImage = holder.deleteIcon;
            int deleteIconId = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
            deleteImage.setImageDrawable(mContext.getResources().getDrawable(deleteIconId));
            deleteImage.setVisibility(View.GONE);
            deleteImage.clearAnimation();
            icon.clearAnimation();
        }

        // During any icon or ad animation, a long press only shows a toast. Otherwise it turns on
        // delete mode for the whole grid, records the press and tells a PrefsProvider host.
        root.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (GlobalState.isAnimating || GlobalState.isAdAnimating) {
                    int stringId = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                    MultipleToastHelper.show(mContext, stringId, MultipleToastHelper.DURATION_SHORT);
                } else {
                    if (position >= recommNum.size()) {
                        notifyDataSetChanged();
                    } else {
                        isDeleState = true;
                        UploadstaticData.uploadDataForBase(mContext,
                                "460",
                                recommNum.get(position).packageName,
                                "app_press",
                                "1",
                                "2", null);

                        if(mContext instanceof PrefsProvider)
                            ((PrefsProvider)mContext).setDeleteMode(true);
                        notifyDataSetChanged();
                    }
                }

                return true;
            }
        });

        GaltenorAppInfo fullAppInfo = new GaltenorAppInfo(mContext, recommNum.get(position).packageName, name,
                (Bitmap) null, "", GameUtil.getIntance().getGamePath(recommNum.get(position).packageName), "0", String.valueOf(5), "" + (name + recommNum.get(position).packageName).hashCode(), 0L
        );
        fullAppInfo.setAppStatus(1);
        fullAppInfo.cid = 0;

        // Taps are ignored during icon animation, and on an index past the end a tap only redraws
        // the grid.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalState.isAnimating) {
                    if (position >= recommNum.size()) {
                        notifyDataSetChanged();
                    } else {
                        // Deleting appends the package to the colon-separated delepak preference,
                        // records the delete, and removes the entry from the shared recommNum
                        // list, so every adapter loses that tile.
                        if(isDeleState){
                            String del="";
                            if(spSetDele.getString("delepak", "")!="")
                                del=spSetDele.getString("delepak", "")+":";
                            spSetDele.edit()
                                    .putString("delepak",del+recommNum.get(position).packageName).commit();
                            UploadstaticData.uploadDataForBase(mContext,"460",
                                    recommNum.get(position).packageName,
                                    "app_press_del", "1",
                                    "2", null);
                            recommNum.remove(position);
                            notifyDataSetChanged();
                        }
                        else{
                            UploadstaticData.uploadDataForBase(mContext,
                                    "460",
                                    recommNum.get(position).packageName,
                                    "app_a000", "1",
                                    "2", null);
                            if (GlobalState.isAnimating||GlobalState.isAdAnimating) {
                                return;
                            }

                            // PackageManager throws NameNotFoundException for a package that is
                            // not installed; packageInfo then stays null and the tap shows the
                            // uninstall toast instead of adding.
                            PackageInfo packageInfo = null;
                            try {
                                packageInfo = mContext.getPackageManager().getPackageInfo(recommNum.get(position).packageName, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            //如果判断安装过以后再add
                            if (packageInfo != null) {
                                // The tile's own icon is hidden while IconAnimation plays the
                                // recommend animation over it. addApp then applies its sync check,
                                // runs its worker and ends the animation through ANIM_CALLBACK.
                                hintPoint.setVisibility(View.GONE);//点击后隐藏新手引导提示图标
                                icon.setVisibility(View.GONE);//隐藏默认图标
                                iconAnimation.startRecommAnim(v, position, nameText);
                                addApp(recommNum.get(position).packageName, mContext);
                            } else {

                                int stringId = mContext.getResources().getIdentifier("uninstall", "string", mContext.getPackageName());
                                if(stringId>0)
                                    Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds one app tile for a grid position. The icon comes from the entry's bitmap, or from the
     * default_icon drawable when the entry has none, and passes through GameUtil.getIconBitmap
     * with the package and uid. Listeners are set again on every bind, so each captures this
     * bind's appInfo and position.
     */
    private void getUseView(final UseViewHolder viewHolder, final int position,
                            final View convertView) {
        final GaltenorAppInfo appInfo = (GaltenorAppInfo)getItem(position);
        final ImageView icon = viewHolder.icon;

        // Grid position of the last app tile: with 3 apps it is 2, and it is 3 when the private
        // slot takes position 0.
        if (iconAnimation.hasLastUseAnim() && (position == (mAppList.size() - (needAddPriv ? 0 : 1)))) {
            mLastUserView = convertView;
        }

        final ImageView frontIcon = viewHolder.frontIcon;
        if (needAddPriv)
            viewHolder.frontIcon.setVisibility(View.VISIBLE);

        final ImageView hintPoint = viewHolder.hintPoint;
        final ImageView countIcon = viewHolder.countIcon;
        icon.setVisibility(View.VISIBLE);
        viewHolder.nameText.setText(appInfo.getAppName());

        Drawable defaultIcon = new BitmapDrawable(appInfo.getAppIcon());
        if (appInfo.getAppIcon() == null) {
            int resid = mContext.getResources().getIdentifier("default_icon", "drawable", packageName);
            defaultIcon = (BitmapDrawable) mContext.getResources().getDrawable(resid);
        }
        Bitmap mapTmp = GameUtil.getIconBitmap((BitmapDrawable)defaultIcon,
                appInfo.getAppPackageName(), appInfo.getUid());
        defaultIcon = new BitmapDrawable(mapTmp);
        SharedPreferences spUpdateInfo = mContext.getSharedPreferences("pkgUpdateInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // While pkgUpdateInfo marks this package as updating and its updateTime is less than 60 s
        // old, the icon is tinted gray; startApp refuses to launch within the same 60 s window.
        if (spUpdateInfo.getBoolean(appInfo.getAppPackageName(), false)) {
            if (Math.abs(System.currentTimeMillis()- spUpdateInfo.getLong("updateTime", 0))<60*1000) {
                defaultIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            icon.setBackground(defaultIcon);
        } else {
            icon.setBackgroundDrawable(defaultIcon);
        }


        // The count badge is drawn over a fresh copy of the icon bitmap by GameUtil.drawCount and
        // is shown only when count is above zero. Layouts without item_count leave countIcon null,
        // and this step is skipped.
        if (countIcon != null) {
            if (appInfo.count > 0){

                Bitmap countMapTemp = GameUtil.getIconBitmap((BitmapDrawable)defaultIcon,
                        appInfo.getAppPackageName(), appInfo.getUid());
                mapTmp = GameUtil.drawCount(countMapTemp, appInfo.count,mContext);

                Drawable countDrawable = new BitmapDrawable(mapTmp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    countIcon.setBackground(countDrawable);
                } else {
                    countIcon.setBackgroundDrawable(countDrawable);
                }
                countIcon.setVisibility(View.VISIBLE);
            }
            else {
                countIcon.setVisibility(View.GONE);
            }
        }

        // Captured at bind time, so the tap handler acts on the value from this bind and not on
        // later changes to the holder.
        final boolean preToList = viewHolder.preToList;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GlobalState.isAnimating){
                    // In delete mode a tap uninstalls only in private-space mode; otherwise it
                    // does nothing.
                    if (isDeleState){
                        if (isPrivate) {
                            UninstallManager.getInstance().init(mContext, AppShortcutGridAdapter.this, getAppInfoList(), null);
                            UninstallManager.getInstance().uninstall(appInfo);
                        }
                    } else {
                        MultiAnimationManager animManager = MultiAnimationManager.getInstance();
                        animManager.init(mContext);
                        // A preToList tile first has the flag cleared on both the manager and the
                        // entry. The install broadcast is then sent with uid, package and arm64
                        // mark, and the multi-open animation starts on the tile.
                        if(preToList){
                            animManager.preToList = false;
                            appInfo.setPreToList(false);

                            Intent intent = new Intent(mContext.getPackageName()+ AppConstants.ACTION_INSTALL);
                            intent.putExtra("type", AppConstants.TYPE_INSTALL);
                            intent.putExtra("user", appInfo.getUid());
                            intent.putExtra("pkg", appInfo.getAppPackageName());
                            intent.putExtra("isArm64", appInfo.isArm64());
                            mContext.sendBroadcast(intent);
                            animManager.init(mContext);

                            animManager.startAnim(icon,hintPoint,frontIcon);

                            //多延时500毫秒结束动画
                            mHandler.removeMessages(MSG_DELAY_START_ANIMATION);
                            Message m = mHandler.obtainMessage(MSG_DELAY_START_ANIMATION);
                            mHandler.sendMessageDelayed(m, 500);

                        }else{
                            // Taps are refused with a toast while either animation flag is set or
                            // GlobalState.editUid is not -1.
                            if (GlobalState.isAnimating || GlobalState.isAdAnimating || GlobalState.editUid != -1){
                                int stringId = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                                MultipleToastHelper.show(mContext, stringId, MultipleToastHelper.DURATION_SHORT);
                                return;
                            }

                            final String positionStr = InitFactory.getPref("sl", splashPostion);
                            // This branch runs when the app has ads turned off or this splash slot
                            // is closed. A 32-bit app gets the AdPopupManager popup when it can be
                            // shown and the slot is open; otherwise the launch animation starts
                            // with its 60 s timeout. With ads on and the slot open, nothing starts
                            // here, and startApp may show a splash instead.
                            if (!PlatSdk.getInstance().isAdEnabled(appInfo.getAppPackageName()) || SplashAdManager.isAdClosed(positionStr, mContext)) {
                                if(!appInfo.isArm64()&&AdPopupManager.getInstance().canShow(mContext)&&!SplashAdManager.isAdClosed(positionStr, mContext)){
                                    AdPopupManager.getInstance().setShowing(true).setPrivate(isPrivate).show(v);
                                }else{
                                    iconAnimation.startLaunchAnim(appInfo, v, isPrivate);
                                    // MSG_STOP_LAUNCHING_ANIM ends the launch animation after 60 s
                                    // if nothing else has. Removing it first keeps a single pending
                                    // timeout.
                                    mHandler.removeMessages(MSG_STOP_LAUNCHING_ANIM);
                                    mHandler.sendEmptyMessageDelayed(MSG_STOP_LAUNCHING_ANIM, 60*1000);
                                }
                            }

                            //当在开启Activity前，之前有记录过则先暂停
                            if (splshCallback != null && splshCallback.splashState != null) {
                                // Cancelling the earlier SplashAdState keeps a previous tap's
                                // splash from starting its game after this one; the fresh callback
                                // keeps the tapped view for startGameNew.
                                splshCallback.splashState.cancel();
                            }
                            splshCallback = new SplashCallback();
                            splshCallback.splashView = v;
                            // While the 64-bit plugin is still installing the last tile, a tap on
                            // that tile only plays the launch animation, and
                            // setInstallingLastUseItem(false) later queues MSG_START_LAST_APP to
                            // start it. Example: with 4 apps and no private slot, a tap at
                            // position 3 is deferred and a tap at position 2 goes ahead.
                            if (!mInstallingLastUseItem ||
                                    (position != mAppList.size() - (needAddPriv ? 0 : 1))) {
                                onClickCallback(appInfo);
                            }
                        }
                    }
                }

            }
        });

        final ImageView editImage = viewHolder.editIcon;
        // editUid 0 shows the edit-position hint on every app tile, and any other value hides it.
        // In private-space mode, the block below reuses this same view as the delete badge and
        // overrides that visibility.
        if(GlobalState.editUid == 0){
            int editHintId = mContext.getResources().getIdentifier("edit_icon_position_hint", "drawable", packageName);
            editImage.setImageDrawable(mContext.getResources().getDrawable(editHintId));
            editImage.setVisibility(View.VISIBLE);
        }
        else{
            editImage.setVisibility(View.GONE);
        }
        if (isPrivate) {//对于隐私空间，状态全部交给isDelete处理
            if (isDeleState) {
                int deleteIconId = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
                editImage.setImageDrawable(mContext.getResources().getDrawable(deleteIconId));
                editImage.setVisibility(View.VISIBLE);
                int shakeId = mContext.getResources().getIdentifier("shake", "anim", packageName);
                Animation shakeAnimIcon = AnimationUtils.loadAnimation(mContext, shakeId);
                Animation shakeAnimDele = AnimationUtils.loadAnimation(mContext, shakeId);
                icon.startAnimation(shakeAnimIcon);
                editImage.startAnimation(shakeAnimDele);
            } else {
                int deleteIconId = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
                editImage.setImageDrawable(mContext.getResources().getDrawable(deleteIconId));
                editImage.setVisibility(View.GONE);
                editImage.clearAnimation();
                icon.clearAnimation();
            }
        }

        convertView.setLongClickable(true);// 设置可以响应长按

        // A long press is refused with a toast during animations, in delete mode or while editUid
        // is not -1. In delete mode the toast is delete_status_hint and otherwise
        // toast_adv_animation, with no toast when the string is missing. Otherwise private space
        // enters delete mode and records the press, and the normal grid opens the popup menu for
        // this position and entry.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (GlobalState.isAnimating || GlobalState.isAdAnimating||isDeleState || GlobalState.editUid!=-1 ) {
                    int stringId;
                    if(isDeleState ){
                        stringId = mContext.getResources().getIdentifier("delete_status_hint", "string", mContext.getPackageName());
                    }else{
                        stringId = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                    }
                    if(stringId>0)
                        MultipleToastHelper.show(mContext, stringId, MultipleToastHelper.DURATION_SHORT);
                    return true;
                }

                if(isPrivate){
                    isDeleState = true;
                    if(mContext instanceof PrefsProvider)
                        ((PrefsProvider)mContext).setDeleteMode(true);
                    UploadstaticData.uploadDataForBase(mContext,"460", appInfo.getAppPackageName(),
                            "app_press", "1",
                            "1", null);
                    notifyDataSetChanged();
                }else{
                    mCustomPopupWindow.show(mContext, v, position, appInfo, AppShortcutGridAdapter.this);
                }

                return true;
            }
        });

    }

    /**
     * Sets the default_icon drawable as the view's background, scaled to the w_app dimension and
     * rounded with round_radius. When rounding returns null, the unscaled drawable is used, and
     * with no default_icon resource that drawable stays null.
     */
    private void getdefaultIcon(ImageView view) {
        Drawable drawable = null;
        int resid = mContext.getResources().getIdentifier("default_icon", "drawable", mContext.getPackageName());
        if (resid > 0) {
            drawable = mContext.getResources().getDrawable(resid);
        }
        if (view != null) {
            Bitmap bitmap = GameUtil.drawableToBitmap(drawable);
            int iconSize = StringResolver.getDimen(mContext, "w_app");
            Bitmap scaled = StringResolver.scaleBitmap(mContext, bitmap, iconSize, iconSize);
            int radius = StringResolver.getDimen(mContext, "round_radius");
            Bitmap rounded = StringResolver.roundBitmap(scaled, radius, radius);
            Versioning.setBackground(view,
                    rounded != null ? new BitmapDrawable(mContext.getResources(), rounded) : drawable);
        }
    }

    /**
     * Asks PackageManager which activity handles HOME. It returns an empty string when no activity
     * matched, or when the match is in package android, which is the system chooser shown when no
     * default home app is set.
     */
    public String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info.activityInfo == null) {
            return "";
        }
        return info.activityInfo.packageName.equals("android") ? "" : info.activityInfo.packageName;
    }

    /**
     * The never-remind preference holds, for each game, its id followed by one separator, a digit,
     * another separator and a digit. The first digit becomes bit 0 and the second bit 1: for
     * gameId g7 and stored text g7:1:1, the result is 1 | (1 << 1) = 3. The result is 0 for a null
     * id, a missing preference or an id that is not found.
     */
    public int getNeverRemindSetting(String gameId) {
        int setting = 0;
        if (gameId != null) {
            SharedPreferences shortCutGamePreferences = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
            String neverRemindGames = shortCutGamePreferences.getString("pref_key_shortcut_games_never_remind", null);
            if (neverRemindGames != null) {
                int strPos = neverRemindGames.indexOf(gameId);
                int gameIdLength = gameId.length();
                if (strPos >= 0) {
                    String neverRemindMainValue = neverRemindGames.substring(strPos + gameIdLength + 1, strPos + gameIdLength + 2);
                    String neverRemindAdditionalValue = neverRemindGames.substring(strPos + gameIdLength + 3, strPos + gameIdLength + 4);
                    int additionalValue = Integer.parseInt(neverRemindAdditionalValue);
                    int mainValue = Integer.parseInt(neverRemindMainValue);
                    setting = mainValue | (additionalValue << 1);
                }
            }
            Log.d(TAG, "getNeverRemindSetting neverRemindSettings = " + setting);
        }
        return setting;
    }

    /**
     * Each case reuses convertView only when its tag is the holder class of that type; any other
     * recycled view is replaced by a fresh inflation. Types without a case return a non-null
     * convertView as it is, and a null one becomes an empty View.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        Object holder = null;
        final int type = getItemViewType(position);
        packageName = mContext.getPackageName();
        int posContact = -1;

        switch (type) {
            case ADV_TYPE:
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof AdvViewHolder)) {
                    int layoutId = mContext.getResources().getIdentifier("app_category_shortcut_activity_adv", "layout", packageName);
                    View cell = LayoutInflater.from(mContext).inflate(layoutId, null);
                    int resid = cell.getContext().getResources().getIdentifier("dr_leftmenu_item", "drawable", cell.getContext().getPackageName());
                    Versioning.setBackgroundDrawable(resid,cell,cell.getContext());

                    holder = new AdvViewHolder();
                    int rootId = mContext.getResources().getIdentifier("root_relative", "id", packageName);
                    ((AdvViewHolder) holder).root = ((RelativeLayout) cell.findViewById(rootId));
                    ((AdvViewHolder) holder).root.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));


                    int nameTextId = mContext.getResources().getIdentifier("item_app_name", "id", packageName);
                    ((AdvViewHolder) holder).nameText = (TextView) cell.findViewById(nameTextId);
                    int iconId = mContext.getResources().getIdentifier("item_app_icon", "id", packageName);
                    ((AdvViewHolder) holder).icon = (ImageView) cell.findViewById(iconId);
                    int hintPointId = mContext.getResources().getIdentifier("hint_point", "id", packageName);
                    ((AdvViewHolder) holder).hintPoint = (ImageView) cell.findViewById(hintPointId);
                    ((AdvViewHolder) holder).hintPoint.setVisibility(View.GONE);//根据需求隐藏新手引导提示图标
                    cell.setTag(holder);
                    convertView = cell;
                }
                getAdvView((AdvViewHolder) convertView.getTag(), -1, convertView);
                result = convertView;
                break;
            case USE_TYPE:
                // A recycled app cell gets preToList from its new entry before binding; a freshly
                // inflated cell gets it in the inflation block below.
                if (convertView != null && convertView.getTag() != null && (convertView.getTag() instanceof UseViewHolder)) {
                    UseViewHolder holderUse = (UseViewHolder) convertView.getTag();
                    GaltenorAppInfo info = (GaltenorAppInfo) getItem(position);
                    holderUse.preToList = info.isPreToList();
                }

                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof UseViewHolder)) {
                    int layoutId = mContext.getResources().getIdentifier("app_category_shortcut_activity_recomm", "layout", packageName);
                    View cell = LayoutInflater.from(mContext).inflate(layoutId, null);
                    int resid = cell.getContext().getResources().getIdentifier("dr_leftmenu_item", "drawable", cell.getContext().getPackageName());
                    Versioning.setBackgroundDrawable(resid,cell,cell.getContext());

                    holder = new UseViewHolder();
                    // Tiles are square, screenWidth / 3 on each side, so three fill a row; on a
                    // 1080 px wide screen each tile is 360 px.
                    int rootId = mContext.getResources().getIdentifier("root_relative", "id", packageName);
                    ((UseViewHolder) holder).root = ((RelativeLayout) cell.findViewById(rootId));
                    ((UseViewHolder) holder).root.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));


                    int frontId = mContext.getResources().getIdentifier("item_front", "id", packageName);
                    ((UseViewHolder) holder).frontIcon = (ImageView) cell.findViewById(frontId);
                    int frontDrawableId = mContext.getResources().getIdentifier("icon_front", "drawable", mContext.getPackageName());
                    if(frontDrawableId!=0)
                        ((UseViewHolder) holder).frontIcon.setImageDrawable(mContext.getResources().getDrawable(frontDrawableId));
                    // In private-space mode the front icon starts hidden; getUseView shows it
                    // again when needAddPriv is set.
                    if(isPrivate)
                        ((UseViewHolder) holder).frontIcon.setVisibility(View.GONE);
                    int hintPointId = mContext.getResources().getIdentifier("hint_point", "id", packageName);
                    ((UseViewHolder) holder).hintPoint = (ImageView) cell.findViewById(hintPointId);
                    ((UseViewHolder) holder).hintPoint.setVisibility(View.GONE);

                    int nameTextId = mContext.getResources().getIdentifier("item_app_name", "id", packageName);
                    ((UseViewHolder) holder).nameText = (TextView) cell.findViewById(nameTextId);
                    int iconId = mContext.getResources().getIdentifier("item_app_icon", "id", packageName);
                    ((UseViewHolder) holder).icon = (ImageView) cell.findViewById(iconId);
                    int countId = mContext.getResources().getIdentifier("item_count", "id", packageName);
                    if(countId!=0) {
                        ((UseViewHolder) holder).countIcon = (ImageView) cell.findViewById(countId);
                    }
                    // getItem returns an app entry here because USE_TYPE positions fall inside
                    // mAppList.
                    GaltenorAppInfo info = (GaltenorAppInfo) getItem(position);
                    ((UseViewHolder) holder).preToList = info.isPreToList();

                    int editId = mContext.getResources().getIdentifier("edit_item", "id", packageName);
                    ((UseViewHolder) holder).editIcon = (ImageView) cell.findViewById(editId);

                    int deleteIconId = mContext.getResources().getIdentifier("delete_item", "id", packageName);
                    ((UseViewHolder) holder).deleteIcon = (ImageView) cell.findViewById(deleteIconId);

                    cell.setTag(holder);
                    convertView = cell;
                }
                getUseView((UseViewHolder) convertView.getTag(), position, convertView);
                result = convertView;
                break;
            case RECOMM_TYPE:
                if (checkList(recommNum) > 0) {
                    // Maps the grid position to an index in recommNum, where the first
                    // recommendation sits right after the app tiles and the private slot. With the
                    // private slot and 3 apps, size is 4, and position 5 gives index 1. posContact
                    // stays -1 when no index matches.
                    int tilePosition = -1;
                    int size = (checkList(mAppList) + (needAddPriv ? 1 : 0));
                    for (int i = 0; i < recommNum.size(); i++) {
                        if (tilePosition < 0)
                            tilePosition = size;
                        else
                            tilePosition++;
                        if (tilePosition == position) {
                            posContact = i;
                            break;
                        }
                    }
                }

                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof RecommViewHolder)) {
                    int layoutId = mContext.getResources().getIdentifier("app_category_shortcut_activity_recomm", "layout", packageName);
                    View cell = LayoutInflater.from(mContext).inflate(layoutId, null);
                    holder = new RecommViewHolder();
                    int rootId = mContext.getResources().getIdentifier("root", "id", packageName);
                    ((RecommViewHolder) holder).root = ((LinearLayout) cell.findViewById(rootId));
                    ((RecommViewHolder) holder).root.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));

                    int frontId = mContext.getResources().getIdentifier("item_front", "id", packageName);
                    ((RecommViewHolder) holder).frontIcon = (ImageView) cell.findViewById(frontId);
                    int frontDrawableId = mContext.getResources().getIdentifier("icon_front", "drawable", mContext.getPackageName());
                    if(frontDrawableId!=0)
                        ((RecommViewHolder) holder).frontIcon.setImageDrawable(mContext.getResources().getDrawable(frontDrawableId));
                    ((RecommViewHolder) holder).frontIcon.setVisibility(View.GONE);

                    int nameTextId = mContext.getResources().getIdentifier("item_app_name", "id", packageName);
                    ((RecommViewHolder) holder).nameText = (TextView) cell.findViewById(nameTextId);
                    int iconId = mContext.getResources().getIdentifier("item_app_icon", "id", packageName);
                    ((RecommViewHolder) holder).icon = (ImageView) cell.findViewById(iconId);
                    int hintPointId = mContext.getResources().getIdentifier("hint_point", "id", packageName);
                    ((RecommViewHolder) holder).hintPoint = (ImageView) cell.findViewById(hintPointId);
                    ((RecommViewHolder) holder).hintPoint.setVisibility(View.GONE);

                    int deleteId = mContext.getResources().getIdentifier("delete_item", "id", packageName);
                    ((RecommViewHolder) holder).deleteIcon = (ImageView) cell.findViewById(deleteId);

                    cell.setTag(holder);
                    convertView = cell;
                }
                getRecomView((RecommViewHolder) convertView.getTag(), posContact, convertView);
                result = convertView;
                break;
            // No view is built for the luck slot. result stays convertView and is replaced by an
            // empty View only when convertView is null.
            case LUCK_TYPE:
                break;
            case ADD_TYPE:
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof AddViewHolder)) {
                    int layoutId = mContext.getResources().getIdentifier("app_category_shortcut_activity_adv", "layout", packageName);
                    View cell = LayoutInflater.from(mContext).inflate(layoutId, null);
                    int resid = cell.getContext().getResources().getIdentifier("dr_leftmenu_item", "drawable", cell.getContext().getPackageName());
                    Versioning.setBackgroundDrawable(resid,cell,cell.getContext());
                    holder = new AddViewHolder();
                    int rootId = mContext.getResources().getIdentifier("root", "id", packageName);
                    ((AddViewHolder)holder).root = ((LinearLayout)cell.findViewById(rootId));
                    ((AddViewHolder)holder).root.setLayoutParams(new AbsListView.LayoutParams(screenWidth/3, screenWidth/3));

                    int nameTextId = mContext.getResources().getIdentifier("item_app_name", "id", packageName);
                    ((AddViewHolder)holder).nameText= (TextView)cell.findViewById(nameTextId);
                    int iconId = mContext.getResources().getIdentifier("item_app_icon", "id", packageName);
                    ((AddViewHolder)holder).icon =  (ImageView)cell.findViewById(iconId);

                    cell.setTag(holder);
                    convertView = cell;
                }
                getAddView((AddViewHolder)convertView.getTag(), convertView);
                result = convertView;
                break;
            default:
                break;
        }
        if (result == null) {
            // The private-space, luck and share slots have no tile of their own: an empty cell.
            result = new View(mContext);
        }

        // Every cell, including the empty ones, gets the dr_leftmenu_item background. App tiles in
        // preToList state then hide their front icon and take the app_main_press_multiple colour
        // instead.
        if (result != null) {
            int resid = result.getContext().getResources().getIdentifier("dr_leftmenu_item", "drawable", result.getContext().getPackageName());
            Versioning.setBackgroundDrawable(resid, result, result.getContext());
            if (result.getTag() instanceof UseViewHolder && ((UseViewHolder)result.getTag()).preToList) {

                ((UseViewHolder) result.getTag()).frontIcon.setVisibility(View.GONE);
                int colorSelector = mContext.getResources().getIdentifier("app_main_press_multiple", "color", packageName);
                result.setBackgroundColor(mContext.getResources().getColor(colorSelector));
            }
        }

        return result;
    }

    /**
     * Redraws the grid. When nothing at all is left to show, it also broadcasts
     * .action.switch.button with behavior 2 and view_gone_visible set to GONE.
     */
    @Override
    public void notifyData() {
        notifyDataSetChanged();
        if (getCount() == 0) {
            Intent intent = new Intent(packageName + ".action.switch.button");
            intent.putExtra("behavior",2);
            intent.putExtra("view_gone_visible",View.GONE);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Moves the entry at toPosition to fromPosition in mAppList after removing the private-slot
     * offset from both, and does not redraw. With [A,B,C,D], from 1 and to 3: D is inserted at 1,
     * giving [A,D,B,C,D], and index 4 is removed, leaving [A,D,B,C]. With from 3 and to 1: B is
     * inserted at 4 and index 1 removed, leaving [A,C,D,B].
     */
    public void refreshList(int fromPosition, int toPosition) {
        if (mAppList != null) {
            fromPosition -= (needAddPriv ? 1 : 0);
            toPosition -= (needAddPriv ? 1 : 0);
            GaltenorAppInfo info = (GaltenorAppInfo) mAppList.get(toPosition);
            if (toPosition < fromPosition) {
                mAppList.add(fromPosition + 1, info);
                mAppList.remove(toPosition);
            } else {
                mAppList.add(fromPosition, info);
                mAppList.remove(toPosition + 1);
            }
        }
    }

    public IconAnimation getIconAnimation() {
        return iconAnimation;
    }

    /**
     * Sets GlobalState.isAnimating before posting LAST_USE_ANIM, which also stops addList from
     * redrawing while the flag stays set.
     */
    public void lastUseItemAnimation() {
        if (iconAnimation.hasLastUseAnim()) {
            GlobalState.isAnimating = true;
            mHandler.removeMessages(LAST_USE_ANIM);
            Message m = mHandler.obtainMessage(LAST_USE_ANIM);
            mHandler.sendMessage(m);
        }
    }

    /**
     * Sets delete mode and redraws; unlike the long-press paths, it does not tell a PrefsProvider
     * host.
     */
    public void setIsDelete(boolean isDelete) {
        isDeleState = isDelete;
        notifyDataSetChanged();
    }

    /**
     * Adds with the sync check, so the add may be deferred by 2.5 s.
     */
    private void addApp(String packageName, Context context){
        addApp(packageName,context,true);
    }

    public void setIsShowDelete() {
        int count = deletableItemCount();
        if (count > 0) {
            isShowDelete = !isShowDelete;
            notifyDataSetChanged();
        }
    }

    public void setIsShowDelete(boolean isShowDelete) {
        this.isShowDelete = isShowDelete;
        notifyDataSetChanged();
    }

    /**
     * Updates the entry whose gameId equals id. State 0 raises the progress without letting it go
     * backwards, unless the status is already 4; states 2, 4 and 6 set that status. A null id, an
     * empty list or an unknown id returns at once, and any other state leaves the entry unchanged.
     */
    public void setAppProgress(String id, final int state, int percent) {
        if (id == null) {
            return;
        }

        if (mAppList == null || mAppList.isEmpty()) {
            return;
        }

        boolean find = false;
        int index = 0;
        GaltenorAppInfo nowUpdateAppInfo = null;
        for (Object object : mAppList) {
            if (id.equals(((GaltenorAppInfo) object).getGameId())) {
                find = true;
                nowUpdateAppInfo = ((GaltenorAppInfo) object);
                index = mAppList.indexOf(nowUpdateAppInfo);
                break;
            }
        }

        if (!find) {
            return;
        }

        switch (state) {
            case 0:
                if (nowUpdateAppInfo.getDownloadStatus()!=4) {
                    nowUpdateAppInfo.setAppStatus(2);
                    if (percent > nowUpdateAppInfo.getDownloadProgress()) {
                        nowUpdateAppInfo.setAppProgress(percent);
                    }
                }
                break;
            case 2:
                nowUpdateAppInfo.setAppStatus(2);
                if(nowUpdateAppInfo.getDownloadStatus()!=4) {
                    nowUpdateAppInfo.setAppStatus(2);
                    AppConstants.getInstance();
                }
                break;
            case 4:
                nowUpdateAppInfo.setAppStatus(4);
                AppConstants.getInstance();
                break;
            case 6:
                nowUpdateAppInfo.setAppStatus(6);
                AppConstants.getInstance();
                break;
            default:
                break;
        }

        mAppList.set(index, nowUpdateAppInfo);
        // States 2, 4 and 6, and any percent above 90, redraw at once; other updates redraw only
        // when at least 1 s has passed since the last redraw. With 50 % updates at 0 ms, 400 ms
        // and 1200 ms, the grid redraws at 0 and 1200 ms, and the 400 ms change stays in the entry
        // until then.
        long nowTime = System.currentTimeMillis();

        //为了控制频率这里改1秒更新一下 同时完成和解析和下载至少更新一次
        if (state!=4
                && state!=2
                && state!=6
                && (nowTime - updateTime < 1000)&&percent<=90) {
            return;
        }

        updateTime = nowTime;
        notifyDataSetChanged();
    }

    /**
     * Hands the live list to UninstallManager before uninstalling, so the manager works on the
     * same entries the grid shows.
     */
    @Override
    public void uninstallApp(GaltenorAppInfo info) {
        UninstallManager.getInstance().init(mContext, AppShortcutGridAdapter.this, getAppInfoList(), null);
        UninstallManager.getInstance().uninstall(info);
    }

    private void updateData() {
        notifyDataSetChanged();
    }

    /**单击图标时调用的方法**/
    public void onClickCallback(final GaltenorAppInfo appInfo) {

        // Chooses one of three outcomes for a tapped app: the add-shortcut prompt, the password
        // screen for a locked app outside private space, or startApp. The prompt appears only when
        // bit 0x800 of the numeric flag is set, the game type is 1, no shortcut named after the
        // app exists, the prompt has not been turned off and the download status is 1. After the
        // prompt, either button goes on to startApp.
        final SharedPreferences sp = mContext.getSharedPreferences("prompt", Context.MODE_PRIVATE);
        boolean isNotFirstSeen = sp.getBoolean("addShortcut", true);
        int status = appInfo.getDownloadStatus();
        int flagShortcutsIfNecessary = 0x800;
        if((Integer.parseInt(appInfo.getFlag()) & flagShortcutsIfNecessary) != 0
                && appInfo.getGameType().equals("1")
                && !GameUtil.hasShortcut(mContext, appInfo.getAppName())
                && isNotFirstSeen
                && status==1){
            showAddShortcutDialog(appInfo, true);
        } else if((LockAppChecker.getInstance().isLocked(mContext, appInfo))&&(!isPrivate)) {
            //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
            Intent lockIntent = new Intent("show_lock_app");
            // Targeting the app's own package keeps the show_lock_app intent from resolving to
            // another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                lockIntent.setPackage(mContext.getPackageName());
            Bundle bundle = new Bundle();
            bundle.putString("path", appInfo.getPath());
            bundle.putString("iconPath", appInfo.getIconPath());
            bundle.putString("packageName", appInfo.getAppPackageName());
            bundle.putBoolean("arm64",appInfo.isArm64());
            lockIntent.putExtras(bundle);
            mContext.startActivity(lockIntent);
        } else {
            startApp(appInfo);
        }
    }

    /**
     * Launches a tile according to its game type. A 64-bit app needs the plugin installed, or
     * nothing happens. A package marked as updating within the last 60 s only gets a toast. For a
     * tile with a gameId, its entry in the priority list is reset before launching.
     */
    public void startApp(final GaltenorAppInfo appInfo) {

        if (appInfo != null && (!appInfo.isArm64() || Arm64Helper.isB64Installed(mContext))) {
            //当应用在更新时，不能启动应用
            SharedPreferences spUpdateInfo = mContext.getSharedPreferences("pkgUpdateInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            if (spUpdateInfo.getBoolean(appInfo.getAppPackageName(), false)
                    && Math.abs(System.currentTimeMillis()-spUpdateInfo.getLong("updateTime", 0))<60*1000) {
                int stringId = mContext.getResources().getIdentifier("updating_waiting", "string", mContext.getPackageName());
                if (stringId != 0) {
                    Toast.makeText(mContext, mContext.getResources().getString(stringId), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            int appStatus = appInfo.getDownloadStatus();

            SharedPreferences sp = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor shortcutinfoEdit = sp.edit();
            String gameId = appInfo.getGameId();
            if (gameId != null && gameId.length() > 0) {
                // The priority list holds semicolon-separated id:a:b entries. The tapped game's
                // last field becomes 0, and entries without exactly three fields are dropped: with
                // g1:5:1;g2:3:1;bad and gameId g2, the saved list is g1:5:1;g2:3:0. With no stored
                // list, an empty string is saved.
                String priorityList = sp.getString("pref_key_shortcut_game_list_priority", null);
                String[] games = null;
                if (priorityList != null && priorityList.length() > 0) {
                    String[] apps = priorityList.split(";");
                    if (apps != null) {
                        games = new String[apps.length];
                        for (int i = 0; i < apps.length; i++) {
                            if (apps[i].length() > 0) {
                                String[] values = apps[i].split(":");
                                if (values != null && values.length == 3) {
                                    if (values[0].equals(gameId)) {
                                        apps[i] = values[0] + ":" + values[1] + ":" + "0";
                                    }
                                    games[i] = apps[i];
                                }
                            }
                        }
                    }
                }

                String priorityListToSave = "";
                for (int i = 0; games != null && i < games.length; i++) {
                    if (games[i] != null && games[i].length() > 0) {
                        if (priorityListToSave.length() > 0) {
                            priorityListToSave = priorityListToSave + ";";
                        }
                        priorityListToSave = priorityListToSave + games[i];
                    }
                }
                shortcutinfoEdit.putString("pref_key_shortcut_game_list_priority", priorityListToSave);
                shortcutinfoEdit.commit();
            }

            Log.d(TAG, "startApp app path:" + appInfo.getPath() + ", appInfo.gameType = " + appInfo.getGameType()
                    + ", getPlayTime = " + appInfo.getPlayTime());

            int gameTypeInt = Integer.parseInt(appInfo.getGameType());
            File apkFile;
            switch (gameTypeInt) {
                case 1:
                case 3:
                    // Types 1 and 3 with cid 0 start only an entry with status 1 whose file
                    // exists. Other cids first cancel the notification whose id is the numeric
                    // gameId, and then need PlatSdk.checkGame to pass.
                    if (appInfo.cid == 0) {
                        if (appStatus == 1) {
                            apkFile = new File(appInfo.getPath());
                            if (apkFile.exists()) {
                                startGame(appInfo);
                            }
                        }
                    } else {
                        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(Integer.parseInt(appInfo.getGameId()));
                        if (PlatSdk.getInstance().checkGame(mContext, appInfo.getPath()))
                            startGame(appInfo);
                    }
                    break;
                // Type 2 starts from the copy at AppConstants' APK path when it exists. Otherwise
                // GameUtil.installPackage runs on a background thread while the device's installed
                // package, if it has a launcher intent, is opened, and a ShortCutActivity host
                // closes.
                case 2:
                    String dstPath = AppConstants.getInstance().getApkPath(appInfo.getAppPackageName());
                    File dstFile = new File(dstPath);
                    if (dstFile.exists()) {
                        startGame(appInfo);
                    } else {
                        final String pkg = appInfo.getAppPackageName();
                        new Thread() {
                            @Override
                            public void run() {
                                GameUtil.getIntance().installPackage(pkg);
                            }
                        }.start();
                        try {
                            PackageManager pkManager = mContext.getPackageManager();
                            Intent startApkIntent = pkManager.getLaunchIntentForPackage(appInfo.getAppPackageName());
                            if (startApkIntent != null) {
                                mContext.startActivity(startApkIntent);

                                if (mContext instanceof ShortCutActivity) {
                                    ((ShortCutActivity)mContext).finish();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                // Type 5 with status 1 falls back to GameUtil's game path when the stored path is
                // missing, and stores the working path on the entry. The SplashAdManager is given
                // the callback from the tile tap together with the app. When there is no callback,
                // or showSplash returns false, the game starts at once; otherwise SplashCallback
                // starts it when the splash ends.
                case 5:
                    if (appStatus == 1) {
                        boolean exists = new File(appInfo.getPath()).exists();
                        if (!exists) {
                            String gamePath= GameUtil.getIntance().getGamePath(appInfo.getAppPackageName());
                            if(gamePath!=null){
                                exists = new File(gamePath).exists();
                            }
                            if(exists){
                                appInfo.setPath(gamePath);
                            }
                        }
                        if(exists) {
                            adManagerOfApp= new SplashAdManager(mContext,splashPostion);
                            if (splshCallback != null){
                                splshCallback.splashState = adManagerOfApp.splashState;
                                splshCallback.pendingInfo = appInfo;
                            }
                            if (splshCallback == null || !adManagerOfApp.showSplash(splshCallback,splshCallback)) {
                                startGameNew(appInfo, splshCallback != null ? splshCallback.splashView : null);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs the package, then starts it through startGame with the library check.
     */
    private void startGameNew(GaltenorAppInfo appInfo, View view) {
        Log.v(TAG, "fullAppInfo:" + appInfo.getAppPackageName());
        startGame(appInfo);
    }

    public void setDataChangeListener(DataChangeListener listener) {
        mDataListener = listener;
    }

    public void setFragment(MainFragment fragment) {
        mFragment = fragment;
    }

    /**
     * A null list is ignored, which keeps the previous static list for all adapters.
     */
    public void setRecommNum(List<AppInfo> recommNum) {
        if (recommNum != null) {
            AppShortcutGridAdapter.recommNum = recommNum;
        }
    }

    /**
     * 添加到使用列表
     * **/
    private void addApp(final String pkg, final Context ctx,boolean checkSyncFile){
        // Adds a package to the user's grid. With checkSyncFile set and sync unfinished, it
        // reschedules itself in 2.5 s through MSG_DELAY_ADD, replacing any pending retry so that
        // only the latest package is retried. The real work runs on a new thread under a screen
        // wake lock and ends by posting ANIM_CALLBACK, except on the 64-bit path, which hands off
        // to the plugin.
        if(checkSyncFile){
            if(!GameUtil.isSyncFinished()){
                mHandler.removeMessages(MSG_DELAY_ADD);
                Message msgStart = mHandler.obtainMessage(MSG_DELAY_ADD);
                msgStart.obj = pkg;
                mHandler.sendMessageDelayed(msgStart, 2500);
                return;
            }
        }
        if(mAdding) {
            return;
        }
        mAdding= true;
        final AppConstants appConstants=AppConstants.getInstance();
        appConstants.init(ctx);
        final long startTime=System.currentTimeMillis();
        new Thread(){
            @Override
            public void run() {
                boolean success= false;
                boolean arm64 = false;
                AppInfo gameInfo = null;
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    // A lock left from an earlier add is released before a new one is taken, so
                    // this static field holds at most one.
                    if(mWakeLock != null){
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK| PowerManager
                            .ON_AFTER_RELEASE, "AppShortcutGridAdapter");
                    mWakeLock.acquire();

                    arm64 = Arm64Helper.isArm64App(ctx,pkg);
                    if (arm64) {
                        Log.d(TAG, "arm64 = " + arm64 + ", gameLib = " + pkg);
                        //请先判断B64之版本
                        if (!Arm64Helper.isB64Installed(mContext) || !Arm64Helper.isB64VersionOk(mContext)) {
                            //64位应用需要下载此应用才能添加
                            Log.d(TAG, "versionB64Exsit not exists, gameLib = " + pkg);
                            // Missing or outdated plugin: the plugin dialog is shown through
                            // mHandler, the animation ends as a failure with arg1 1, mAdding is
                            // cleared and the recommended list is asked to refresh, all before the
                            // early return.
                            mHandler.removeMessages(MSG_SHOW_DIALOG_PLUGIN_NEEDED);
                            Message msgShowPluginDialog = mHandler.obtainMessage(MSG_SHOW_DIALOG_PLUGIN_NEEDED);
                            mHandler.sendMessage(msgShowPluginDialog);

                            if (mWakeLock != null) {
                                mWakeLock.release();
                                mWakeLock = null;
                            }
                            mHandler.removeMessages(ANIM_CALLBACK);
                            Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
                            msg.arg1 = 1;
                            mHandler.sendMessageDelayed(msg, 0);
                            mAdding = false;
                            Intent intent = new Intent(ctx.getPackageName() + AppConstants.ACTION_INSTALL);
                            intent.putExtra("type", AppConstants.TYPE_REFRESH_RECOMM);
                            ctx.sendBroadcast(intent);
                            return;
                        } else {
                            PackageManager packageManager = ctx.getPackageManager();
                            try {
                                // getApplicationInfo throws when the .b64 package is absent; arm64
                                // then turns off, and the package is added as a 32-bit app.
                                arm64 = packageManager.getApplicationInfo(ctx.getPackageName() + ".b64", 0) != null
                                        && arm64;
                            } catch (Exception e) {
                                arm64 = false;
                            }
                        }
                    }
                    if (!arm64) {
                        gameInfo = appConstants.getAppInfo(pkg);
                        success = gameInfo != null;
                    } else {
                        // For a 64-bit app, the plugin's PermissionRequestActivity does the add
                        // (type 1, from 1), and the grid marks the last tile as installing.
                        // GlobalState.skipPause makes the next onPause skip its suspend logic
                        // once, since starting that activity pauses the host. No ANIM_CALLBACK is
                        // posted for this path; stopRecAnim posts one.
                        success = true;
                        Intent intent = new Intent();
                        String pluginPackage = ctx.getPackageName();
                        if (!pluginPackage.endsWith(".b64")) {
                            pluginPackage = pluginPackage + ".b64";
                        }
                        intent.setComponent(new ComponentName(pluginPackage,"com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                        intent.setPackage(pluginPackage);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 1);
                        String path = GameUtil.getIntance().getGamePath(pkg);
                        intent.putExtra("path", path);
                        if (pkg != null){
                            intent.putExtra("pkg", pkg);
                        }
                        Log.d("WHEG", "32位推荐发出请求");
                        if (iconAnimation != null) {
                            iconAnimation.setPlaying(true);
                        }
                        setInstallingLastUseItem(true);
                        intent.putExtra("from", 1);
                        GlobalState.skipPause = true;
                        ctx.startActivity(intent);
                    }
                    // Only a 32-bit add with a found AppInfo registers the game, updates games
                    // when GameUtil asks for it, and installs through PlatSdk for a platform
                    // package.
                    if (success && !arm64 ) {
                        GameUtil.getIntance().addGame(ctx, pkg);
                        if(GameUtil.getIntance().needsUpdate(pkg, ctx)){
                            GameUtil.getIntance().updateGames(ctx);
                        }
                        if(AppConstants.isPlatformPackage(pkg)){
                            PlatSdk.getInstance().installGame(ctx, gameInfo.path, pkg);
                        }
                    }
                    if (mWakeLock != null) {
                        mWakeLock.release();
                        mWakeLock = null;
                    }

                    SharedPreferences helloPrefs = ctx.getSharedPreferences("hello", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    int version = helloPrefs.getInt("new_user_version", 0);
                    if (version  >= 316) {
                        StatisticsBuilder.getInstance().builder()
                                .setId(StatisticConstants.APP_PACKAGENAME_PROTOCOL, true)
                                .setPriKey1(StatisticConstants.ADD_APPLICATION_TYPE)
                                .setStringKey1(pkg)
                                .build(ctx);
                    }

                    if (success) {
                        appConstants.setFlag(pkg,AppConstants.FLAG_ADDED);
                    }
                    mHandler.removeMessages(ANIM_CALLBACK);
                    if (!arm64) {
                        Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
                        msg.arg1 = success ? 0 : 1;
                        msg.arg2 = (mDestroyed&&GameUtil.needsRefresh())?1:0;
                        // Keeps the animation visible for about 1 s at least. A worker that took
                        // 300 ms posts with a 1000 ms delay, so the result shows 1.3 s after the
                        // start, while one that took 1500 ms posts at once.
                        long delay = System.currentTimeMillis() - startTime;
                        delay = delay > 1000 ? 0 : 1000;
                        mHandler.sendMessageDelayed(msg, delay);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (mWakeLock != null){
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                    mHandler.removeMessages(ANIM_CALLBACK);
                    Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
                    msg.arg1 = success ? 0 : 1;
                    msg.arg2 = (mDestroyed&&GameUtil.needsRefresh())?1:0;
                    long delay = System.currentTimeMillis() - startTime;
                    delay = delay > 1000 ? 0 : 1000;
                    mHandler.sendMessageDelayed(msg, delay);
                }
                // Cleared on every path except the early 64-bit return, which clears it itself.
                mAdding = false;
            }
        }.start();
    }

    /**
     * The shortcut label is the app name plus, for cid 0 entries, a mate string. uid + 1 is
     * appended to the resource name for uids above 0, so uid 0 uses mate and uid 2 uses mate3. A
     * result of 0 from GameUtil.checkShortcut leads only to the shortcut_exists toast, and
     * exceptions from creating the shortcut are ignored.
     */
    private void addShortCut(GaltenorAppInfo appInfo) {
        Log.d(TAG, "addShortCut enter");
        Activity activity = (Activity) mContext;
        String apkPackageName = activity.getPackageName();
        int mateId = mContext.getResources().getIdentifier(
                "mate" + ((appInfo.getUid() > 0) ? (appInfo.getUid() + 1) : ""), "string",
                apkPackageName);

        String mate = "";
        if ((appInfo.cid == 0) && (mateId != 0)) {
            mate = mContext.getResources().getString(mateId);
        }

        int resid = GameUtil.checkShortcut(mContext, appInfo.getAppName() + mate);
        if (0 == resid) {
            int stringId = activity.getResources().getIdentifier("shortcut_exists", "string",
                    apkPackageName);
            Toast.makeText(mContext, activity.getResources().getString(stringId),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            GameUtil appShortcutUtil = GameUtil.getIntance();
            appShortcutUtil.init(mContext);
            appShortcutUtil.createShortcut(appInfo);
        } catch (Exception e) {

        }
    }

    /**
     * One dialog is cached in addShortcutDialog and rebuilt only after a button or a cancel clears
     * it. While it is held, a call for another app shows the cached dialog, whose buttons still
     * act on the app it was built with. Both buttons close it and, with callStartApp, go on to
     * startApp; the positive button first creates the shortcut.
     */
    public void showAddShortcutDialog(final GaltenorAppInfo appInfo, final boolean callStartApp) {
        Activity activity = (Activity) mContext;
        if (addShortcutDialog == null) {

            ShortcutDialogBuilder builder = new ShortcutDialogBuilder(activity);
            String apkPackageName = activity.getPackageName();
            int stringId = activity.getResources().getIdentifier("hint", "string",
                    apkPackageName);
            builder.setTitle(activity.getResources().getString(stringId));

            int messageID = activity.getResources().getIdentifier("add_shortcut_dialog_titile",
                    "string", apkPackageName);
            builder.setMessage(String.format(activity.getResources().getString(messageID), appInfo.getAppName()));

            int positiveButtonId = mContext.getResources().getIdentifier("exit_dialog_yes",
                    "string", apkPackageName);
            builder.setPositiveButton(activity.getResources().getString(positiveButtonId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            addShortCut(appInfo);
                            addShortcutDialog = null;

                            if (callStartApp) {
                                startApp(appInfo);
                            }
                        }
                    });

            int negativeButtonId = mContext.getResources().getIdentifier("exit_dialog_no",
                    "string", apkPackageName);
            builder.setNegativeButton(activity.getResources().getString(negativeButtonId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            addShortcutDialog = null;

                            if (callStartApp) {
                                startApp(appInfo);
                            }
                        }
                    });

            // The never-remind box is offered only on the launch path. Checking it stores
            // addShortcut false, which onClickCallback reads before offering the prompt again.
            if(callStartApp){
                int remindNever = mContext.getResources().getIdentifier("remind_never","string",
                        apkPackageName);
                builder.setCheckBox(activity.getResources().getString(remindNever), false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mContext.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit()
                                    .putBoolean("addShortcut", !isChecked).commit();
                    }
                });
            }

            addShortcutDialog = builder.create();
            // Back or an outside tap drops the dialog too, so the next call builds it for its app.
            addShortcutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    addShortcutDialog = null;
                }
            });
        }

        if (!addShortcutDialog.isShowing() && !activity.isFinishing()) {
            addShortcutDialog.show();
        }
    }

    /**
     * Error dialog cached in errorDialog. ERROR_NO_SPACE and ERROR_NETWORK_UNAVAILABLE each pick
     * their message; any other code leaves stringId on the hint title string, so the title text
     * also becomes the message. Only the positive button clears the cache, and it also closes a
     * ShortCutActivity host.
     */
    public void showErrorDialog(final GaltenorAppInfo appInfo,int error) {
        Activity activity = (Activity) mContext;
        if (errorDialog == null) {
            ShortcutDialogBuilder builder = new ShortcutDialogBuilder(activity);
            String apkPackageName = activity.getPackageName();
            int stringId = activity.getResources().getIdentifier("hint", "string",
                    apkPackageName);
            builder.setTitle(activity.getResources().getString(stringId));
            switch(error){
                case ERROR_NO_SPACE:
                    stringId = activity.getResources().getIdentifier("dl_space_not_enough", "string",
                            apkPackageName);
                    break;
                case ERROR_NETWORK_UNAVAILABLE:
                    stringId = activity.getResources().getIdentifier("dl_status_no_network", "string",
                            apkPackageName);
                    break;
                default:
                    break;
            }
            builder.setMessage(mContext.getResources().getString(stringId));

            int positiveButtonId = mContext.getResources().getIdentifier("exit_dialog_yes",
                    "string", apkPackageName);
            builder.setPositiveButton(activity.getResources().getString(positiveButtonId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialog = null;
                            if (mContext instanceof ShortCutActivity)
                                ((ShortCutActivity) mContext).finish();
                        }
                    });

            errorDialog = builder.create();
        }

        if (!errorDialog.isShowing() && !activity.isFinishing()) {
            errorDialog.show();
        }
    }

    /**
     * Ends the add animation as a success at once, which also clears the installing state through
     * ANIM_CALLBACK; the 64-bit path of addApp posts no ANIM_CALLBACK of its own.
     */
    public void stopRecAnim() {
        Log.d("WHEG", "Appshortcut 结束动画 stopRecAnim");
        mHandler.removeMessages(ANIM_CALLBACK);
        Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
        msg.arg1 = 0;
        msg.arg2 = (mDestroyed&&GameUtil.needsRefresh())?1:0;
        mHandler.sendMessage(msg);
    }

    /**
     * Handles a change from installing to not installing. If the launch animation is running
     * because the user tapped the tile meanwhile, the tile is started through MSG_START_LAST_APP;
     * otherwise the launch animation is stopped. Setting the flag true, or false when it is
     * already false, only stores it.
     */
    public void setInstallingLastUseItem(boolean flag) {
        boolean waitingAnimation = mInstallingLastUseItem && iconAnimation.isLaunching();
        if (waitingAnimation && !flag) {
            mHandler.removeMessages(MSG_START_LAST_APP);
            mHandler.sendEmptyMessage(MSG_START_LAST_APP);
        } else if(mInstallingLastUseItem && !flag) {
            iconAnimation.setPlaying(false);
            iconAnimation.stopLaunchAnim();
        }
        mInstallingLastUseItem = flag;
    }

    public void startGame(GaltenorAppInfo appInfo) {
        startGame(appInfo, true);
    }

    /**
     * Records the start, requires PlatSdk.checkGame to pass, then picks a path from the entry's
     * arm64 mark and a fresh Arm64Helper detection. Marked arm64 but now detected as 32-bit: waits
     * for sync, sends pending info and starts with AppConstants' path. Marked and detected: starts
     * through the plugin. Detected but not marked: asks the plugin to install and then start.
     * Neither: starts directly, checking sync only when toCheckLibs is set.
     */
    public void startGame(GaltenorAppInfo appInfo, boolean toCheckLibs) {
        UploadstaticData.uploadDataForBase(mContext, "460", appInfo.getAppPackageName(),
                "app_a000", "1",
                "1", null);
        PlatSdk platInstance = PlatSdk.getInstance();
        if (!platInstance.checkGame(mContext, appInfo.getPath())) {
            return;
        }
        AppConstants appConstants = AppConstants.getInstance();
        if (appInfo.isArm64()) {
            boolean detectedArm64 = Arm64Helper.isArm64App(mContext,appInfo.getAppPackageName());
            if (!detectedArm64) {
                boolean needsSync = GameUtil.needsLibSync(appInfo.getPath());

                // This path starts the app only once library sync has finished and the app needs
                // none; otherwise it retries later.
                if(GameUtil.isSyncFinished() && !needsSync){
                    if (appConstants.isInfoPending(appInfo.getAppPackageName(), -1, 0, detectedArm64)) {
                        appConstants.sendInfo(appInfo.getAppPackageName(), detectedArm64);
                    }
                    AppInfo gameInfo = appConstants.getAppInfo(appInfo.getAppPackageName());
                    if ((LockAppChecker.getInstance().isLocked(mContext, appInfo)) && (!isPrivate)) {
                        //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
                        Intent lockIntent = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                            lockIntent.setPackage(mContext.getPackageName());
                        Bundle bundle = new Bundle();
                        bundle.putString("path", appInfo.getPath());
                        bundle.putString("iconPath", appInfo.getIconPath());
                        bundle.putString("packageName", appInfo.getAppPackageName());
                        bundle.putInt("uid", appInfo.getUid());
                        bundle.putBoolean("arm64",false);
                        lockIntent.putExtras(bundle);
                        mContext.startActivity(lockIntent);
                    } else {
                        platInstance.startGame(mContext, gameInfo.path, appInfo.getAppPackageName(), appInfo.getUid());
                    }
                }else {
                    // Retries in 2.5 s through MSG_DELAY_START, keeping only the latest pending
                    // retry.
                    mHandler.removeMessages(MSG_DELAY_START);
                    Message msgStart = mHandler.obtainMessage(MSG_DELAY_START);
                    msgStart.obj = appInfo;
                    mHandler.sendMessageDelayed(msgStart, 2500);
                }


            } else {
                // The lock intents on 64-bit starts carry arm64 true; the first branch above sets
                // it false, and the two plain 32-bit branches leave it out.
                if ((LockAppChecker.getInstance().isLocked(mContext, appInfo)) && (!isPrivate)) {
                    //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
                    Intent lockIntent = new Intent("show_lock_app");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                        lockIntent.setPackage(mContext.getPackageName());
                    Bundle bundle = new Bundle();
                    bundle.putString("path", appInfo.getPath());
                    bundle.putString("iconPath", appInfo.getIconPath());
                    bundle.putString("packageName", appInfo.getAppPackageName());
                    bundle.putInt("uid", appInfo.getUid());
                    bundle.putBoolean("arm64",true);
                    lockIntent.putExtras(bundle);
                    mContext.startActivity(lockIntent);
                } else {
                    startGame64(appInfo);
                }
            }
        } else {
            boolean arm64 = Arm64Helper.isArm64App(mContext,appInfo.getAppPackageName());
            Log.d(TAG, "startGame arm64 = " + arm64);
            if (arm64) {
                // A plugin with a version code below 319 leaves the entry's arm64 mark unset, so
                // the next start detects again. versionB64Exist and isB64VersionOk then decide
                // between starting through the plugin with install and showing the plugin dialog.
                int version = GameUtil.getVersionCode(mContext, mContext.getPackageName() + ".b64");
                boolean forceInstall = version < 319;
                if (!forceInstall) {
                    appInfo.setArm64(arm64);
                }
                boolean versionB64Exist = Arm64Helper.isB64Installed(mContext);
                if (versionB64Exist && Arm64Helper.isB64VersionOk(mContext)) {
                    if (appConstants.isB64InfoPending(appInfo.getAppPackageName(), -1, 0)) {
                        appConstants.sendB64Info(appInfo.getAppPackageName());
                    }

                    if ((LockAppChecker.getInstance().isLocked(mContext, appInfo)) && (!isPrivate)) {
                        //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
                        Intent lockIntent = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                            lockIntent.setPackage(mContext.getPackageName());
                        Bundle bundle = new Bundle();
                        bundle.putString("path", appInfo.getPath());
                        bundle.putString("iconPath", appInfo.getIconPath());
                        bundle.putString("packageName", appInfo.getAppPackageName());
                        bundle.putInt("uid", appInfo.getUid());
                        bundle.putBoolean("arm64",true);
                        lockIntent.putExtras(bundle);
                        mContext.startActivity(lockIntent);
                    } else {
                        startGame64(appInfo, true);
                    }
                } else {
                    //64位应用需要下载此应用才能添加
                    Arm64Helper.getInstance().showPluginDialog(mContext);
                }

            } else {
                // With toCheckLibs false, as on a retry whose app needs no sync, the app starts
                // without waiting for sync.
                if (toCheckLibs) {
                    boolean needsSync = GameUtil.needsLibSync(appInfo.getPath());
                    if (GameUtil.isSyncFinished() && !needsSync) {
                        if ((LockAppChecker.getInstance().isLocked(mContext, appInfo)) && (!isPrivate)) {
                            //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
                            Intent lockIntent = new Intent("show_lock_app");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                                lockIntent.setPackage(mContext.getPackageName());
                            Bundle bundle = new Bundle();
                            bundle.putString("path", appInfo.getPath());
                            bundle.putString("iconPath", appInfo.getIconPath());
                            bundle.putString("packageName", appInfo.getAppPackageName());
                            bundle.putInt("uid", appInfo.getUid());
                            lockIntent.putExtras(bundle);
                            mContext.startActivity(lockIntent);
                        } else {
                            platInstance.startGame(mContext, appInfo.getPath(), appInfo.getAppPackageName(), appInfo.getUid());
                        }
                    } else {
                        mHandler.removeMessages(MSG_DELAY_START);
                        Message msgStart = mHandler.obtainMessage(MSG_DELAY_START);
                        msgStart.obj = appInfo;
                        mHandler.sendMessageDelayed(msgStart, 2500);
                    }
                } else {
                    if ((LockAppChecker.getInstance().isLocked(mContext, appInfo)) && (!isPrivate)) {
                        //当应用是加密应用时，如果桌面场景下弹出输入密码界面，如果隐私场景下直接运行。
                        Intent lockIntent = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                            lockIntent.setPackage(mContext.getPackageName());
                        Bundle bundle = new Bundle();
                        bundle.putString("path", appInfo.getPath());
                        bundle.putString("iconPath", appInfo.getIconPath());
                        bundle.putString("packageName", appInfo.getAppPackageName());
                        bundle.putInt("uid", appInfo.getUid());
                        lockIntent.putExtras(bundle);
                        mContext.startActivity(lockIntent);
                    } else {
                        platInstance.startGame(mContext, appInfo.getPath(), appInfo.getAppPackageName(), appInfo.getUid());
                    }
                }
                // Only this 32-bit branch records the path it started.
                mStartPath = appInfo.getPath();
            }
        }

    }

    /**
     * Path last passed to a 32-bit start in startGame; the 64-bit paths leave it unchanged.
     */
    public String mStartPath;

    public void startGame64(GaltenorAppInfo appInfo) {
        startGame64(appInfo, false);
    }

    /**
     * Sends an explicit intent to the plugin package (the app's own package plus .b64) with path,
     * package, uid and the private-space flag; FLAG_ACTIVITY_NEW_TASK lets it start even when
     * mContext is not an activity.
     */
    public void startGame64(GaltenorAppInfo appInfo, boolean installAfter) {
        Log.d(TAG, "startGame64 install = " + installAfter);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext.getPackageName() + ".b64", "com.galtenor.kxqp.sdk" +
                ".PermissionRequestActivity"));
        intent.setPackage(mContext.getPackageName() + ".b64");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", installAfter ? 4 : 2);//如果请求安装则使用4安装，仅启动应用使用2
        intent.putExtra("path", appInfo.getPath());
        intent.putExtra("pkg", appInfo.getAppPackageName());
        intent.putExtra("uid", appInfo.getUid());
        intent.putExtra("isPrivate",isPrivate);
        mContext.startActivity(intent);
    }

    /**
     * Set by onDestroy; addApp and stopRecAnim read it to decide whether ANIM_CALLBACK also
     * refreshes the recommended list.
     */
    private boolean mDestroyed = false;
    /**
     * Marks the adapter as destroyed and cancels the splash state of the last tap, if any.
     */
    public void onDestroy() {
        mDestroyed = true;
        if (splshCallback!=null && splshCallback.splashState!=null) {
            splshCallback.splashState.cancel();
        }
    }

    /**
     * Returns true when a splash launch was suspended. The first pause after a plugin hand-off
     * only clears skipPause. Otherwise, when another activity of this app other than MainActivity
     * or ShortCutActivity is on top, the splash is suspended and any pending ad click is dropped.
     * In the other case, after an ad click, the splash is suspended and the click is kept for
     * onResume. Either way the launch animation is set to stop in 20 s.
     */
    public boolean onPause() {
        boolean suspendedGame = false;
        if (GlobalState.skipPause){
            GlobalState.skipPause = false;
        }else {
            String[] topActivity = GameUtil.getTopActivity(mContext);
            String curPkg = topActivity[0];
            String curAct = topActivity[1];
            //当跳转下个页面后或者打开的不是Main和ShortCut时，进行挂起操作
            if ((mContext.getPackageName().equals(curPkg))
                    && !MainActivity.class.getName().equals(curAct)
                    && !ShortCutActivity.class.getName().equals(curAct)) {
                if (splshCallback != null) {
                    splshCallback.clickPending = false;
                    if (splshCallback.splashState != null) {
                        splshCallback.splashState.canStart = false;
                        splshCallback.splashState.suspended = true;
                        suspendedGame = true;
                    }
                }
            } else {
                if (splshCallback!=null && splshCallback.splashState!=null && splshCallback.clickPending) {
                    //广告被点击后挂起
                    splshCallback.splashState.canStart = false;
                    splshCallback.splashState.suspended = true;
                    suspendedGame = true;
                }
            }

            mHandler.removeMessages(MSG_STOP_LAUNCHING_ANIM);
            //二十秒后停止启动动画
            mHandler.sendEmptyMessageDelayed(MSG_STOP_LAUNCHING_ANIM,60*1000*1/3);
        }
        return suspendedGame;
    }

    /**
     * Hides a showing ad dialog while the host is stopped; onStart shows it again.
     */
    public void onStop() {
        if (splshCallback != null && splshCallback.splashState != null
                && splshCallback.splashState.adDialog != null
                && splshCallback.splashState.adDialog.isShowing()) {
            splshCallback.splashState.adDialog.dismiss();
        }
    }


    /**
     * Returns true only when a suspended ad click was pending. In that case the splash is allowed
     * to start, the game launches through resumeGameAfterSplash and the state is cancelled;
     * otherwise the launch animation stops.
     */
    public boolean onResume() {
        boolean resumedGame = true;
        if (splshCallback!=null && splshCallback.splashState!=null){
            splshCallback.splashState.suspended = false;
            if (splshCallback.clickPending) {
                //当广告被点击或者跳转到下个页面被挂起后，返回时检测是否需要进入游戏
                splshCallback.clickPending = false;
                splshCallback.splashState.canStart = true;
                splshCallback.resumeGameAfterSplash();
                splshCallback.splashState.cancel();
            } else {
                //没有广告被点击或者跳转页面被挂起时，返回时不需要进入游戏
                resumedGame = false;
            }
        } else {
            resumedGame = false;
        }
        if(!resumedGame) {
            iconAnimation.stopLaunchAnim();
        }
        return resumedGame;
    }

    public void onStart() {
        if (splshCallback!=null && splshCallback.splashState!=null
                && splshCallback.splashState.adDialog != null
                && !splshCallback.splashState.adDialog.isShowing()) {
            splshCallback.splashState.adDialog.show();
        }
    }

    /**
     * Receives splash-ad events for one tapped tile and holds what is needed to start it after the
     * ad: splashState and pendingInfo come from startApp, and splashView from the tap.
     * clickPending links an ad click to the next onPause and onResume.
     */
    public class SplashCallback extends AdSplashCallBack implements SplashAdManager.SplashAdListener {
        public SplashAdManager.SplashAdState splashState;
        public View splashView;
        public GaltenorAppInfo pendingInfo;

        public boolean clickPending;
        public long lastClickTime;

        public SplashAd splashAd;
        public boolean clickHandled = false;

        /**
         * A loaded ad hands pendingInfo to the state. Under keys prefixed with this slot's name,
         * it resets the failure count and stores the load time, and it resets clickHandled so that
         * the new ad can count one click.
         */
        @Override
        public void onAdLoaded(ViewGroup container, Ads_TongjiData tongjiData) {
            if(mContext!=null) {
                if (splashAd != null)
                    Log.v(TAG, "splash ad source:" + splashAd.getAd_source());
                SharedPreferences sp;

                clickHandled = false;

                if (splashState != null){
                    if (splashAd != null)
                        splashState.adSource = splashAd.getAd_source();
                    splashState.onAdResult(pendingInfo);
                }

                String positionStr = InitFactory.getPref("sl", splashPostion);
                sp = mContext.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                sp.edit().putInt(positionStr + "failedcount", 0).commit();
                sp.edit().putLong(positionStr + "lasttime", System.currentTimeMillis()).commit();
                if (splashAd != null) {
                    StatisticsBuilder.getInstance().builder()
                            .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                            .setPriKey1(StatisticConstants.SPLASH_TYPE)
                            .setPriKey2(splashAd.getAd_source())
                            .setIntKey2()
                            .build(mContext);
                }
            }
        }

        /**
         * A failed load still hands the pending app to the state and asks the state to dismiss
         * after 200 ms.
         */
        @Override
        public void onError(String errorMsg, int errorCode) {
            if(mContext!=null) {
                Log.e(TAG, "errorMessage:" + errorMsg + "    errorCode:" + errorCode);
                if (splashState != null) {
                    splashState.onAdResult(pendingInfo);
                    splashState.dismissDelayed(200L);
                }
            }
        }

        @Override
        public void onGetStatusCode(int responseCode, int resultCode, String errorMsg) {

        }

        /**
         * A click counts only when more than 1 s has passed since the previous click and none has
         * been counted since the last load, so clicks at 0 ms and 500 ms count once. lastClickTime
         * moves on every click. A counted click sets clickPending, which onPause and onResume use
         * to start the game when the user comes back.
         */
        @Override
        public void onAdclick(Ads_TongjiData tongjiData) {
            if(mContext!=null) {
                if ((System.currentTimeMillis() - lastClickTime) > 1000 && !clickHandled) {
                    clickPending = true;
                    clickHandled = true;
                    splashState.onAdResult(splashState.appInfo);
                }
                lastClickTime = System.currentTimeMillis();

                if (splashAd != null) {
                    StatisticsBuilder.getInstance().builder()
                            .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                            .setPriKey1(StatisticConstants.SPLASH_TYPE)
                            .setPriKey2(splashAd.getAd_source())
                            .setIntKey3()
                            .build(mContext);
                }
            }
        }

        @Override
        public void onAdDismissed() {
            //广告结束后即开始这个游戏
            if(mContext!=null) {
                resumeGameAfterSplash();
            }
        }

        /**
         * canStart is cleared before starting, so a second call does nothing unless canStart has
         * been set again, as onResume does, and synchronized keeps two callers from both passing
         * the check. The game starts only when the state holds an ad dialog.
         */
        @Override
        public synchronized void resumeGameAfterSplash() {
            if (splashState != null && splashState.canStart) {
                splashState.canStart = false;
                clickPending = false;
                if (splashState.adView != null) {
                    splashState.adView.setVisibility(View.GONE);
                }
                if (splashState.adDialog != null){
                    startGameNew(splashState.appInfo, splashView);
                }
            }

        }
    }

}
