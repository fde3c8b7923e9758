/*
 * Builds form-encoded behave records and routes them for upload. Each upload call first checks the
 * stop flag; then common adds the shared device and app fields, the call appends its own fields,
 * and post wraps the text in a PostBean. In the main process, or when the process name is unknown,
 * the bean goes straight to OperateStatisticsManager.postData. In any other process it is saved in
 * PostStore, and a broadcast carrying the package name and the bean's key asks the main process to
 * send it.
 */
package com.galtenor.staticslio;

import android.content.Context;
import android.content.Intent;

import com.galtenor.staticslio.beans.OptionBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.store.PostStore;
import com.galtenor.staticslio.util.HttpUtil;

/**
 * Turns each behave call into a regular record (PostBean, funId below 1000) with the device and
 * app facts, and hands it to OperateStatisticsManager.postData. In another process the record is
 * stored and the main process is told by broadcast to post it.
 */
public class BehaveStatisticsManager {
    /**
     * There is one instance per process, created by the first getInstance call that has a non-null
     * context.
     */
    private static BehaveStatisticsManager instance;
    private final Context context;
    /**
     * The field is volatile, so a setStop on one thread is seen by upload calls on other threads.
     */
    private volatile boolean stop = false;

    private BehaveStatisticsManager(Context context) {
        this.context = context;
    }

    public static synchronized BehaveStatisticsManager getInstance(Context context) {
        // If no instance exists yet and the context is null, this returns null, so the first
        // caller must pass a context.
        if (instance == null && context != null) {
            instance = new BehaveStatisticsManager(context);
        }
        return instance;
    }

    /**
     * While stopped nothing new is recorded.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void uploadStaticData(int funId, int type, String appId, PostCallback cb, OptionBean... options) {
        if (stop) {
            return;
        }
        StringBuilder sb = common(funId);
        HttpUtil.form(sb, "type", type);
        HttpUtil.form(sb, "app_id", appId);
        if (options != null) {
            for (OptionBean option : options) {
                if (option != null) {
                    HttpUtil.form(sb, option.getKey(), option.getValue());
                }
            }
        }
        // Behave records are never asked for at once from here (immediately is false); the
        // callback is passed through unchanged.
        post(new PostBean(funId, sb.toString()), false, cb);
    }

    public void uploadBasicInfo(String packageName, String fntype, boolean active, String pkgName, boolean force) {
        basicInfo(packageName, fntype, null, active, pkgName, force);
    }

    public void uploadBasicInfoWithXcode(String packageName, String fntype, int xcode, boolean active,
                                         String pkgName, boolean force) {
        basicInfo(packageName, fntype, xcode, active, pkgName, force);
    }

    /**
     * Both basic-info calls land here with BASIC_FUN_ID. uploadBasicInfo passes a null xcode and
     * the Xcode variant passes a boxed int, while force decides whether post asks for immediate
     * sending.
     */
    private void basicInfo(String packageName, String fntype, Integer xcode, boolean active, String pkgName,
                           boolean force) {
        if (stop) {
            return;
        }
        StringBuilder sb = common(StatisticsManager.BASIC_FUN_ID);
        HttpUtil.form(sb, "pkg", packageName);
        HttpUtil.form(sb, "fntype", fntype);
        HttpUtil.form(sb, "xcode", xcode);
        HttpUtil.form(sb, "active", active ? 1 : 0);
        HttpUtil.form(sb, "pkg_name", pkgName);
        post(new PostBean(StatisticsManager.BASIC_FUN_ID, sb.toString()), force, null);
    }

    /**
     * Every record starts with these fields in this order, fun_id first. The time is taken when
     * the record is built, not when it is sent, and debug_key is added only in debug mode.
     */
    private StringBuilder common(int funId) {
        StringBuilder sb = new StringBuilder();
        HttpUtil.form(sb, "fun_id", funId);
        HttpUtil.form(sb, "app_pkg", context.getPackageName());
        HttpUtil.form(sb, "channel", StatisticsManager.sChannel);
        HttpUtil.form(sb, "android_id", StatisticsManager.sAndroidId);
        HttpUtil.form(sb, "imei", StatisticsManager.sIMEI);
        HttpUtil.form(sb, "version_code", StatisticsManager.sVersionCode);
        HttpUtil.form(sb, "version_name", StatisticsManager.sVersionName);
        HttpUtil.form(sb, "os", StatisticsManager.sOSVersionCode);
        HttpUtil.form(sb, "is_new", StatisticsManager.sIsNew ? 1 : 0);
        HttpUtil.form(sb, "new_ctrl", StatisticsManager.isNewCtrol);
        HttpUtil.form(sb, "time", System.currentTimeMillis());
        if (StatisticsManager.sDebugMode) {
            HttpUtil.form(sb, "debug_key", DebugConfig.basicKey);
        }
        return sb;
    }

    private void post(PostBean bean, boolean immediately, PostCallback cb) {
        String process = StatisticsManager.sCurrentProcessName;
        if (process == null || process.equals(StatisticsManager.sMainProcessName)) {
            OperateStatisticsManager.getInstance(context).postData(bean, immediately, cb);
        } else {
            // In this branch onPost fires when the record is handed off, before it is saved or
            // sent.
            if (cb != null) {
                cb.onPost();
            }
            new PostStore(context).save(bean);
            Intent intent = new Intent(StatisticsManager.BROADCAST_UPLOADDATA);
            intent.putExtra(StatisticsManager.BROADCAST_INTENT_PKGNAME, context.getPackageName());
            // The key lets the main process find this exact bean in the store.
            intent.putExtra(StatisticsManager.BROADCAST_INTENT_ID, bean.mKey);
            context.sendBroadcast(intent);
        }
    }
}
