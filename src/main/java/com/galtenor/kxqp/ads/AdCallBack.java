/*
 * Abstract callback that a native ad request reports to. Load, click and error must be handled,
 * while the download hooks do nothing by default.
 */
package com.galtenor.kxqp.ads;

import android.view.ViewGroup;

/**
 * Result of a native (banner) ad request.
 */
public abstract class AdCallBack {
    /** The ad loaded; adView is the view to show. */
    public abstract void onAdLoaded(ViewGroup adView, Ads_TongjiData data);

    /**
     * Called when the ad is clicked; data identifies the source and placement.
     */
    public abstract void onAdclick(Ads_TongjiData data);

    /** The request failed; reason and code come from the network. */
    public abstract void onError(String reason, int code);

    // The hooks below are reported only by app-download ads; a banner that is no such ad never
    // receives them.
    public void onDownloadSuccess(String info) {
    }

    public void onInstallComplete() {
    }

    public void onProgress(int total, int progress, NativeListAd ad) {
    }

    public void onRequestInstall() {
    }
}
