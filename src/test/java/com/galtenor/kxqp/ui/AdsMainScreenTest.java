/*
 * Tests the main screen's banner carousel and opening splash, both configured only through
 * SharedPreferences read at start. "adSwitcher" holds the ad sources, "extractInfo" the billing
 * type and first start, and "adSwitcherTime" the last splash time. Each test writes the prefs,
 * starts MainActivity, and advances the main looper by milliseconds to drive auto-play and
 * countdowns. Sources added to the factory's unavailable set fail to load, which reaches the
 * fallback and failure-count paths; the set is cleared after each test.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galtenor.kxqp.ShareActivity;
import com.galtenor.kxqp.ads.network.StandInAdsFactory;
import com.galtenor.kxqp.ui.ads.AdSlot;
import com.galtenor.kxqp.ui.view.CarouselBanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Banner carousel and opening splash of the main screen, driven by "adSwitcher". */
@RunWith(RobolectricTestRunner.class)
public class AdsMainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 300 ms lets posted setup work and the first ad loads run before any assertion.
        idle(300);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    @After
    public void reset() {
        StandInAdsFactory.unavailable.clear();
    }

    @Test
    public void carouselHoldsConfiguredPagesWithFallbackAndTheSharePage() {
        // b_total 2 declares two banner slots; slot n reads bl{n}con as its source and bl{n}pos as
        // its position, and bl2con2 and bl2con3 give slot 2 further sources.
        prefs("adSwitcher").edit().putInt("b_total", 2)
                .putInt("bl1con", 11).putInt("bl1pos", 1)
                .putInt("bl2con", 12).putInt("bl2pos", 2).putInt("bl2con2", 13).putInt("bl2con3", 14)
                .commit();
        // Source 12 fails, so slot 2 moves on to con2 (13) with retryCount 1, and con3 (14) is
        // never needed.
        StandInAdsFactory.unavailable.add(12);
        start();

        CarouselBanner banner = (CarouselBanner) view("cb");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Two ad pages plus the share page make 3, and the share page takes position 3, after the
        // two configured ones.
        assertEquals(3, banner.getCount());
        assertEquals(11, banner.getSlot(0, false).getAd_source());
        AdSlot fallback = banner.getSlot(1, false);
        assertEquals("source 12 failed, con2 serves", 13, fallback.getAd_source());
        assertEquals(1, fallback.retryCount);
        AdSlot share = banner.getSlot(2, false);
        assertEquals(3, share.position);
        // The carousel starts on the share page at index 2; one interval wraps it to 0, and a
        // second shows page 1 with Ad 13's title.
        assertEquals("the share page stays on screen while ads arrive", 2, banner.getCurrentItem());
        assertEquals(share.texts.get(0), text("adv_title"));

        idle(banner.interval);
        assertEquals("auto-play turns the page", 0, banner.getCurrentItem());
        idle(banner.interval);
        assertEquals("Ad 13", text("adv_title"));
        assertEquals(activity.getString(activity.getResources().getIdentifier("ic_ad_baidu", "string",
                app.getPackageName())), text("adv_but"));

        // Stopping auto-play keeps the page fixed, so the click reaches the share page's view,
        // which opens ShareActivity.
        banner.stop();
        share.view.performClick();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noConfigurationShowsOnlyTheSharePage() {
        start();
        CarouselBanner banner = (CarouselBanner) view("cb");
        assertEquals(1, banner.getCount());
        // With nothing configured, the only page is the share page, whose source is -1 and whose
        // button shows ic_share.
        assertEquals(-1, banner.getSlot(0, false).getAd_source());
        assertEquals(activity.getString(activity.getResources().getIdentifier("ic_share", "string",
                app.getPackageName())), text("adv_but"));
    }

    @Test
    public void paidUserSeesNoBanner() {
        // Billing type 2 hides the banner even though a source is configured.
        prefs("extractInfo").edit().putInt("gameCenterBillingType", 2).commit();
        prefs("adSwitcher").edit().putInt("b_total", 1).putInt("bl1con", 11).commit();
        start();
        assertEquals(View.GONE, view("cb").getVisibility());
    }

    private void configureSplash() {
        // First start and last splash are both set two hours back; sl1con makes 21 the splash
        // source, and sl1time is set to 1.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        prefs("extractInfo").edit().putLong("firstStartTime", twoHoursAgo).commit();
        prefs("adSwitcherTime").edit().putLong("lasttime", twoHoursAgo).commit();
        prefs("adSwitcher").edit().putInt("sl1con", 21).putInt("sl1time", 1).commit();
    }

    @Test
    public void splashCountsDownThenMainScreenFollows() {
        configureSplash();
        start();
        assertEquals(View.VISIBLE, view("rsplash").getVisibility());
        assertEquals(View.VISIBLE, view("tv_jump").getVisibility());
        assertTrue(((android.view.ViewGroup) view("adsRl")).getChildCount() > 0);
        // After 2 s the skip label ends in 3; by 6 s in total the splash is gone, the main layout
        // is visible, and sl1failedcount is written as 0.
        idle(2000);
        assertTrue(text("tv_jump"), text("tv_jump").endsWith("3"));
        assertEquals(View.VISIBLE, view("rsplash").getVisibility());

        idle(4000);
        assertEquals(View.GONE, view("rsplash").getVisibility());
        assertEquals(View.VISIBLE, view("full_layout").getVisibility());
        assertEquals(0, prefs("adSwitcher").getInt("sl1failedcount", -1));
    }

    @Test
    public void skipShowsMainScreenAtOnce() {
        configureSplash();
        start();
        // Tapping tv_jump skips the rest of the countdown.
        view("tv_jump").performClick();
        idle(500);
        assertEquals(View.GONE, view("rsplash").getVisibility());
    }

    @Test
    public void failingSplashSourceGoesStraightOnAndCountsTheFailure() {
        configureSplash();
        // With source 21 unavailable, the splash is passed within 500 ms and sl1failedcount rises
        // to 1, while the banner view is still built.
        StandInAdsFactory.unavailable.add(21);
        start();
        idle(500);
        assertEquals(View.GONE, view("rsplash").getVisibility());
        assertEquals(1, prefs("adSwitcher").getInt("sl1failedcount", 0));
        assertNotNull(view("cb"));
    }
}
