/*
 * Builds a fallback order of ad source ids for one ad type from the "adSwitcher" preferences. It
 * walks slot indexes from 1 up to the slot count: a fixed 3 for splash, or the stored "b_total"
 * for native. For each slot it reads the source ids stored under the placement prefix plus "con",
 * "con2" and "con3".
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Default order of the ad sources, used when a placement names no fallback sources of its own:
 * every source configured for that ad type, in placement order (con, con2, con3 of slot 1, then
 * slot 2, ...), each once.
 */
public class FactoryData {
    /** Splash slots: 1 app start, 2 grid, 3 shortcut. */
    private static final int SPLASH_SLOTS = 3;
    private static final String[] KEYS = {"con", "con2", "con3"};

    /** Order for native (banner) ads. */
    public static ArrayList<Integer> getOrderAdsFactory(boolean shuffle, Context context) {
        return getOrderAdsFactory(shuffle, context, AdsFactory.TYPE_NATIVE);
    }

    /**
     * @param shuffle spread the requests: the order is shuffled
     * @param adType  1 native, 4 splash
     */
    public static ArrayList<Integer> getOrderAdsFactory(boolean shuffle, Context context, int adType) {
        // Below Honeycomb plain private mode is used; from Honeycomb on, multi-process mode makes
        // reads pick up values written by another process.
        SharedPreferences adPrefs = context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String kind = adType == AdsFactory.TYPE_SPLASH ? "sl" : "bl";
        // With no "b_total" stored, native gets 0 slots and the result is an empty list.
        int slots = adType == AdsFactory.TYPE_SPLASH ? SPLASH_SLOTS : adPrefs.getInt("b_total", 0);
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 1; i <= slots; i++) {
            for (String key : KEYS) {
                // Keys look like "bl2con2". A missing key reads as -1 and is skipped like 0. A
                // duplicate keeps its first position, so slot 1 con=3, con2=5 and slot 2 con=3
                // give [3, 5].
                int source = adPrefs.getInt(InitFactory.getPref(kind, i) + key, -1);
                if (source >= 1 && !order.contains(source)) {
                    order.add(source);
                }
            }
        }
        // The shuffle runs after de-duplication, so each source still appears exactly once.
        if (shuffle) {
            Collections.shuffle(order);
        }
        return order;
    }
}
