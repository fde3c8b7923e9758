/*
 * Specializes ControlTask for advert control entries. path adds the debug parameters, parse builds
 * an AdvCtrlBean from each JSON object, and key files the bean under its own key.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.util.HttpUtil;

import org.json.JSONObject;

/**
 * Fetches the advert control entries (GET &lt;server&gt;/advctrl) and hands them to the listener
 * keyed "funId,appId".
 */
public class AdvCtrlTask extends ControlTask<AdvCtrlBean> {
    public interface Listener extends ControlTask.Listener<AdvCtrlBean> {
    }

    public AdvCtrlTask(Context context, long initialDelay, long period) {
        super(context, initialDelay, period);
    }

    public void setListener(Listener listener) {
        setControlListener(listener);
    }

    @Override
    protected String path(StringBuilder query) {
        if (StatisticsManager.sDebugMode) {
            // Only in debug mode does the request carry the product and debug keys. Both are read
            // from static fields at the time of each run.
            HttpUtil.form(query, "product_key", AdvTask.advDebugKey);
            HttpUtil.form(query, "debug_key", DebugConfig.advKey);
        }
        return "/advctrl";
    }

    @Override
    protected AdvCtrlBean parse(JSONObject o) throws Exception {
        // funId, appId, statId, uploadCycle and validTime are required, so a missing one throws
        // and fetch discards the whole response. behaveFlag defaults to 0 when absent.
        return new AdvCtrlBean(o.getInt("funId"), o.getString("appId"), o.getInt("statId"),
                o.getLong("uploadCycle"), o.getLong("validTime"), o.optInt("behaveFlag"));
    }

    @Override
    protected String key(AdvCtrlBean bean) {
        return bean.getKey();
    }
}
