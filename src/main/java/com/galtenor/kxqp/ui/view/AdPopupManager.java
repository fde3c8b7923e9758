/*
 * Runs the launch-time ad popup as a process-wide singleton. A caller checks canShow, which also
 * remembers the context, turns the flag on with setShowing(true), then calls show. show builds a
 * dialog around a native ad and opens it only from the ad's load callback. The showing flag, the
 * current dialog and the ad factory are shared state: release tears down whichever popup is
 * current before a new one is built, and any click, error, cancel or dismiss clears the flag so
 * that late callbacks do nothing.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.NativeAd;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;

/**
 * The ad popup shown while a cloned app starts: a native ad from the click-ad source
 * ("cl1con" in "adSwitcher") in a small dialog over the launching screen. It opens once the ad
 * has loaded, and closes on a tap on the ad, on back or outside, or by dismiss().
 */
public class AdPopupManager {
    private static AdPopupManager instance;

    /**
     * Must be true before show is called; show and the ad callbacks do nothing once it turns
     * false.
     */
    private boolean showing;
    private boolean isPrivate;
    /**
     * Set by canShow and used by show(GaltenorAppInfo), so canShow must run first.
     */
    private Context context;
    /**
     * The dialog of the latest show; release dismisses it and clears it.
     */
    private Dialog dialog;
    /**
     * The factory of the latest show; release destroys it and clears it.
     */
    private AdsFactory factory;

    public static synchronized AdPopupManager getInstance() {
        if (instance == null) {
            instance = new AdPopupManager();
        }
        return instance;
    }

    public boolean isShowing() {
        return showing;
    }

    public AdPopupManager setShowing(boolean showing) {
        this.showing = showing;
        return this;
    }

    /** A start in the private space: the popup does not name the app. */
    public AdPopupManager setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    /**
     * Reads the configured click-ad source from "adSwitcher" under the key
     * InitFactory.getPref("cl", 1) plus "con"; -1 means no source is set.
     */
    private static int clickSource(Context context) {
        SharedPreferences adPrefs = context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return adPrefs.getInt(InitFactory.getPref("cl", 1) + "con", -1);
    }

    /** A click-ad source is configured and the user is not ad-free. The context shows the popup. */
    public boolean canShow(Context context) {
        this.context = context;
        // Needs a source of 1 or more, so -1 (unset) or 0 gives false even for a user who has not
        // paid.
        return clickSource(context) >= 1 && !AdFreeChecker.getInstance().isAdFree(context);
    }

    /** Shows the popup for a tile of the grid. */
    public void show(View tile) {
        show(tile.getContext(), null);
    }

    /** Shows the popup for the app being started, over the context given to canShow. */
    public void show(GaltenorAppInfo appInfo) {
        show(context, appInfo);
    }

    private void show(Context ctx, GaltenorAppInfo appInfo) {
        // Any earlier popup and its factory are torn down first, so at most one popup is alive at
        // a time.
        release();
        if (!showing || ctx == null) {
            return;
        }
        int source = clickSource(ctx);
        factory = InitFactory.getFactoryByType(ctx, source);
        // A missing factory or ad clears showing, and the start goes on without a popup.
        final NativeAd ad = factory == null ? null : (NativeAd) factory.getAD(AdsFactory.TYPE_NATIVE);
        if (ad == null) {
            showing = false;
            return;
        }
        Resources res = ctx.getResources();
        String pkg = ctx.getPackageName();
        // Layout and view ids are looked up by name at run time through getIdentifier.
        View root = LayoutInflater.from(ctx).inflate(res.getIdentifier("ad_popup", "layout", pkg), null);
        final ViewGroup adContainer = (ViewGroup) root.findViewById(res.getIdentifier("popup_ad_container", "id", pkg));
        TextView title = (TextView) root.findViewById(res.getIdentifier("popup_title", "id", pkg));
        // In the private space, or with no app (a grid tile), the title keeps the layout's own
        // text.
        if (appInfo != null && !isPrivate) {
            title.setText(appInfo.getAppPackageName());
        }
        final Dialog popup = new Dialog(ctx);
        popup.setContentView(root);
        popup.setCanceledOnTouchOutside(true);
        // Back or an outside tap cancels the dialog and runs dismiss, which also destroys the
        // factory.
        popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dismiss();
            }
        });
        // Recording popup as current lets the load callback tell whether a newer show or a release
        // has replaced it.
        dialog = popup;
        ad.applyNativeAd(ctx, new AdCallBack() {
            @Override
            public void onAdLoaded(ViewGroup adView, Ads_TongjiData data) {
                // The ad may load after dismiss or after another show; in either case this popup
                // is stale and is not opened.
                if (!showing || dialog != popup || adView == null) {
                    return;
                }
                adContainer.addView(adView);
                ad.registerForViewInteraction(adView, null);
                popup.show();
                // whenShow runs only after the dialog is on screen.
                ad.whenShow();
            }

            @Override
            public void onAdclick(Ads_TongjiData data) {
                // setShowing(false) returns this, so the chain clears the flag and then tears the
                // popup down.
                setShowing(false).dismiss();
            }

            @Override
            public void onError(String reason, int code) {
                setShowing(false).dismiss();
            }
        });
    }

    public void dismiss() {
        showing = false;
        release();
    }

    private void release() {
        // Only a dialog still on screen is dismissed; the reference is dropped either way.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        if (factory != null) {
            factory.destory();
            factory = null;
        }
    }
}
