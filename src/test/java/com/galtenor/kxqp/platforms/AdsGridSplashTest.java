/*
 * Checks that tapping a grid tile in MainActivity waits for a splash dialog before launching the
 * cloned app, when the adSwitcher preferences configure splash slot 2. setUp clones one app into
 * tile 0 and starts the activity, and tap() checks that nothing has launched and the splash is
 * showing. The tests then advance the main looper or press skip, and assert that the app starts
 * and the splash closes, including when the splash cannot load.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.kxqp.ads.network.StandInAdsFactory;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A tile tap with splash slot 2 configured shows the splash first, then starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AdsGridSplashTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        GridTestSupport.resetState();
        GridTestSupport.cloneApp("com.example.alpha", "Alpha", 0);
        // Sets sl2con to 31; failedSplashStillStartsTheApp adds this same value to
        // StandInAdsFactory.unavailable.
        RuntimeEnvironment.getApplication().getSharedPreferences("adSwitcher", Context.MODE_MULTI_PROCESS)
                .edit().putInt("sl2con", 31).commit();
        activity = GridTestSupport.startMain();
    }

    @After
    public void tearDown() {
        // unavailable is static, so it is cleared to keep a failure set up by one test from
        // reaching the next.
        StandInAdsFactory.unavailable.clear();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private Dialog tap() {
        GridTestSupport.tile(activity, 0).performClick();
        // Nothing launches at the moment of the tap; the launch is held back until the splash
        // ends.
        assertNull("the app waits for the splash", shadowOf(activity).getNextStartedActivity());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        return splash;
    }

    private void assertAppStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.alpha", started.getComponent().getPackageName());
    }

    @Test
    public void appStartsWhenTheSplashIsOver() {
        Dialog splash = tap();
        idle(Duration.ofSeconds(1));
        // One second into the splash the app has still not started; by six seconds it has, and the
        // dialog has closed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(Duration.ofSeconds(5));
        assertAppStarted();
        assertFalse(splash.isShowing());
    }

    @Test
    public void skipStartsTheAppAtOnce() {
        Dialog splash = tap();
        // Runs the tasks already due, so the splash's views are in place before skip is pressed.
        idle(Duration.ZERO);
        // tv_jump is looked up by resource name, and pressing it launches the app without any
        // further looper time.
        splash.findViewById(activity.getResources().getIdentifier("tv_jump", "id", activity.getPackageName()))
                .performClick();
        assertAppStarted();
    }

    @Test
    public void failedSplashStillStartsTheApp() {
        // Marks the configured value 31 as unavailable, so the splash fails; within one second the
        // app still starts and the dialog closes.
        StandInAdsFactory.unavailable.add(31);
        Dialog splash = tap();
        idle(Duration.ofSeconds(1));
        assertAppStarted();
        assertFalse(splash.isShowing());
    }
}
