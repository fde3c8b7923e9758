/*
 * Decides whether a splash is due for one slot, picks its source by the stored failure count and
 * shows the ad in a full-screen dialog. showSplash writes the dialog, ad and listener into
 * splashState, and a Relay wrapped around the caller's callback records failures and closes the
 * dialog on dismissal. Persisted counters in "adSwitcher" tie the calls together: each error moves
 * the next call to another source, and enough errors start a pause.
 */
package com.galtenor.kxqp.ui.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.FactoryData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticConstants;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;

import java.util.ArrayList;

/**
 * Splash ad shown before a cloned app starts (slot 2 from the grid, 3 from a shortcut). The ad
 * runs in a full-screen dialog; when it is dismissed, skipped or fails, the listener starts the
 * app. Keys in "adSwitcher" under the slot prefix (e.g. "sl2"): con/con2/con3 sources, time
 * (hours between splashes, and the pause after too many failures), failedcount, lasttime.
 */
public class SplashAdManager {
    private static final String TAG = "SplashAdManager";

    public interface SplashAdListener {
        /** The splash is over: start the app that waits for it. */
        void resumeGameAfterSplash();
    }

    /**
     * State of one pending "splash, then start the app" sequence.
     */
    public static class SplashAdState {
        /**
         * Set to true when a splash is shown and to false by cancel.
         */
        public boolean canStart;
        /**
         * While true, neither a delayed dismissal nor the ad's own dismissal closes the dialog or
         * starts the app.
         */
        public boolean suspended;
        public Dialog adDialog;
        public View adView;
        public GaltenorAppInfo appInfo;
        public int adSource = -1;
        SplashAd splashAd;
        SplashAdListener listener;
        /**
         * Uses the main looper, so delayed dismissals run on the UI thread; cancel clears
         * everything still pending on it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /** The ad answered (loaded, clicked or failed) for this app. */
        public void onAdResult(GaltenorAppInfo info) {
            appInfo = info;
        }

