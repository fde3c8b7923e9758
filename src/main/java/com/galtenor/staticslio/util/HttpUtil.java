/*
 * Reads the server base address from the app's manifest meta-data, builds URL-encoded form bodies
 * and performs blocking GET or POST calls. post and get share one request routine; both give the
 * body text as UTF-8 on a 2xx answer and null otherwise, so callers check only for null.
 */
package com.galtenor.staticslio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The statistics server's address (manifest meta-data "statistics_server") and plain HTTP calls.
 */
public class HttpUtil {
    public static final String META_SERVER = "statistics_server";
    /**
     * Milliseconds, applied to connecting and to each read separately.
     */
    private static final int TIMEOUT = 5000;

    /**
     * The configured server address without a trailing slash, or null if none is set.
     */
    public static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String url = meta == null ? null : meta.getString(META_SERVER);
            if (url == null || url.length() == 0) {
                return null;
            }
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (Exception e) {
            LogUtil.printException(e);
            return null;
        }
    }

    /**
     * Appends key=value (URL-encoded) to a form body; null values are left out.
     */
    public static StringBuilder form(StringBuilder sb, String key, Object value) {
        // A null key or value leaves sb untouched, so optional fields need no check at the call
        // site.
        if (key == null || value == null) {
            return sb;
        }
        try {
            // The '&' goes only between pairs: on an empty builder form(sb, "os", 23) gives
            // "os=23", and then form(sb, "pkg", "a b") makes "os=23&pkg=a+b", since URLEncoder
            // turns a space into '+'.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (Exception e) {
            LogUtil.printException(e);
        }
        return sb;
    }

    /**
     * POSTs a form body; returns the response text, or null on any failure or non-2xx answer.
     */
    public static String post(String url, String body) {
        return request(url, body);
    }

    /**
     * GETs url; returns the response text, or null on any failure or non-2xx answer.
     */
    public static String get(String url) {
        return request(url, null);
    }

    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            // A non-null body selects POST with a form content type; with null the connection
            // keeps its default method, GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is written before getResponseCode, which sends the request and waits
                // for the status.
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299 returns null without reading the response body.
            if (code < 200 || code >= 300) {
                LogUtil.log("http " + code + " from " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until end of stream (read returns -1), collecting the whole body in memory.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // The response is always decoded as UTF-8, whatever charset the server names.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.log("http failed " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                // disconnect runs on every path: success, non-2xx or exception.
                conn.disconnect();
            }
        }
    }
}
