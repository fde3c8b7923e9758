/*
 * Lazily builds one shared Reporter per process; the synchronized getter keeps two threads from
 * each creating their own.
 */
package com.galtenor.staticslio.report;

import android.content.Context;

import com.galtenor.staticslio.util.HttpUtil;

/**
 * Hands out the Reporter for the configured statistics server; null when no server is set.
 */
public class ReporterFactory {
    private static Reporter sReporter;

    /** The server is manifest meta-data, fixed for the process: it is read until one is found. */
    public static synchronized Reporter getReporter(Context context) {
        if (sReporter == null) {
            String url = HttpUtil.getServerUrl(context);
            if (url != null) {
                // Once set, sReporter is never replaced, so a later change of server URL is not
                // picked up.
                sReporter = new Reporter(url);
            }
        }
        return sReporter;
    }
}