        /** Closes the splash after ms and goes on to the app, unless the start is suspended. */
        public void dismissDelayed(long ms) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // suspended is read when the delay ends, not when it is posted, so suspending
                    // in between blocks both the start and the close.
                    if (!suspended && listener != null) {
                        listener.resumeGameAfterSplash();
                    }
                    if (!suspended) {
                        finish();
                    }
                }
            }, ms);
        }

        /** Drops the sequence: the app is not started from it any more. */
        public void cancel() {
            canStart = false;
            // Removing every pending callback keeps an earlier dismissDelayed from starting the
            // app after the cancel.
            handler.removeCallbacksAndMessages(null);
            finish();
        }

        /**
         * Repeated calls do nothing more, because the dialog and the ad are nulled after their
         * first release.
         */
        void finish() {
            if (adDialog != null && adDialog.isShowing()) {
                adDialog.dismiss();
            }
            adDialog = null;
            if (splashAd != null) {
                splashAd.destory();
                splashAd = null;
            }
        }
    }

    public SplashAdState splashState = new SplashAdState();
    private final Context context;
    private final int position;
    private final String pref;
    private final SharedPreferences adPrefs;

    public SplashAdManager(Context context, int position) {
        this.context = context;
        this.position = position;
        this.pref = InitFactory.getPref("sl", position);
        this.adPrefs = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_MULTI_PROCESS exists only from Honeycomb on, so older systems fall back to
        // MODE_PRIVATE.
        return context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    /** A splash source is configured for the slot and the user is not ad-free. */
    public static boolean isSplashEnabled(String positionPref, Context context) {
        // A missing "con" reads as -1, and 0 also counts as off, so only a source of 1 or more
        // enables the slot.
        return prefs(context).getInt(positionPref + "con", -1) >= 1
                && !AdFreeChecker.getInstance().isAdFree(context);
    }

    public static boolean isAdClosed(String positionPref, Context context) {
        return !isSplashEnabled(positionPref, context);
    }

    /**
     * The slot's sources: con, con2, con3; when a fallback is missing, the default splash order
     * follows. Each source once.
     */
    ArrayList<Integer> getSources() {
        ArrayList<Integer> order = new ArrayList<Integer>();
        order.add(adPrefs.getInt(pref + "con", -1));
        int con2 = adPrefs.getInt(pref + "con2", -1);
        int con3 = adPrefs.getInt(pref + "con3", -1);
        order.add(con2);
        order.add(con3);
        // The default order is appended when either fallback is missing: con 4, con2 4 and con3 -1
        // with a default order of 2, 4, 5 give 4, 2, 5 once values below 1 and repeats are
        // dropped.
        if (con2 == -1 || con3 == -1) {
            order.addAll(FactoryData.getOrderAdsFactory(false, context, AdsFactory.TYPE_SPLASH));
        }
        ArrayList<Integer> sources = new ArrayList<Integer>();
        for (Integer s : order) {
            if (s >= 1 && !sources.contains(s)) {
                sources.add(s);
            }
        }
        return sources;
    }

    /**
     * Whether a splash is due: "time" hours have passed since the last one (or since the pause
     * began), and the failures have not reached the limit. Reaching the limit skips this time and
     * starts a pause.
     */
    boolean isDue() {
        // A positive "splashRequestCount" replaces the failure limit in InitFactory's shared
        // static field, so it applies to every slot.
        int maxCount = adPrefs.getInt("splashRequestCount", 0);
        if (maxCount > 0) {
            InitFactory.failedMaxCount = maxCount;
        }
        long now = System.currentTimeMillis();
        int hours = adPrefs.getInt(pref + "time", -1);
        long last = adPrefs.getLong(pref + "lasttime", 0);
        // A "time" of 0 or less, or a missing one, turns the time gate off; time 2 with the last
        // splash 90 minutes ago gives 5,400,000 ms, under 7,200,000, so no splash is shown.
        if (hours > 0 && now - last < hours * 60 * 60 * 1000L) {
            return false;
        }
        if (adPrefs.getInt(pref + "failedcount", 0) >= InitFactory.failedMaxCount) {
            // Reaching the limit resets the count and stamps lasttime, so the next splash waits a
            // full "time" period; with the time gate off, the next call is due again.
            adPrefs.edit().putInt(pref + "failedcount", 0).putLong(pref + "lasttime", now).commit();
            Log.v(TAG, pref + " failed too often, pausing");
            return false;
        }
        return true;
    }

    /**
     * Shows the slot's splash. Each failure moves on to the next source.
     *
     * @return true when a splash is shown; the listener then starts the app once it is over
     */
    public boolean showSplash(SplashAdListener listener, AdSplashCallBack callBack) {
        // isDue runs only when the slot is enabled, so a disabled slot never resets its counters;
        // on false no dialog is built and splashState keeps its earlier values.
        if (!isSplashEnabled(pref, context) || !isDue()) {
            return false;
        }
        ArrayList<Integer> sources = getSources();
        // sources is never empty here, because isSplashEnabled required con to be 1 or more; with
        // sources 4, 2, 5, failedcount 1 picks 2, and failedcount 3 wraps back to 4.
        int source = sources.get(adPrefs.getInt(pref + "failedcount", 0) % sources.size());
        AdsFactory factory = InitFactory.getFactoryByType(context, source);
        SplashAd ad = factory == null ? null : (SplashAd) factory.getAD(AdsFactory.TYPE_SPLASH);
        // A missing factory or ad returns false before any state or dialog is set up.
        if (ad == null) {
            return false;
        }
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        View root = LayoutInflater.from(context).inflate(res.getIdentifier("ly_splash", "layout", pkg), null);
        RelativeLayout container = (RelativeLayout) root.findViewById(res.getIdentifier("adsRl", "id", pkg));
        final TextView skip = (TextView) root.findViewById(res.getIdentifier("tv_jump", "id", pkg));
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Not cancelable, so the back key does not close it; it ends through the Relay,
        // dismissDelayed or cancel.
        dialog.setCancelable(false);

        splashState.listener = listener;
        splashState.splashAd = ad;
        splashState.adSource = source;
        splashState.adDialog = dialog;
        splashState.adView = root;
        splashState.canStart = true;
        // canStart and suspended are reset for each new splash, so a cancel of an earlier one does
        // not carry over.
        splashState.suspended = false;
        if (listener instanceof AppShortcutGridAdapter.SplashCallback) {
            ((AppShortcutGridAdapter.SplashCallback) listener).splashAd = ad;
        }
        final Relay relay = new Relay(callBack, skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping takes the same path as the ad's own dismissal, so the caller is told
                // and the dialog closes the same way.
                relay.onAdDismissed();
            }
        });
        StatisticsBuilder.getInstance().builder().setId(StatisticConstants.SPLASH_BANNER_PROTOCOL).setPriKey1(StatisticConstants.SPLASH_TYPE).setPriKey2(source)
                .setPriKey3(position).setIntKey0().build(context);
        // The dialog is shown before applySplashAd, so the container is on screen when the source
        // fills it; true only means the request started, and a later failure arrives through the
        // Relay.
        dialog.show();
        ad.applySplashAd(context, relay, container);
        return true;
    }

    /**
     * Passes the ad's reports on to the caller's callback, keeping the failure count and the
     * dialog in step.
     */
    private class Relay extends AdSplashCallBack {
        private final AdSplashCallBack target;
        private final TextView skip;

        Relay(AdSplashCallBack target, TextView skip) {
            this.target = target;
            this.skip = skip;
        }

        @Override
        public void onAdLoaded(ViewGroup adView, Ads_TongjiData data) {
            // The skip button becomes visible once an ad has loaded.
            skip.setVisibility(View.VISIBLE);
            target.onAdLoaded(adView, data);
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            target.onAdclick(data);
        }

        @Override
        public void onError(String reason, int code) {
            // The persisted count rises by one per error; it picks the next call's source and, at
            // the limit, makes isDue start a pause.
            int failed = adPrefs.getInt(pref + "failedcount", 0) + 1;
            adPrefs.edit().putInt(pref + "failedcount", failed).commit();
            target.onError(reason, code);
        }

        @Override
        public void onAdDismissed() {
            // The caller hears of the dismissal first; the dialog and the ad are released
            // afterwards, unless the start is suspended.
            target.onAdDismissed();
            if (!splashState.suspended) {
                splashState.finish();
            }
        }

        @Override
        public void onGetStatusCode(int progress, int status, String extra) {
            target.onGetStatusCode(progress, status, extra);
        }
    }
}
