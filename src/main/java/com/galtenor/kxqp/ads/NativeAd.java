/*
 * Base for one native ad: a subclass supplies load and onImpression, while this class keeps the
 * callback, the click bindings and the shown and destroyed flags. applyNativeAd must run first,
 * because it stores the callback and resets the flags before load. registerForViewInteraction then
 * binds clicks, whenShow reports the impression once, and destroy cuts off further callbacks.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A native ad as one network delivers it: the network loads it (load), the app puts the
 * delivered view on screen, binds clicks with registerForViewInteraction and reports the
 * impression with whenShow.
 */
public abstract class NativeAd extends AdBaseData {
    protected AdCallBack callBack;
    protected String title;
    protected boolean destroyed;
    private boolean shown;
    private List<View> clickViews = new ArrayList<View>();

    /**
     * Requests the ad; the result goes to callBack (onAdLoaded or onError).
     */
    public void applyNativeAd(Context context, AdCallBack callBack) {
        // The callback and the flags are set before load, since a network may answer at once, and
        // each new load allows one more impression.
        this.callBack = callBack;
        destroyed = false;
        shown = false;
        load(context);
    }

    /** Network request; reports to {@link #callBack}. */
    protected abstract void load(Context context);

    /** Network impression report. */
    protected abstract void onImpression();

    public String getAd_title() {
        return title;
    }

    /**
     * Clicks on adView, or on each of clickViews when given, count as clicks on this ad.
     */
    public void registerForViewInteraction(View adView, List<View> clickViews) {
        unregisterViews();
        // The list is copied, so later changes to the caller's list do not change what
        // unregisterViews clears. A null list makes only adView clickable.
        this.clickViews = new ArrayList<View>(clickViews != null ? clickViews : Collections.singletonList(adView));
        for (View v : this.clickViews) {
            if (v == null) {
                continue;
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked at click time, so a click that arrives after destroy reports
                    // nothing.
                    if (!destroyed && callBack != null) {
                        callBack.onAdclick(getTongjiData());
                    }
                }
            });
        }
    }

    /**
     * Called when the ad's page becomes current; the impression is reported once per load.
     */
    public void whenShow() {
        // shown is reset only in applyNativeAd, so repeated page changes report one impression per
        // load, and none after destroy.
        if (!shown && !destroyed) {
            shown = true;
            onImpression();
        }
    }

    public Ads_TongjiData getTongjiData() {
        return new Ads_TongjiData(this, 1);
    }

    public void destroy() {
        destroyed = true;
        unregisterViews();
        callBack = null;
    }

    private void unregisterViews() {
        for (View v : clickViews) {
            if (v != null) {
                v.setOnClickListener(null);
            }
        }
        clickViews.clear();
    }
}
