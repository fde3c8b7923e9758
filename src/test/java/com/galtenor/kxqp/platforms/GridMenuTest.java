/*
 * Exercises what a tile does besides a plain launch: the long-press popup, delete mode, the
 * pre-to-list install request, the entry animation and the busy-grid toast. Every test starts with
 * Alpha and Beta cloned into user 0 and the main screen launched. Most steps act through
 * Robolectric shadows for popups, dialogs, broadcasts and toasts, and advance the main looper so
 * that posted animations finish. Order matters in several tests: a dialog is dismissed before the
 * next menu opens, and static flags such as GlobalState.editUid and MainActivity.deleteOnBack are
 * read by the app between steps.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.multiple.MultiAnimationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** Job 4: the tile's long-press menu, delete mode, the tile animations and the toast. */
@RunWith(RobolectricTestRunner.class)
public class GridMenuTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        GridTestSupport.resetState();
        GridTestSupport.cloneApp("com.example.alpha", "Alpha", 0);
        GridTestSupport.cloneApp("com.example.beta", "Beta", 0);
        activity = GridTestSupport.startMain();
    }

    /**
     * Long-presses the tile, picks the menu entry whose view tag equals item, and checks that the
     * pick also closes the popup; the popup is taken as the latest one the application shadow saw.
     */
    private void chooseFromMenu(View tile, String item) {
        assertTrue(tile.performLongClick());
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewWithTag(item).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void longPressMenuAddsShortcutAndUninstalls() {
        AppShortcutGridAdapter adapter = GridTestSupport.adapter(activity);
        // Beta's dialog left with Back: Alpha's menu then asks about Alpha.
        chooseFromMenu(GridTestSupport.tile(activity, 1), "menu_add_shortcut");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        chooseFromMenu(GridTestSupport.tile(activity, 0), "menu_add_shortcut");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add a shortcut of Alpha to the home screen?",
                shadowOf(dialog).getMessage().toString());
        // Confirming creates only Alpha's shortcut; Beta's dismissed dialog leaves none.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(GameUtil.hasShortcut(activity, "Alpha"));
        assertFalse(GameUtil.hasShortcut(activity, "Beta"));

        // Uninstall removes Alpha from user 0 only, and the adapter then holds one item, Beta at
        // position 0.
        chooseFromMenu(GridTestSupport.tile(activity, 0), "menu_uninstall");
        ShadowLooper.idleMainLooper();
        assertFalse(PlatSdk.getInstance().isInstalled(activity, "com.example.alpha", 0));
        assertTrue(PlatSdk.getInstance().isInstalled(activity, "com.example.beta", 0));
        assertEquals(1, adapter.getCount());
        assertEquals("com.example.beta", ((GaltenorAppInfo) adapter.getItem(0)).getAppPackageName());
    }

    @Test
    public void deleteModeUninstallsOnTapAndEndsOnDeleBroadcast() {
        // the private-space grid, built as MainFragment builds its adapter
        AppShortcutGridAdapter adapter = new AppShortcutGridAdapter(activity);
        adapter.isPrivate = true;
        adapter.addList(InitialData.getInstance(activity).getInstalledApps());
        // On the private grid a long-press enters delete mode instead of opening the popup, and
        // sets deleteOnBack so that Back ends it.
        assertTrue(adapter.getView(0, null, null).performLongClick());
        assertTrue(adapter.isDeleState);
        assertTrue(MainActivity.deleteOnBack);
        // getView is called again so that the new cell reflects delete state: the edit_item mark
        // is visible and carries a shake animation.
        View tile = adapter.getView(0, null, null);
        View mark = GridTestSupport.find(tile, "edit_item");
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertNotNull("the delete mark shakes", mark.getAnimation());

        // In delete mode a tap uninstalls the app instead of launching it.
        tile.performClick();
        assertFalse(PlatSdk.getInstance().isInstalled(activity, "com.example.alpha", 0));
        assertEquals(1, adapter.getCount());

        // The adapter's receiver handles the dele broadcast by clearing isDeleState and
        // deleteOnBack, so the next cell it makes hides the mark again.
        activity.onBackPressed();   // sends <package>.action.dele while deleteOnBack
        ShadowLooper.idleMainLooper();
        assertFalse(adapter.isDeleState);
        assertFalse(MainActivity.deleteOnBack);
        assertEquals(View.GONE, GridTestSupport.find(adapter.getView(0, null, null), "edit_item").getVisibility());
        // The receiver this hand-built adapter registered on the activity is unregistered at the
        // end of the test.
        activity.unregisterReceiver(adapter.receiver);
    }

    @Test
    public void preToListTileIsSentToItsUserWhileItsAnimationRunsThenEnds() {
        AppShortcutGridAdapter adapter = GridTestSupport.adapter(activity);
        GaltenorAppInfo beta = (GaltenorAppInfo) adapter.getItem(1);
        // With preToList set, a tap sends the app to its user instead of launching it, and clears
        // the flag at once.
        beta.setPreToList(true);
        View tile = adapter.getView(1, null, null);
        tile.performClick();
        assertFalse(beta.isPreToList());

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The install request is the last broadcast sent; it carries TYPE_INSTALL, the package,
        // user 0, and isArm64 false because Beta was cloned as 32-bit.
        Intent install = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + AppConstants.ACTION_INSTALL, install.getAction());
        assertEquals(AppConstants.TYPE_INSTALL, install.getIntExtra("type", -1));
        assertEquals("com.example.beta", install.getStringExtra("pkg"));
        assertEquals(0, install.getIntExtra("user", -1));
        assertFalse(install.getBooleanExtra("isArm64", true));
        View icon = GridTestSupport.find(tile, "item_app_icon");
        assertNotNull(icon.getAnimation());
        assertTrue(MultiAnimationManager.getInstance().isAnimating);

        // 500 ms of looper time lets the icon animation end, which also clears
        // MultiAnimationManager's isAnimating.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(icon.getAnimation());
        assertFalse(MultiAnimationManager.getInstance().isAnimating);
    }

    @Test
    public void addedAppResultThenEntryAnimationUnlocksTheGrid() {
        AppShortcutGridAdapter adapter = GridTestSupport.adapter(activity);
        // the 64-bit companion reports the add as done: MainFragment ends the add animation
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".b64.action.addList.done")
                .putExtra("from", 1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(adapter.getIconAnimation().hasLastUseAnim());

        View last = GridTestSupport.tile(activity, 1);
        // While the entry animation runs, GlobalState.isAnimating is set and a tap starts nothing.
        adapter.lastUseItemAnimation();
        assertTrue("the grid is locked while the new tile comes in", GlobalState.isAnimating);
        GridTestSupport.tile(activity, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second later the new tile shows its hint point, its animation is gone, and both flags
        // are cleared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, GridTestSupport.find(last, "hint_point").getVisibility());
        assertNull(last.getAnimation());
        assertFalse(GlobalState.isAnimating);
        assertFalse(adapter.getIconAnimation().hasLastUseAnim());
    }

    @Test
    public void busyGridShowsItsHintOnceWithoutStacking() {
        // A non-negative editUid marks a clone grid as being edited; two taps and a long-press
        // then show one toast in total, not three, and the value is put back to -1 at the end.
        GlobalState.editUid = 1;   // a clone grid is being edited
        View tile = GridTestSupport.tile(activity, 0);
        tile.performClick();
        tile.performClick();
        assertTrue(tile.performLongClick());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Please wait until the current action is over", ShadowToast.getTextOfLatestToast());
        assertNull("nothing was started", shadowOf(activity).getNextStartedActivity());
        GlobalState.editUid = -1;
    }
}
