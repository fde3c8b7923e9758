/*
 * STAND-IN for the statistics server, which can't be had. A small HTTP server on loopback
 * (com.sun.net.httpserver) that the app reaches through the manifest meta-data
 * "statistics_server" (http://127.0.0.1:8765):
 *   POST /upload   one record, form-encoded; every attempt is kept, and the record is stored
 *                  (answer 200), or refused with 500 while set failing
 *   GET  /ctrl     the control entries it holds (CtrlBean): [{"funId":..,"intervalTime":..}]
 *   GET  /advctrl  the advert control entries it holds (AdvCtrlBean):
 *                  [{"funId":..,"appId":"..","statId":..,"uploadCycle":..,"validTime":..,"behaveFlag":..}]
 * Run it with `main` (port argument, default 8765) or start it from a test.
 */
package com.galtenor.staticslio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatisticsServer {
    private final HttpServer server;
    private final List<Map<String, String>> uploads = new ArrayList<Map<String, String>>();
    private final List<String> ctrl = new ArrayList<String>();
    private final List<String> advCtrl = new ArrayList<String>();
    private final List<Map<String, String>> attempts = new ArrayList<Map<String, String>>();
    private volatile boolean failing;

    public StatisticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> record = parseForm(read(ex.getRequestBody()));
                boolean fail = failing;
                synchronized (StatisticsServer.this) {
                    attempts.add(record);
                    if (!fail) {
                        uploads.add(record);
                    }
                }
                answer(ex, fail ? 500 : 200, fail ? "error" : "ok");
            }
        });
        server.createContext("/ctrl", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answer(ex, 200, json(ctrl));
            }
        });
        server.createContext("/advctrl", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answer(ex, 200, json(advCtrl));
            }
        });
    }

    public static StatisticsServer start(int port) throws IOException {
        StatisticsServer s = new StatisticsServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a control entry: records of funId are uploaded every intervalTime ms. */
    public synchronized void addCtrl(int funId, long intervalTime) {
        ctrl.add("{\"funId\":" + funId + ",\"intervalTime\":" + intervalTime + "}");
    }

    /** Holds an advert control entry keyed "funId,appId". */
    public synchronized void addAdvCtrl(int funId, String appId, int statId, long uploadCycle, long validTime,
                                        int behaveFlag) {
        advCtrl.add("{\"funId\":" + funId + ",\"appId\":\"" + appId + "\",\"statId\":" + statId
                + ",\"uploadCycle\":" + uploadCycle + ",\"validTime\":" + validTime
                + ",\"behaveFlag\":" + behaveFlag + "}");
    }

    /** While failing, uploads are answered 500 and not stored. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** How many uploads, stored or refused, had field key equal to value. */
    public synchronized int countAttempts(String key, String value) {
        int n = 0;
        for (Map<String, String> a : attempts) {
            if (value.equals(a.get(key))) {
                n++;
            }
        }
        return n;
    }

    /** The stored uploads whose field key equals value. */
    public synchronized List<Map<String, String>> find(String key, String value) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> u : uploads) {
            if (value.equals(u.get(key))) {
                list.add(u);
            }
        }
        return list;
    }

    private synchronized String json(List<String> entries) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < entries.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(entries.get(i));
        }
        return sb.append(']').toString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("statistics stand-in on 127.0.0.1:" + port);
    }
}
