/*
 * Caches at most one ad per type in a SparseArray keyed by type. getAD builds the ad through the
 * subclass's factory method on the first request, copies the factory's base data into it and
 * returns the cached object after that. resumAd drops only the native entry and destory drops
 * both, and every dropped ad is destroyed.
 */
package com.galtenor.kxqp.ads;

import android.util.SparseArray;

/**
 * One ad network: makes its native (type 1) and splash (type 4) ads. An ad keeps the factory's
 * source, upload flag and bid. The ad of a type is made once and handed out again until
 * resumAd or destory releases it.
 */
public abstract class AdsFactory extends AdBaseData {
    public static final int TYPE_NATIVE = 1;
    public static final int TYPE_SPLASH = 4;

    private final SparseArray<AdBaseData> ads = new SparseArray<AdBaseData>();

    protected abstract NativeAd createNativeAd();

    protected abstract SplashAd createSplashAd();

    /**
     * @return a NativeAd for type 1, a SplashAd for type 4, null for other types
     */
    public Object getAD(int type) {
        // Example: the first getAD(1) calls createNativeAd and caches the result, and a second
        // getAD(1) returns that same object until resumAd or destory runs.
        AdBaseData ad = ads.get(type);
        if (ad == null) {
            if (type == TYPE_NATIVE) {
                ad = createNativeAd();
            } else if (type == TYPE_SPLASH) {
                ad = createSplashAd();
            }
            // Covers both an unknown type, such as 2, and a subclass that returns null. Nothing is
            // cached, so the next call tries again.
            if (ad == null) {
                return null;
            }
            ad.cloneBaseData(this);
            ads.put(type, ad);
        }
        return ad;
    }

    /**
     * Back in the foreground: the native ad handed out is released, so the next request pulls a
     * fresh one.
     */
    public void resumAd() {
        release(TYPE_NATIVE);
    }

    public void destory() {
        release(TYPE_NATIVE);
        release(TYPE_SPLASH);
    }

    private void release(int type) {
        AdBaseData ad = ads.get(type);
        // The entry is removed before the ad is destroyed, so the next getAD of this type always
        // creates a new ad.
        ads.remove(type);
        if (ad instanceof NativeAd) {
            ((NativeAd) ad).destroy();
        } else if (ad instanceof SplashAd) {
            ((SplashAd) ad).destory();
        }
    }
}
