/*
 * Abstract callback for a splash request. Every event must be handled by the subclass, since none
 * has a default body.
 */
package com.galtenor.kxqp.ads;

import android.view.ViewGroup;

/**
 * Result of a splash ad request: loaded, clicked, dismissed (its time is over) or failed.
 */
public abstract class AdSplashCallBack {
    public abstract void onAdDismissed();

    public abstract void onAdLoaded(ViewGroup adView, Ads_TongjiData data);

    /**
     * data carries the source and placement of the clicked splash.
     */
    public abstract void onAdclick(Ads_TongjiData data);

    public abstract void onError(String reason, int code);

    /** Status of the request as the network reports it. */
    public abstract void onGetStatusCode(int progress, int status, String extra);
}
