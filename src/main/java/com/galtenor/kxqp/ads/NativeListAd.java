package com.galtenor.kxqp.ads;

import android.content.Context;

import java.util.ArrayList;

/**
 * Several native ads delivered by one request; loading, impressions and release apply to each.
 */
public class NativeListAd extends NativeAd {
    public ArrayList<NativeAd> ads = new ArrayList<NativeAd>();

    @Override
    protected void load(Context context) {
        for (NativeAd ad : ads) {
            ad.applyNativeAd(context, callBack);
        }
    }

    @Override
    protected void onImpression() {
        for (NativeAd ad : ads) {
            ad.whenShow();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (NativeAd ad : ads) {
            ad.destroy();
        }
    }
}
