/*
 * Manages an app's ad placements: carousel banner slots, a splash ad and a share entry shown
 * inside the banner. reloadConfig reads slot and factory settings from the "adSwitcher"
 * preferences into slotsByPref, shareSlot, splashFactories and clickFactory. initBanner builds the
 * share slot, binds the title and button views and wires page listeners onto the CarouselBanner,
 * and fetchBannerAds then asks each configured slot's factory for a native ad. showSplashAd picks
 * one splash factory using a failure counter stored in preferences, and destroyAds releases slot
 * ads, factories and the banner. initShareBanner reads shareSlot, which only reloadConfig creates,
 * so reloadConfig must run before initBanner.
 */
package com.galtenor.kxqp.ui.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.Versioning;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.FactoryData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.NativeAd;
import com.galtenor.kxqp.ads.NativeListAd;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.sdk.StatisticConstants;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;
import com.galtenor.kxqp.ui.view.CarouselBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * One instance holds the ad state for one Context; its resources and package name are used to look
 * up views, strings and drawables by resource name throughout.
 */
public class AdManager {
    private static final String TAG = "AdManager";

    /**
     * Resource id resolved in initBanner and used as the tag key under which the share slot's view
     * keeps its ShareBannerView holder; it is still zero until initBanner runs.
     */
    int viewHolderTagId;
    public CarouselBanner banner;
    /**
     * key是sp前缀
     */
    Map<String, AdSlot> slotsByPref = new HashMap<>();
    /**
     * Created on the first reloadConfig and reused afterwards, with only its position changed, so
     * its view is built once.
     */
    AdSlot shareSlot;

    /**
     * Extra slots that initBanner adds after the share slot; reloadConfig clears the list and
     * nothing in this class fills it.
     */
    ArrayList<AdSlot> pendingSlots = new ArrayList<>();
    /**
     * Positions, as strings, whose banner impression has already been reported, so each position
     * is counted once per instance; the set is never cleared here.
     */
    private HashSet<String> shownSlotIds = new HashSet<>();

    /**
     * Time of the last accepted click; rejected clicks leave it unchanged.
     */
    private long lastClickTime;
    private ViewGroup bannerInfoLayout;
    private TextView titleView;
    private Button actionButton;
    /**
     * When true, bindViews is skipped and the title and button text are never set; it starts false
     * and this class never changes it.
     */
    private boolean suppressText = false;
    public NativeListAd fbNativeAdList;
    /**
     * Ordered splash candidates built by reloadConfig, at most one per ad source; showSplashAd
     * indexes into it by the failure counter.
     */
    private ArrayList<AdsFactory> splashFactories = new ArrayList<AdsFactory>();
    private SharedPreferences adPrefs;
    /**
     * Holds only the "lasttime" stamp, which showSplashAd also mirrors into adPrefs.
     */
    private SharedPreferences adTimePrefs;
    /**
     * Result of the last getFactoryByType call in reloadConfig's splash loop, which may be null;
     * destroyAds adds it separately and skips it when walking splashFactories, so it is not
     * destroyed twice.
     */
    AdsFactory nativeFactory;
    private Context context;
    private String packageName;
    private Resources resources;
    /**
     * True while the user drags a banner with more than one page; written by the scroll listener
     * and not read in this class.
     */
    private boolean dragging;
    /**
     * Only destroyAds refers to this factory here.
     */
    AdsFactory fallbackFactory;
    private AdsFactory clickFactory;

