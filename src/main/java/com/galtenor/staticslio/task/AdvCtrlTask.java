package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.config.DebugConfig;
import com.galtenor.staticslio.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the advert control entries (GET &lt;server&gt;/advctrl) and hands them to the listener
 * keyed "funId,appId". Each run calls onStart, which decides requestEnabled, and then always
 * onResult.
 */
public class AdvCtrlTask extends ScheduledTask {
    public interface Listener {
        void onStart();

        void onResult(Map<String, AdvCtrlBean> map, boolean success);
    }

    public boolean requestEnabled;
    private Listener listener;

    public AdvCtrlTask(Context context, long initialDelay, long period) {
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
        Map<String, AdvCtrlBean> map = null;
        if (requestEnabled) {
            map = fetch();
        }
        listener.onResult(map, map != null);
    }

    private Map<String, AdvCtrlBean> fetch() {
        String server = HttpUtil.getServerUrl(context);
        if (server == null) {
            return null;
        }
        StringBuilder query = TaskParams.common(context);
        if (StatisticsManager.sDebugMode) {
            HttpUtil.form(query, "product_key", AdvTask.advDebugKey);
            HttpUtil.form(query, "debug_key", DebugConfig.advKey);
        }
        String text = HttpUtil.get(server + "/advctrl?" + query);
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            Map<String, AdvCtrlBean> map = new HashMap<String, AdvCtrlBean>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AdvCtrlBean bean = new AdvCtrlBean(o.getInt("funId"), o.getString("appId"), o.getInt("statId"),
                        o.getLong("uploadCycle"), o.getLong("validTime"), o.optInt("behaveFlag"));
                map.put(bean.getKey(), bean);
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
