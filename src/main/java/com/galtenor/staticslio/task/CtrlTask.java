package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the control entries (GET &lt;server&gt;/ctrl) and hands them to the listener keyed by
 * funID. Each run calls onStart, which decides requestEnabled, and then always onResult.
 */
public class CtrlTask extends ScheduledTask {
    public interface Listener {
        void onStart();

        void onResult(Map<String, CtrlBean> map, boolean success);
    }

    public boolean requestEnabled;
    private Listener listener;

    public CtrlTask(Context context, long initialDelay, long period) {
        super(context, initialDelay, period);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void doRun() {
        if (listener == null) {
            return;
        }
        requestEnabled = false;
        listener.onStart();
        Map<String, CtrlBean> map = null;
        if (requestEnabled) {
            map = fetch();
        }
        listener.onResult(map, map != null);
    }

    private Map<String, CtrlBean> fetch() {
        String server = HttpUtil.getServerUrl(context);
        if (server == null) {
            return null;
        }
        StringBuilder query = TaskParams.common(context);
        HttpUtil.form(query, "new_user", StatisticsManager.sIsNew ? 1 : 0);
        if (StatisticsManager.sDebugMode) {
            HttpUtil.form(query, "debug_key", DebugConfig.basicKey);
        }
        String text = HttpUtil.get(server + "/ctrl?" + query);
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            Map<String, CtrlBean> map = new HashMap<String, CtrlBean>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CtrlBean bean = new CtrlBean(o.getInt("funId"), o.getLong("intervalTime"));
                map.put(String.valueOf(bean.getFunID()), bean);
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
