/*
 * Runs one control fetch per scheduled run and reports the outcome through a listener. The fetch
 * needs a server URL. It builds the common query parameters, lets the subclass append its own and
 * name the path, then parses the JSON array reply. Subclasses supply the path, the parsing of each
 * entry and the map key; the base class owns the run order and the listener.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches control entries from the statistics server (GET &lt;server&gt;/&lt;path&gt;) and hands
 * them to the listener keyed as each subclass says. Each run calls onStart, which decides
 * requestEnabled, and then always onResult.
 */
public abstract class ControlTask<B> extends ScheduledTask {
    public interface Listener<B> {
        void onStart();

        void onResult(Map<String, B> map, boolean success);
    }

    /**
     * Public so that onStart can switch the request on for the current run. doRun clears it before
     * each onStart, so it never carries over to the next run.
     */
    public boolean requestEnabled;
    private Listener<B> listener;

    protected ControlTask(Context context, long initialDelay, long period) {
        super(context, initialDelay, period);
    }

    protected void setControlListener(Listener<B> listener) {
        this.listener = listener;
    }

    /** The request path, with the query parameters this control request adds to the common ones. */
    protected abstract String path(StringBuilder query);

    /** One entry from its JSON object. */
    protected abstract B parse(JSONObject o) throws Exception;

    protected abstract String key(B bean);

    @Override
    protected void doRun() {
        // Without a listener a run does nothing, not even the fetch.
        if (listener == null) {
            return;
        }
        requestEnabled = false;
        listener.onStart();
        Map<String, B> map = null;
        if (requestEnabled) {
            map = fetch();
        }
        // success is false both when the request was skipped and when it failed, and map is null
        // in both cases.
        listener.onResult(map, map != null);
    }

    private Map<String, B> fetch() {
        String server = HttpUtil.getServerUrl(context);
        if (server == null) {
            return null;
        }
        StringBuilder query = TaskParams.common(context);
        String path = path(query);
        // The URL takes the form <server><path>?<common parameters followed by the subclass's
        // parameters>. A null response from HttpUtil.get ends the fetch with null.
        String text = HttpUtil.get(server + path + "?" + query);
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            Map<String, B> map = new HashMap<String, B>();
            for (int i = 0; i < array.length(); i++) {
                B bean = parse(array.getJSONObject(i));
                // Entries with the same key overwrite earlier ones, so the last one in the array
                // wins.
                map.put(key(bean), bean);
            }
            return map;
        } catch (Exception e) {
            // Malformed JSON, or any single entry that fails to parse, discards the whole response
            // instead of returning a partial map.
            return null;
        }
    }
}