    /**
     * Multi-process mode is used on Honeycomb and later so values written by other processes of
     * the app are read back instead of a cached copy.
     */
    public AdManager(Context context) {
        this.context = context;
        resources = context.getResources();
        packageName = context.getPackageName();
        adPrefs = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        adTimePrefs = context.getSharedPreferences("adSwitcherTime", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    /**
     * Asks the slot's factory for ad type 1; when one is returned it reports a banner event,
     * applies the ad through the callback and stamps the show time. A null factory does nothing,
     * and a factory without an ad only logs.
     */
    public static void showNativeAd(Context context, AdSlot aSlot, MainFragment.BannerAdCallBack bannerAdCallBack) {
        AdsFactory adsFactory = aSlot.factory;
        if (adsFactory != null) {
            aSlot.nativeAd = (NativeAd) adsFactory.getAD(1);
            if (aSlot.nativeAd != null) {
                StatisticsBuilder.getInstance().builder()
                        .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                        .setPriKey1(StatisticConstants.BANNER_TYPE)
                        .setPriKey2(aSlot.getAd_source())
                        .setPriKey3(aSlot.position)
                        .setPriKey4(aSlot.retryCount)
                        .setIntKey0()
                        .build(context);
                aSlot.nativeAd.applyNativeAd(context, bannerAdCallBack);
                SharedPreferences statisticsPref = context.getSharedPreferences("statistics", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                //record the last time a banner ad was shown
                statisticsPref.edit().putLong("BannerLastTime", System.currentTimeMillis()).commit();
            } else {
                Log.e(TAG, "adsFactory have not native ad!!");
            }
        }
    }

    /**
     * getIdentifier returns 0 for a missing name, in which case titleView or actionButton keep
     * their previous value, null on first use.
     */
    private void bindViews(ViewGroup viewpagerLayout) {
        bannerInfoLayout = (ViewGroup) viewpagerLayout.findViewById(resources.getIdentifier("banner_info_Rl", "id", packageName));
        if (null != bannerInfoLayout) bannerInfoLayout.setVisibility(View.VISIBLE);
        int id = resources.getIdentifier("adv_title", "id", packageName);
        if (id != 0) titleView = (TextView) viewpagerLayout.findViewById(id);
        int idBtn = resources.getIdentifier("adv_but", "id", packageName);
        if (idBtn != 0) actionButton = (Button) viewpagerLayout.findViewById(idBtn);
    }

    //连续点击且间隔小于500MS将无效
    private boolean isRapidClick() {
        long now = System.currentTimeMillis();
        // Example: accepted click at t, then clicks at t+300 and t+600 ms; t+300 is rejected since
        // 300 < 500, and t+600 is accepted because the gap is measured from t, not from the
        // rejected click.
        if ((now - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Rebuilds the banner slots from keys with prefix "bl" and index 1..b_total, each giving a
     * source type (con), an upload flag, a bid and a position that defaults to the index. It then
     * builds the splash candidates from prefix "sl" and the click factory from prefix "cl".
     * b_total is stored in a static field of InitFactory.
     */
    public void reloadConfig() {
        slotsByPref.clear();
        pendingSlots.clear();
        InitFactory.b_total = adPrefs.getInt("b_total", 0);
        Log.v(TAG, "InitFactory.b_total:" + InitFactory.b_total);
        boolean isPlaceShareInEnd = false;
        for (int h = 1; h <= InitFactory.b_total; h++) {
            String pref = InitFactory.getPref("bl", h);
            int con = adPrefs.getInt(pref + "con", -1);
            int flag = adPrefs.getInt(pref + "flag", 0);
            String bid = adPrefs.getString(pref + "bid", null);
            Log.v(TAG, "type:" + con + "  flag:" + flag + "  bid:" + bid + " pref:" + pref);
            AdSlot aSlot = new AdSlot(adPrefs.getInt(pref + "pos", h));
            aSlot.factory = InitFactory.getFactoryByType(context, con);
            aSlot.pref = pref;
            aSlot.index = h;
            // Slots whose source type yields no factory are dropped, so slotsByPref may hold fewer
            // than b_total entries.
            if (aSlot.factory != null) {
                aSlot.factory.setAd_source(con);
                aSlot.factory.setAd_flag_upload(flag);
                aSlot.factory.setAd_bid(bid);
                aSlot.cloneBaseData(aSlot.factory);
                slotsByPref.put(pref, aSlot);
                // A banner slot at position 1 pushes the share slot to the end of the carousel.
                if (aSlot.position == 1) {
                    isPlaceShareInEnd = true;
                }
            }
        }

        //这里是对于独立的分享栏
        int i = isPlaceShareInEnd ? InitFactory.b_total + 1 : 0;
        // The share slot takes position b_total + 1 when a banner slot uses position 1, else 0;
        // for example b_total = 3 with a slot at position 1 puts the share entry at 4.
        if (shareSlot == null) {
            shareSlot = new AdSlot(i);
        } else {
            shareSlot.position = i;
        }
        Log.v(TAG, "isPlaceShareInEnd>>>" + isPlaceShareInEnd);
        splashFactories.clear();
        // Splash settings are read from prefix "sl" index 1: con is the first source type and con2
        // and con3 the next two, each -1 when missing.
        int pri_num = 1;
        final int conSp = adPrefs.getInt(InitFactory.getPref("sl", pri_num) + "con", -1);
        final int con2Sp = adPrefs.getInt(InitFactory.getPref("sl", pri_num) + "con2", -1);
        final int con3Sp = adPrefs.getInt(InitFactory.getPref("sl", pri_num) + "con3", -1);
        ArrayList<Integer> seenSources = new ArrayList<>();
        ArrayList<Integer> nativeAdsFactory = null;
        // If either follow-up type is missing, FactoryData's ordered list is used with conSp
        // placed in front; otherwise inserting each at index 0 in reverse yields the order [conSp,
        // con2Sp, con3Sp].
        if (con2Sp == -1 || con3Sp == -1) {
            //if can not get sp config, use ordered factory data
            nativeAdsFactory = FactoryData.getOrderAdsFactory(false, context, 4);
            if (nativeAdsFactory == null) {
                nativeAdsFactory = new ArrayList<>();
            }
            nativeAdsFactory.add(0, conSp);
        } else {
            nativeAdsFactory = new ArrayList<Integer>();
            nativeAdsFactory.add(0, con3Sp);
            nativeAdsFactory.add(0, con2Sp);
            nativeAdsFactory.add(0, conSp);
        }
        // No splash factory is built when conSp is -1; repeated types are skipped, so types [5, 5,
        // 7] yield at most two factories, for 5 and 7, in that order.
        if (conSp != -1 && nativeAdsFactory != null) {
            for (Integer ei : nativeAdsFactory) {
                if (!seenSources.contains(ei)) {
                    seenSources.add(ei);
                    nativeFactory = InitFactory.getFactoryByType(context, ei);
                    if (nativeFactory != null) {
                        nativeFactory.setAd_source(ei);
                        splashFactories.add(nativeFactory);
                    }
                }
            }
        }
        Log.v(TAG, "integers_sp:" + seenSources.toString());

        // The click factory comes from prefix "cl" index 1 and may be null, in which case no
        // source is set on it.
        int clickAdsType = adPrefs.getInt(InitFactory.getPref("cl", 1) + "con", -1);
        clickFactory = InitFactory.getFactoryByType(context, clickAdsType);
        if (clickFactory != null) {
            clickFactory.setAd_source(clickAdsType);
        }
    }

    /**
     * Needs reloadConfig to have run, since initShareBanner reads shareSlot. It hides the
     * "viewpage_rela" view, binds the text views and, when the "cb" banner exists, sets visibility
     * by ad-free status, wires the listeners and adds the share slot and pending slots.
     */
    public void initBanner(ViewGroup viewpagerLayout) {
        viewHolderTagId = resources.getIdentifier("viewholder", "id", context.getPackageName());
        initShareBanner();

        //初始化Banner
        Log.d(TAG, "initAdvNew");
        View oldViewPage = viewpagerLayout.findViewById(resources.getIdentifier("viewpage_rela", "id", packageName));
        if (oldViewPage != null)
            oldViewPage.setVisibility(View.GONE);
        if (!suppressText) bindViews(viewpagerLayout);
        banner = (CarouselBanner) viewpagerLayout.findViewById(resources.getIdentifier("cb", "id", packageName));
        FrameLayout adv_title_fl = (FrameLayout) viewpagerLayout.findViewById(resources.getIdentifier("adv_title_fl", "id", packageName));
        if (banner != null) {
            // Any exception from the ad-free check or the visibility calls is printed and leaves
            // visibility as it was, and the listener wiring below still runs.
            try {
                //有去广告权限的用户，不展示推广栏
                if (AdFreeChecker.getInstance().isAdFree(context)) {
                    banner.setVisibility(View.GONE);
                    adv_title_fl.setVisibility(View.GONE);
                } else {
                    banner.setVisibility(View.VISIBLE);
                    adv_title_fl.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            banner.pageListener = carouselListener;
            // The action button forwards its click to the current slot's own view, so both share
            // one click handler.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdSlot curSlot = banner.getSlot(banner.getCurrentItem(), false);
                    curSlot.view.performClick();
                }
            });
            // lastSlot makes whenShow fire only when a different slot becomes selected, not when
            // the same slot is selected again.
            banner.setPagerChangeListener(new ViewPager.OnPageChangeListener() {
                AdSlot lastSlot = null;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            // The dragging flag is only updated when the banner has more than one
                            // page.
                            if (banner.getCount() > 1) dragging = false;
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            if (banner.getCount() > 1) dragging = true;
                            break;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    AdSlot curSlot = banner.getSlot(position, true);
                    if (curSlot != null) {
                        if (!suppressText) {
                            // texts entry 1 goes to the button and entry 0 to the title;
                            // initShareBanner fills both with the same share string.
                            actionButton.setText(curSlot.texts.get(1));
                            titleView.setText(curSlot.texts.get(0));
                        }
                        if (lastSlot != curSlot) {
                            lastSlot = curSlot;
                            if (curSlot.nativeAd != null) {
                                curSlot.nativeAd.whenShow();
                            }
                        }

                        //for statistics tools
                        if (curSlot.getAd_source() >= 1 && curSlot != null && !shownSlotIds.contains(String.valueOf(curSlot.position))) {//avoid re-add key pos
                            Log.v(TAG, " bd to show " + curSlot.position + ", fg = " + curSlot.getAd_flag_upload());
                            shownSlotIds.add(String.valueOf(curSlot.position));
                            StatisticsBuilder.getInstance().builder()
                                    .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                                    .setPriKey1(StatisticConstants.BANNER_TYPE)
                                    .setPriKey2(curSlot.getAd_source())
                                    .setPriKey3(curSlot.position)
                                    .setPriKey4(curSlot.retryCount)
                                    .setIntKey2()
                                    .build(context);
                        }

                        currentPosition = position;
                        Log.v(TAG, "realPosition:" + position + "  pos:" + curSlot.position + "  con(ad source):" + curSlot.getAd_source() + "  bid:" + curSlot.getAd_bid() + " flag:" + curSlot.getAd_flag_upload());
                    }
                }
            });
            if (banner != null) {
                // The share slot is added only when initShareBanner built its view, and before any
                // pending slots.
                if (shareSlot != null && shareSlot.view != null) {
                    banner.addSlot(shareSlot);
                }
                Log.v(TAG, "htcbanners.size():" + pendingSlots.size());
                //初始化这些公用的轮播
                if (pendingSlots.size() > 0) {
                    for (AdSlot aSlot : pendingSlots) {
                        banner.addSlot(aSlot);
                    }
                }
            }
        }
    }

    /**
     * Each slot gets its own callback bound to it; HashMap iteration means slots are requested in
     * no fixed order.
     */
    public void fetchBannerAds(MainFragment mainFragment) {
        Log.v(TAG, "fetchAd of banner");
        for (Map.Entry<String, AdSlot> entry : slotsByPref.entrySet()) {
            AdSlot aSlot = entry.getValue();
            MainFragment.BannerAdCallBack bannerAdCallBack = mainFragment.new BannerAdCallBack(aSlot);
            showNativeAd(context, aSlot, bannerAdCallBack);
        }
    }

    /**
     * Returns true only when a splash ad object was obtained and applied, and false at once for
     * ad-free users. A stored failure counter rises by one per call until it reaches
     * InitFactory.failedMaxCount, after which a cooldown decides whether this launch is skipped.
     */
    public boolean showSplashAd(ViewGroup rootContainer, final MainFragment.SplashCallBack splashCallBack) {
        boolean isSplashAdSuccess = false;
            boolean showAd = false;
            int failedCount = 0;
            if (AdFreeChecker.getInstance().isAdFree(context)) {
                isSplashAdSuccess = false;
                return isSplashAdSuccess;
            }
            failedCount = adPrefs.getInt(InitFactory.getPref("sl", 1) + "failedcount", 0);

            // A positive "splashRequestCount" replaces the static maximum for the rest of the
            // process.
            int nativeMaxCount = adPrefs.getInt("splashRequestCount", 0);
            if (nativeMaxCount > 0) {
                InitFactory.failedMaxCount = nativeMaxCount;
            }

            // At the maximum with a stored stamp, the counter and stamps are reset; the call
            // returns false when no hour limit is set or fewer hours have passed, and continues
            // otherwise. With no stamp the counter stays at the maximum and the call goes on.
            if (failedCount >= InitFactory.failedMaxCount) {
                long saveTime = adTimePrefs.getLong("lasttime", 0);
                if (saveTime != 0) {
                    long now = System.currentTimeMillis();
                    long diff = now - saveTime;
                    int hours = adPrefs.getInt(InitFactory.getPref("sl", 1) + "time", -1);
                    // Example: max 3, limit 2 hours, stamp 1 hour old gives skip and reset; the
                    // next call finds 0, stores 1 and uses the first factory.
                    if (hours <= 0 || (diff <= hours * 60 * 60 * 1000L)) {
                        adPrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                        adTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                        adPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
                        Log.v(TAG, "failed to:" + failedCount);
                        return isSplashAdSuccess;
                    } else {
                        adPrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                        adTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                        adPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
                    }
                }
            } else {
                // Pre-increment keeps the stored and local counts equal, so the first call after a
                // reset continues with 1.
                adPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", ++failedCount).commit();
        }
        Log.v(TAG, "failedCount:" + failedCount);


        int adsId = resources.getIdentifier("adsRl", "id", packageName);
        // splashFactories is assigned once at its declaration, so in practice only adsId decides
        // whether a splash ad is tried.
        boolean splashFatExit = splashFactories != null;
        if (adsId == 0 || !splashFatExit) {
            Log.v(TAG, "fetSplashAd: no splashFatcory!");
        }


        if (adsId != 0 && splashFatExit) {
            RelativeLayout adsParent = (RelativeLayout) rootContainer.findViewById(adsId);
            TextView skipTV = (TextView) rootContainer.findViewById(resources.getIdentifier("tv_jump", "id", packageName));
            int adsbgId = resources.getIdentifier("adv_bg", "drawable", packageName);
            // The splash background is set and the ad container cleared only when both the
            // "adv_bg" drawable and the "rsplash" view id exist.
            if (adsbgId != 0) {
                int splshId = resources.getIdentifier("rsplash", "id", packageName);
                if (splshId != 0) {
                    RelativeLayout splsh = (RelativeLayout) rootContainer.findViewById(splshId);
                    Versioning.setBackgroundDrawable(adsbgId, splsh, context);
                    splsh.setVisibility(View.VISIBLE);
                    Log.v(TAG, "adsParent childcount:" + adsParent.getChildCount());
                    adsParent.removeAllViews();
                    adsParent.setBackgroundColor(Color.TRANSPARENT);
                    adsParent.setOnClickListener(null);
                    if (skipTV != null) {
                        skipTV.setVisibility(View.GONE);
                    }
                }
            }

            if (splashFatExit) {
                // The callback's list is cleared so it holds only the ad chosen on this call.
                splashCallBack.splashAds.clear();
                AdsFactory prefeFactory = null;
                // The factory is picked by failedCount mod 3: 1 takes the first, 2 the second and
                // 0 the third, falling back to the first when the list is shorter; for example
                // count 5 gives 2 and so the second factory.
                if (failedCount % 3 == 1) {
                    if (splashFactories.size() > 0) {
                        prefeFactory = splashFactories.get(0);
                    }
                } else if (failedCount % 3 == 2) {
                    if (splashFactories.size() > 1) {
                        prefeFactory = splashFactories.get(1);
                    } else if (splashFactories.size() > 0) {
                        prefeFactory = splashFactories.get(0);
                    }
                } else if (failedCount % 3 == 0) {
                    if (splashFactories.size() > 2) {
                        prefeFactory = splashFactories.get(2);
                    } else if (splashFactories.size() > 0) {
                        prefeFactory = splashFactories.get(0);
                    }
                }
                if (prefeFactory != null) {
                    // Type 4 is the request for a splash ad.
                    final SplashAd splashAd1 = (SplashAd) prefeFactory.getAD(4);
                    if (splashAd1 != null) {
                        isSplashAdSuccess = true;
                        showAd = true;
                        StatisticsBuilder.getInstance().builder()
                                .setId(StatisticConstants.SPLASH_BANNER_PROTOCOL)
                                .setPriKey1(StatisticConstants.SPLASH_TYPE)
                                .setPriKey2(splashAd1.getAd_source())
                                .setIntKey0()
                                .build(context);


                        //sources other than 1 and 17 render into a fresh, detached container
                        if (splashAd1.getAd_source() != 1 && splashAd1.getAd_source() != 17) {
                            adsParent = new RelativeLayout(context);
                            adsParent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }

                        // The ad is recorded in the callback's list before it is applied, so the
                        // callback can reach it once loading starts.
                        splashCallBack.splashAds.add(splashAd1);
                        splashAd1.applySplashAd(context, splashCallBack, adsParent);
                    }
                }

                if (!showAd) {
                    isSplashAdSuccess = false;
                }
            }
        }

        return isSplashAdSuccess;
    }

    /**
     * Forwards a resume to every slot's factory; slots without a factory are skipped.
     */
    public void resumeBannerAds() {
        Log.v(TAG, "fetchAd of banner");
        for (Map.Entry<String, AdSlot> entry : slotsByPref.entrySet()) {
            AdSlot aSlot = entry.getValue();
            if (aSlot != null && aSlot.factory != null) {
                aSlot.factory.resumAd();
            }
        }
    }

    /**
     * Reads the current slot twice, title from entry 0 and button from entry 1; it relies on
     * initBanner having bound both views and having a slot at the current item.
     */
    public void refreshBannerText() {
        if (!suppressText) {
            actionButton.setText(banner.getSlot(banner.getCurrentItem(), false).texts.get(1));
            titleView.setText(banner.getSlot(banner.getCurrentItem(), false).texts.get(0));
        }
    }

    /**
     * Builds the share view once; later calls return early because the view is already set. The
     * entry starts hidden, and the same "ic_share" string, when present, serves as title and
     * button text.
     */
    public void initShareBanner() {
        Log.v(TAG, "clSharebanner.i:" + shareSlot.position);
        if (shareSlot.view != null) {
            return;
        }

        ShareBannerView shareBannerHolder = new ShareBannerView(context);
        shareBannerHolder.container.setVisibility(View.GONE);
        shareSlot.visible = false;

        int idStr = resources.getIdentifier("ic_share", "string", context.getPackageName());
        shareSlot.view = shareBannerHolder.button;
        // The holder is stored as a tag so it can be found from the view; initBanner resolves
        // viewHolderTagId before calling here.
        shareSlot.view.setTag(viewHolderTagId, shareBannerHolder);

        int iconId = resources.getIdentifier("share", "drawable", packageName);
        if (iconId != 0) {
            shareBannerHolder.icon.setImageDrawable(context.getResources().getDrawable(iconId));
        }

        if (idStr != 0) {
            String shareString = resources.getString(idStr);
            shareSlot.texts.append(0, shareString);
            shareSlot.texts.append(1, shareString);
        }
        shareSlot.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShare();
            }
        });

    }

    /**
     * Releases each slot's ad and factory, then fbNativeAdList, then the shared factories, and
     * finally stops and destroys the banner.
     */
    public void destroyAds() {
        for (Map.Entry<String, AdSlot> entry : slotsByPref.entrySet()) {
            AdSlot aSlot = entry.getValue();
            if (aSlot.nativeAd != null) aSlot.nativeAd.destroy();
            if (aSlot.factory != null) aSlot.factory.destory();

        }
        ArrayList<Object> nativeAds = new ArrayList<Object>();
        nativeAds.add(fbNativeAdList);
        //destory
        for (int i = 0; i < nativeAds.size(); i++) {
            if (nativeAds.get(i) != null)
                ((NativeAd) nativeAds.get(i)).destroy();
        }
        nativeAds.clear();

        ArrayList<AdsFactory> adsFactorys = new ArrayList<AdsFactory>();
        adsFactorys.add(fallbackFactory);
        adsFactorys.add(nativeFactory);
        // Splash factories are added except the one identical to nativeFactory, which is already
        // in the list.
        for (AdsFactory factory : splashFactories) {
            if (factory != nativeFactory) adsFactorys.add(factory);
        }
        adsFactorys.add(clickFactory);
        for (int i = 0; i < adsFactorys.size(); i++) {
            if (adsFactorys.get(i) != null)
                adsFactorys.get(i).destory();
        }

        // The carousel is stopped before it is destroyed.
        if (banner != null) {
            banner.stop();
            banner.destroy();
        }
    }

    // 打开分享页面
    public void openShare() {
        // NEW_TASK is needed when the context is not an Activity; any failure to start
        // ShareActivity is swallowed, and clicks within 500 ms of the last accepted one are
        // ignored.
        if (!isRapidClick()) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ShareActivity"));
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Last page index reported by the page listener; not read in this class.
     */
    private int currentPosition = 0;

    /**
     * initBanner attaches this to the banner so the title and button text follow page changes.
     */
    public CarouselBanner.BannerPageListener carouselListener = new CarouselBanner.BannerPageListener() {
        @Override
        public void onPageChanged() {
            AdManager.this.refreshBannerText();
        }
    };

}
