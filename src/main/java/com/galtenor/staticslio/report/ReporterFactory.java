package com.galtenor.staticslio.report;

import android.content.Context;

import com.galtenor.staticslio.util.HttpUtil;

/**
 * Hands out the Reporter for the configured statistics server; null when no server is set.
 */
public class ReporterFactory {
    private static Reporter sReporter;
    private static String sServerUrl;

    public static synchronized Reporter getReporter(Context context) {
        String url = HttpUtil.getServerUrl(context);
        if (url == null) {
            return null;
        }
        if (sReporter == null || !url.equals(sServerUrl)) {
            sReporter = new Reporter(url);
            sServerUrl = url;
        }
        return sReporter;
    }
}
