/*
 * Tests how the ad managers read the "adSwitcher" preferences: where the share page goes among the
 * banner slots, which splash sources a slot gets and in what order, how splash failures lead to
 * the next source and then a timed pause, and when the click-ad popup may show. Each test writes
 * keys with config(), builds a fresh manager so it reads them, and checks its fields or return
 * values. Work posted to the main looper, such as load errors and dialog display, runs only when
 * the looper is idled. The @After step restores the static state that the tests share.
 */
package com.galtenor.kxqp.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.network.StandInAdsFactory;
import com.galtenor.kxqp.ui.view.AdPopupManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Rules of the ad configuration: share page placement, source order, failure back-off. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Every chain on this editor ends in commit(), so the values are written before the manager
     * under test reads them.
     */
    private SharedPreferences.Editor config() {
        return activity.getSharedPreferences("adSwitcher", Context.MODE_MULTI_PROCESS).edit();
    }

    /**
     * The unavailable set and failedMaxCount are static, so they would otherwise carry over into
     * later tests in the same JVM.
     */
    @After
    public void reset() {
        StandInAdsFactory.unavailable.clear();
        InitFactory.failedMaxCount = 3;
    }

    @Test
    public void sharePageIsFirstUnlessASlotClaimsPositionOne() {
        // Three slots: bl1 uses source 11 at position 2, bl2 uses source 12 at position 3, and bl3
        // has source -1. No slot claims position 1, so the share page stays at position 0. The bl3
        // slot is dropped, which leaves two entries.
        config().putInt("b_total", 3).putInt("bl1con", 11).putInt("bl1pos", 2)
                .putInt("bl2con", 12).putInt("bl2pos", 3).putInt("bl3con", -1).commit();
        AdManager manager = new AdManager(activity);
        manager.reloadConfig();
        assertEquals(0, manager.shareSlot.position);
        assertEquals("a slot without source is dropped", 2, manager.slotsByPref.size());
        assertEquals(2, manager.slotsByPref.get("bl2").index);

        // Only bl2pos changes. Once a slot claims position 1, the test expects the share page at
        // position 4, behind every slot.
        config().putInt("bl2pos", 1).commit();
        manager.reloadConfig();
        assertEquals("after all slots", 4, manager.shareSlot.position);
    }

    @Test
    public void splashSourcesKeepOrderOnceEachAndFillFromDefaults() {
        // Slot 2 lists 5 and 5, which gives 5 once. It is then filled from the other slots' keys:
        // 7 from sl1con, 5 from sl3con (already present, so skipped) and 8 from sl3con2. The
        // result is [5, 7, 8].
        config().putInt("sl1con", 7).putInt("sl2con", 5).putInt("sl2con2", 5)
                .putInt("sl3con", 5).putInt("sl3con2", 8).commit();
        assertEquals(Arrays.asList(5, 7, 8), new SplashAdManager(activity, 2).getSources());

        // Slot 2 now lists 5, 6 and 5, which becomes [5, 6], and the expected list takes nothing
        // from the other slots.
        config().putInt("sl2con2", 6).putInt("sl2con3", 5).commit();
        assertEquals(Arrays.asList(5, 6), new SplashAdManager(activity, 2).getSources());
    }

    @Test
    public void failuresMoveToNextSourceThenPauseForTheConfiguredHours() {
        SharedPreferences prefs = activity.getSharedPreferences("adSwitcher", Context.MODE_MULTI_PROCESS);
        // Slot 2 has sources 5, 6 and 7. The limit is 2 failed requests, followed by a pause of 1
        // hour (sl2time). Sources 5 and 6 are marked unavailable, so loads from them fail.
        config().putInt("sl2con", 5).putInt("sl2con2", 6).putInt("sl2con3", 7)
                .putInt("splashRequestCount", 2).putInt("sl2time", 1).commit();
        StandInAdsFactory.unavailable.addAll(Arrays.asList(5, 6));
        Recorder cb = new Recorder();

        SplashAdManager first = new SplashAdManager(activity, 2);
        // showSplash returns true and shows the dialog before the load result is known. The
        // failure arrives only when the main looper is idled, as onError and a stored failed count
        // of 1.
        assertTrue(first.showSplash(cb, cb));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, first.splashState.adSource);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cb.errors);
        assertEquals(1, prefs.getInt("sl2failedcount", 0));

        // Each new manager reads sl2failedcount, so after one failure the next request uses the
        // second source, 6.
        SplashAdManager second = new SplashAdManager(activity, 2);
        assertTrue(second.showSplash(cb, cb));
        assertEquals(6, second.splashState.adSource);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("sl2failedcount", 0));

        // With the count at the limit of 2, the request is refused and the count is stored as 0.
        // The pause starts here.
        assertFalse("limit reached: skipped, pause begins", new SplashAdManager(activity, 2).showSplash(cb, cb));
        assertEquals(0, prefs.getInt("sl2failedcount", -1));
        assertFalse("within the hour", new SplashAdManager(activity, 2).showSplash(cb, cb));

        // Setting sl2lasttime two hours back moves the pause past its 1-hour length, and requests
        // then start again from the first source, 5.
        config().putLong("sl2lasttime", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        SplashAdManager later = new SplashAdManager(activity, 2);
        assertTrue(later.showSplash(cb, cb));
        assertEquals(5, later.splashState.adSource);
    }

    @Test
    public void noSplashWithoutSource() {
        // With no sl2 keys written, the slot counts as closed and showSplash refuses.
        assertTrue(SplashAdManager.isAdClosed("sl2", activity));
        assertFalse(new SplashAdManager(activity, 2).showSplash(new Recorder(), new Recorder()));
    }

    @Test
    public void popupShowsTheClickAdUntilTapped() {
        // AdPopupManager is a process-wide instance, and its showing flag is checked again after
        // the click.
        AdPopupManager popup = AdPopupManager.getInstance();
        assertFalse("no click-ad source", popup.canShow(activity));
        config().putInt("cl1con", 9).commit();
        assertTrue(popup.canShow(activity));
        // setShowing(true) returns the manager, and the dialog only appears once the main looper
        // has run the posted work.
        popup.setShowing(true).show(new View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The container id is looked up by name at run time through the app's resources.
        ViewGroup ad = (ViewGroup) dialog.findViewById(activity.getResources()
                .getIdentifier("popup_ad_container", "id", activity.getPackageName()));
        // The test expects a tap on the ad view inside the container to dismiss the dialog and
        // clear the manager's showing flag.
        ad.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(popup.isShowing());
    }

    /**
     * Serves both as the splash callback and as the listener passed to showSplash. It only counts
     * calls; the tests read only the errors count.
     */
    static class Recorder extends AdSplashCallBack implements SplashAdManager.SplashAdListener {
        int errors, loaded, dismissed, resumed;

        @Override
        public void onAdDismissed() {
            dismissed++;
        }

        @Override
        public void onAdLoaded(ViewGroup adView, Ads_TongjiData data) {
            loaded++;
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
        }

        @Override
        public void onError(String reason, int code) {
            errors++;
        }

        @Override
        public void onGetStatusCode(int progress, int status, String extra) {
        }

        @Override
        public void resumeGameAfterSplash() {
            resumed++;
        }
    }
}
