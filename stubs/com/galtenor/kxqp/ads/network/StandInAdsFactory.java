/*
 * STAND-IN for the ad networks' SDKs (their native/banner and splash ad APIs), which cannot be
 * had in this build. InitFactory.getFactoryByType hands this factory out for every configured ad
 * source. Its ads show a plain placeholder view and report through the project's callbacks:
 * loaded (onAdLoaded), shown (whenShow -> impression, logged), clicked (a tap on the placeholder)
 * and, for splash ads, dismissed after SPLASH_SHOW_MS. A source listed in `unavailable` answers
 * every request with an error ("no fill"), so that fallback between sources can be exercised.
 * Results are delivered on the main thread, as the networks do.
 */
package com.galtenor.kxqp.ads.network;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.NativeAd;
import com.galtenor.kxqp.ads.SplashAd;

import java.util.HashSet;
import java.util.Set;

public class StandInAdsFactory extends AdsFactory {
    private static final String TAG = "StandInAds";
    /** Ad sources that have no ad to give ("no fill"). */
    public static final Set<Integer> unavailable = new HashSet<Integer>();
    public static final long SPLASH_SHOW_MS = 5000;
    public static final int ERROR_NO_FILL = 3;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected NativeAd createNativeAd() {
        return new StandInNativeAd();
    }

    @Override
    protected SplashAd createSplashAd() {
        return new StandInSplashAd();
    }

    static TextView placeholder(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xF0));
        tv.setTextColor(Color.rgb(0x20, 0x30, 0x40));
        return tv;
    }

    static class StandInNativeAd extends NativeAd {
        @Override
        protected void load(final Context context) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed || callBack == null) {
                        return;
                    }
                    if (unavailable.contains(getAd_source())) {
                        callBack.onError("no fill from source " + getAd_source(), ERROR_NO_FILL);
                        return;
                    }
                    title = "Ad " + getAd_source() + (getAd_bid() != null ? " " + getAd_bid() : "");
                    FrameLayout adView = new FrameLayout(context);
                    adView.addView(placeholder(context, title), new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    callBack.onAdLoaded(adView, getTongjiData());
                }
            });
        }

        @Override
        protected void onImpression() {
            Log.v(TAG, "impression of native ad, source " + getAd_source());
        }
    }

    static class StandInSplashAd extends SplashAd {
        private boolean destroyed;
        private Runnable pending;

        @Override
        public void applySplashAd(final Context context, final AdSplashCallBack callBack, final RelativeLayout container) {
            destroyed = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (unavailable.contains(getAd_source())) {
                        callBack.onError("no fill from source " + getAd_source(), ERROR_NO_FILL);
                        return;
                    }
                    TextView view = placeholder(context, "Splash ad " + getAd_source());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!destroyed) {
                                callBack.onAdclick(getTongjiData());
                            }
                        }
                    });
                    container.removeAllViews();
                    container.addView(view, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    callBack.onAdLoaded(container, getTongjiData());
                    pending = new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed) {
                                callBack.onAdDismissed();
                            }
                        }
                    };
                    handler.postDelayed(pending, SPLASH_SHOW_MS);
                }
            });
        }

        private void post(final Runnable r) {
            pending = new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        r.run();
                    }
                }
            };
            handler.post(pending);
        }

        @Override
        public void destory() {
            destroyed = true;
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
        }
    }
}
