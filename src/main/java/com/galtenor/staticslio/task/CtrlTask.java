/*
 * Specializes ControlTask for the basic control entries. The request always carries the new-user
 * flag, plus the debug key in debug mode, and each JSON object becomes a CtrlBean filed under its
 * funID.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.util.HttpUtil;

import org.json.JSONObject;

/**
 * Fetches the control entries (GET &lt;server&gt;/ctrl) and hands them to the listener keyed by
 * funID.
 */
public class CtrlTask extends ControlTask<CtrlBean> {
    public interface Listener extends ControlTask.Listener<CtrlBean> {
    }

    public CtrlTask(Context context, long initialDelay, long period) {
        super(context, initialDelay, period);
    }

    public void setListener(Listener listener) {
        setControlListener(listener);
    }

    @Override
    protected String path(StringBuilder query) {
        // Sent on every run as 1 or 0, from StatisticsManager.sIsNew as it stands when the request
        // is built.
        HttpUtil.form(query, "new_user", StatisticsManager.sIsNew ? 1 : 0);
        if (StatisticsManager.sDebugMode) {
            HttpUtil.form(query, "debug_key", DebugConfig.basicKey);
        }
        return "/ctrl";
    }

    @Override
    protected CtrlBean parse(JSONObject o) throws Exception {
        // Both fields are required; a missing or non-numeric one throws, and ControlTask.fetch
        // then discards the whole response.
        return new CtrlBean(o.getInt("funId"), o.getLong("intervalTime"));
    }

    @Override
    protected String key(CtrlBean bean) {
        // Keys are the funID as text, matching the keys PostStore.queryCtrlMap produces, so two
        // entries with the same funId keep only the last.
        return String.valueOf(bean.getFunID());
    }
}
