/*
 * Drives the launching of cloned apps, either by tapping a grid tile or by calling startApp on a
 * separately built adapter, and checks the Intent that Robolectric records as started. Each test
 * clones apps into virtual users through GridTestSupport before starting the main screen, so the
 * grid is built with them. Packages listed in the lock preferences must divert to the lock screen,
 * carrying the package, user and path. The unlock of a 64-bit clone is then followed through
 * LockActivity to the companion package.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galtenor.kxqp.AppConstants;

import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.LockActivity;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 3: tapping a tile starts the cloned app through the platform for the tile's user. */
@RunWith(RobolectricTestRunner.class)
public class GridLaunchTest {

    @Before
    public void setUp() throws Exception {
        // Shared static flags are cleared so that animation or edit state left by an earlier test
        // cannot block the taps here.
        GridTestSupport.resetState();
        GridTestSupport.cloneApp("com.example.alpha", "Alpha", 0);
        GridTestSupport.cloneApp("com.example.beta", "Beta", 0);
    }

    @Test
    public void tapOnTileStartsItsAppAndEndsTheLaunchAnimation() {
        MainActivity activity = GridTestSupport.startMain();
        AppShortcutGridAdapter adapter = GridTestSupport.adapter(activity);
        assertEquals(2, adapter.getCount());
        // tile() returns the laid-out child, or a cell the adapter makes on demand, so the click
        // runs the same listener either way.
        View tile = GridTestSupport.tile(activity, 1);
        GaltenorAppInfo beta = (GaltenorAppInfo) adapter.getItem(1);
        assertEquals("com.example.beta", beta.getAppPackageName());

        tile.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the platform started the app", started);
        assertEquals("com.example.beta", started.getComponent().getPackageName());
        // The launch animation is set on the tile itself right after the start.
        assertNotNull("launch animation runs", tile.getAnimation());

        // Advancing the main looper by 61 seconds runs every callback posted for up to that time,
        // so the animation must be cleared within that span; the exact delay is not fixed by the
        // test.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull("launch animation ended", tile.getAnimation());
    }

    @Test
    public void shortcutStartUsesTheTileUser() throws Exception {
        // Gamma exists only in user 1, so a successful start can only have used that user.
        GridTestSupport.cloneApp("com.example.gamma", "Gamma", 1);
        MainActivity activity = GridTestSupport.startMain();
        // getAppsByTypeAndUid(-1, 1) is read here as the apps of user 1; Gamma is the only one, so
        // index 0 is Gamma.
        GaltenorAppInfo gamma = InitialData.getInstance(activity).getAppsByTypeAndUid(-1, 1).get(0);
        assertEquals(1, gamma.getUid());

        // as ShortCutActivity.startGameApp does
        AppShortcutGridAdapter adapter = new AppShortcutGridAdapter(activity);
        // These fields are set the way ShortCutActivity.startGameApp sets them before calling
        // startApp; splashPostion and splshCallback are used as named.
        adapter.splashPostion = 3;
        adapter.splshCallback = adapter.new SplashCallback();
        adapter.startApp(gamma);
        // startApp may post its work, so the looper is drained before the started Intent is read.
        ShadowLooper.idleMainLooper();

        // the platform refuses a package its user does not have: the start proves user 1 was used
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.gamma", started.getComponent().getPackageName());
    }

    @Test
    public void lockedAppGoesToTheLockScreenFirst() throws Exception {
        GridTestSupport.cloneApp("com.example.gamma", "Gamma", 1);
        MainActivity activity = GridTestSupport.startMain();
        // The lock list is one semicolon-separated string of packages under lock_app_package;
        // commit writes it synchronously, so it is in place before the tap.
        activity.getSharedPreferences("lock_app", Context.MODE_MULTI_PROCESS).edit()
                .putString("lock_app_package", "com.example.gamma;com.example.alpha").commit();

        // Tapping Alpha's tile yields the show_lock_app Intent aimed at this app's own package,
        // with Alpha as packageName.
        GridTestSupport.tile(activity, 0).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals("show_lock_app", lock.getAction());
        assertEquals(activity.getPackageName(), lock.getPackage());
        assertEquals("com.example.alpha", lock.getStringExtra("packageName"));
        // The lock Intent is the only start: the app itself waits for the PIN.
        assertNull("the app itself is not started", shadowOf(activity).getNextStartedActivity());

        AppShortcutGridAdapter adapter = new AppShortcutGridAdapter(activity);
        // startApp diverts in the same way, and the lock Intent carries the clone's user as uid 1.
        adapter.startApp(InitialData.getInstance(activity).getAppsByTypeAndUid(-1, 1).get(0));
        lock = shadowOf(activity).getNextStartedActivity();
        assertEquals("show_lock_app", lock.getAction());
        assertEquals(1, lock.getIntExtra("uid", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The right PIN starts a locked 64-bit clone through the .b64 companion, as its unlocked tile does. */
    @Test
    public void unlockingA64BitCloneStartsItThroughTheCompanion() throws Exception {
        // Gamma is first cloned as 32-bit, then removed and added back with the last flag true;
        // the lock Intent is then expected to carry arm64.
        GridTestSupport.cloneApp("com.example.gamma", "Gamma", 0);
        AppConstants.getInstance().removeApp("com.example.gamma", 0, false);
        assertNotNull(AppConstants.getInstance().addApp("com.example.gamma", 0, true));
        MainActivity activity = GridTestSupport.startMain();
        activity.getSharedPreferences("lock_app", Context.MODE_MULTI_PROCESS).edit()
                .putString("lock_app_package", "com.example.gamma").putString("lock_app_pin", "4321").commit();

        // Gamma is the third clone in user 0, so its tile sits at position 2.
        GridTestSupport.tile(activity, 2).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertTrue(lock.getBooleanExtra("arm64", false));
        LockActivity unlock = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        // The lock screen is walked by child index: the content root's first child holds a form
        // whose first child is the PIN field and whose second is the confirm button, so a layout
        // change there breaks this lookup.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) unlock.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup form = (ViewGroup) scroll.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("4321");
        form.getChildAt(1).performClick();
        Intent start = shadowOf(unlock).getNextStartedActivity();
        // The unlocked start goes to PermissionRequestActivity in the package named by the app
        // package plus .b64, with type 2, the package, the path copied from the lock Intent, and
        // user 0.
        assertEquals(new ComponentName(activity.getPackageName() + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity"), start.getComponent());
        assertEquals(2, start.getIntExtra("type", -1));
        assertEquals("com.example.gamma", start.getStringExtra("pkg"));
        assertEquals(lock.getStringExtra("path"), start.getStringExtra("path"));
        assertEquals(0, start.getIntExtra("uid", -1));
    }
}
