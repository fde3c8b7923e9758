/*
 * Holds the ad settings shared across the ad code and maps a numbered ad source to a factory
 * object. getPref builds the placement prefix that FactoryData joins with its "con" keys.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

import com.galtenor.kxqp.ads.network.StandInAdsFactory;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;

/**
 * Ad configuration shared by the ad code. The "adSwitcher" preferences hold, per placement kind
 * ("bl" banner slot, "sl" splash slot, "cl" click ad) and index, keys such as "bl1con".
 */
public class InitFactory {
    /** Number of banner slots ("b_total"). */
    public static int b_total;
    /** Splash attempts that may fail before the splash pauses; "splashRequestCount" overrides it. */
    public static int failedMaxCount = 3;

    /**
     * Key prefix of one placement in "adSwitcher", e.g. ("sl", 1) gives "sl1".
     */
    public static String getPref(String kind, int index) {
        return kind + index;
    }

    /**
     * The network factory for an ad source, or null when the source is unset (below 1) or the
     * user is ad-free. The networks' SDKs are not part of this build: every source is served by
     * the stand-in network.
     */
    public static AdsFactory getFactoryByType(Context context, int source) {
        // An unset source and an ad-free user both give null, so callers must handle a null
        // factory before requesting an ad.
        if (source < 1 || AdFreeChecker.getInstance().isAdFree(context)) {
            return null;
        }
        // Every valid source gets a fresh StandInAdsFactory tagged with its source number, so
        // sources differ only in the id the factory carries.
        AdsFactory factory = new StandInAdsFactory();
        factory.setAd_source(source);
        return factory;
    }
}
