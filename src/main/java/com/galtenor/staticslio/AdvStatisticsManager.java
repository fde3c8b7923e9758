/*
 * Decides which ad event beans get stored, and forwards every event to the basic-info upload. A
 * process-wide singleton shares the OperateStatisticsManager instance, whose advCtrlMap holds the
 * configured "funId,appId" keys. uploadBean queues the work on that manager's background task.
 * There, a bean is inserted through AdvDataImpl only when its key is configured and a non-ID
 * column holds a meaningful value. The basic-info report is sent whether or not the insert
 * happened.
 */
package com.galtenor.staticslio;

import android.content.Context;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.AdvData;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.daoimpl.AdvDataImpl;
import com.galtenor.staticslio.util.DeviceUtil;
import com.galtenor.staticslio.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * [简要描述]:广告的数据入库管理类
 * [描述]:
 */
public class AdvStatisticsManager {
    /**
     * Built once from the first non-null Context passed to getInstance and kept for the life of
     * the process.
     */
    private static AdvStatisticsManager instance;
    private Context context;
    AdvDataImpl advDataImpl;
    private OperateStatisticsManager operateManager;
    private String process;
    public static int productId;

    private AdvStatisticsManager(Context context) {
        this.context = context;
        operateManager = OperateStatisticsManager.getInstance(context);
        process = DeviceUtil.getProcessName(this.context);
        advDataImpl = new AdvDataImpl(this.context);
    }

    /**
     * While no instance exists, a null context returns null. After the first instance exists, the
     * context argument is ignored and that instance is returned.
     */
    public static synchronized AdvStatisticsManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AdvStatisticsManager(context);
        }
        return instance;
    }

    /**
     * 检测数据的功能点是否在广告控制配置中
     */
    final boolean isConformControl(BaseBean bean) {
        // Looks up the key "funId,appId" built from the bean, so funId 5 with appId "a1" matches
        // only an entry under "5,a1". A null map yields false.
        boolean isConform = false;
        Map<String, AdvCtrlBean> checkSwitchMap = operateManager.advCtrlMap;
        LogUtil.logTag("AdvStatisticsManager", "checkConformControl:" + bean.getmFunId() + "," +
                bean.getAppId());
        if (checkSwitchMap != null &&
                checkSwitchMap.containsKey(bean.getmFunId() + "," + bean.getAppId())) {
            isConform = true;
        }
        return isConform;
    }

    final boolean hasNonEmptyColumn(BaseBean baseBean) {
        boolean pass = false;
        Field[] fields = baseBean.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            final Column column = field.getAnnotation(Column.class);
            final ID id = field.getAnnotation(ID.class);
            if (column == null || id != null) {
                continue;
            }
            String value = null;
            // A failed read leaves value null, so that field counts as empty instead of aborting
            // the scan.
            try {
                value = String.valueOf(field.get(baseBean));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (value != null && !value.equals("null") && !value.equals("0")
                    && !value.equals("false")) {
                return true;
            }
        }
        return pass;
    }

    public void uploadBean(final BaseBean baseBean) {
        // A null bean queues nothing, so neither the insert nor the basic-info upload happens.
        if (baseBean != null && operateManager != null) {
            operateManager.postTask(operateManager.new BackgroundTask() {
                @Override
                protected void doWork() {
                    if (isConformControl(baseBean) && hasNonEmptyColumn(baseBean)) {
                        advDataImpl.insert(baseBean);
                    }
                    // The active flag is true only when the state equals ADV_DISPLAY or ADV_CLICK.
                    // The function key is the same "funId,appId" form used by isConformControl.
                    StatisticsManager.getInstance(context).upLoadBasicInfoStaticData
                            (baseBean.getPackageName(), baseBean.getmFunId() + "," + baseBean.getAppId(), baseBean.getXcode(),
                                    baseBean.getmState() == AdvData.ADV_DISPLAY || baseBean.getmState() == AdvData.ADV_CLICK, baseBean.getVersionName(), false);
                }
            });
        }
    }

    /**
     * Reports ready only once the shared ad control map has been loaded with at least one entry.
     */
    public boolean isInitOver() {
        return operateManager != null && operateManager.advCtrlMap != null && operateManager.advCtrlMap.size() != 0;
    }
}
