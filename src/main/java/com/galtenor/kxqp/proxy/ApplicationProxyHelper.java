/*
 * Reaches the platform's proxy Application by reflection, and offers helpers for calling hidden
 * methods and for boolean flags in named preference files. getProxyApplication loads the proxy
 * class by name and calls its static getInstance, while invokeMethod searches the class chain for
 * a declared method. The singleton only carries the hostContext field, which callers set and read.
 */
package com.galtenor.kxqp.proxy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Bridges the host Application to the platform's proxy Application (loaded from the platform
 * jar when it ships) and keeps named boolean flags in preference files of the host.
 */
public class ApplicationProxyHelper {
    private static final String PROXY_CLASS = "com.galtenor.kxqp.platform.gameplugin.ApplicationProxy";
    private static ApplicationProxyHelper sInstance;

    public Context hostContext;

    /**
     * Synchronized so that two threads cannot each create an instance on first use.
     */
    public static synchronized ApplicationProxyHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationProxyHelper();
        }
        return sInstance;
    }

    /** The platform's proxy Application, or null when the platform jar is not loaded. */
    public static Application getProxyApplication() {
        try {
            Class<?> clazz = Class.forName(PROXY_CLASS);
            // Class.forName resolves through this class's loader, so the proxy is found only once
            // its jar is reachable from that loader. Any failure, including a missing class,
            // returns null.
            return (Application) clazz.getDeclaredMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Invokes a method declared on the target's class or any superclass, protected ones included. */
    public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod matches exact parameter types, so types must name the declared
                // ones, e.g. int.class and not Integer.class. The first match going upward wins,
                // so an override hides the superclass version.
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static boolean getBoolean(Context context, String prefsName, String key, boolean def) {
        return prefs(context, prefsName).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        // commit writes synchronously, so the flag is stored when this returns.
        prefs(context, prefsName).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences prefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }
}
