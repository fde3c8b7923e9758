/*
 * Base for one splash ad: subclasses render into the given container, report through
 * AdSplashCallBack and stop in destory. destroy only forwards to destory, and getTongjiData tags
 * statistics with the splash type.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A full-screen splash ad as one network delivers it. It renders into the container it is
 * given and reports to its AdSplashCallBack; after its display time it reports onAdDismissed.
 */
public abstract class SplashAd extends AdBaseData {

    public abstract void applySplashAd(Context context, AdSplashCallBack callBack, RelativeLayout container);

    /** Stops the ad: no callback is reported afterwards. */
    public abstract void destory();

    /** Same as {@link #destory()}, under the spelling ShortCutActivity uses. */
    public void destroy() {
        destory();
    }

    public Ads_TongjiData getTongjiData() {
        return new Ads_TongjiData(this, AdsFactory.TYPE_SPLASH);
    }
}
