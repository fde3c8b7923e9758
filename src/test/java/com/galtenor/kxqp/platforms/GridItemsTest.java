/*
 * Checks how AppShortcutGridAdapter maps grid positions to cells. Each test starts from two apps
 * cloned into user 0 and a freshly launched main screen, then reads the adapter that the grid
 * uses. The first test switches on the optional slots through the adapter's public fields and
 * checks the count, view type, item and cell at every position. The second checks that a tile
 * flagged as still installing ignores taps while other tiles still launch.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The grid's positions: private slot, app tiles, recommended tiles, the "+" tile. */
@RunWith(RobolectricTestRunner.class)
public class GridItemsTest {
    private MainActivity activity;
    private AppShortcutGridAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Static flags outlive a single test in the same JVM, so they are cleared first; a
        // recommNum or editUid left by an earlier test would otherwise change the counts here.
        GridTestSupport.resetState();
        GridTestSupport.cloneApp("com.example.alpha", "Alpha", 0);
        GridTestSupport.cloneApp("com.example.beta", "Beta", 0);
        activity = GridTestSupport.startMain();
        adapter = GridTestSupport.adapter(activity);
    }

    /**
     * Builds a minimal AppInfo for the recommended list, with package and name set to the same
     * string and nothing else filled.
     */
    private static AppInfo recommended(String pkg) {
        AppInfo info = new AppInfo();
        info.packageName = pkg;
        info.name = pkg;
        return info;
    }

    @Test
    public void positionsFollowTheSlotOrder() {
        // Only the two clones exist, so without the optional slots the count is 2 and the
        // positions follow clone order.
        assertEquals(2, adapter.getCount());
        assertEquals("Alpha", ((TextView) GridTestSupport.find(GridTestSupport.tile(activity, 0), "item_app_name")).getText().toString());
        assertEquals("Beta", ((TextView) GridTestSupport.find(GridTestSupport.tile(activity, 1), "item_app_name")).getText().toString());

        adapter.needAddPriv = true;
        AppShortcutGridAdapter.recommNum = new ArrayList<AppInfo>(Arrays.asList(
                recommended("com.example.r1"), recommended("com.example.r2")));
        adapter.needAddPlus = true;
        // The count adds one private slot, two clones, two recommended entries and one plus tile:
        // 1+2+2+1 = 6.
        assertEquals(1 + 2 + 2 + 1, adapter.getCount());
        // Expected type by position: 6 for the private slot at 0, 0 for the clones at 1 and 2, 1
        // for the recommended entries at 3 and 4, and 4 for the plus tile at 5.
        int[] types = {6, 0, 0, 1, 1, 4};
        for (int i = 0; i < types.length; i++) {
            assertEquals("type at " + i, types[i], adapter.getItemViewType(i));
            assertNotNull("a cell at " + i, adapter.getView(i, null, null));
        }
        // The private slot and recommended positions carry no GaltenorAppInfo, so getItem gives
        // null there; position 1 is Alpha because the private slot shifts the clones down by one.
        assertNull(adapter.getItem(0));
        assertEquals("com.example.alpha", ((GaltenorAppInfo) adapter.getItem(1)).getAppPackageName());
        assertNull(adapter.getItem(3));
        assertEquals("Add", ((TextView) GridTestSupport.find(adapter.getView(5, null, null), "item_app_name")).getText().toString());

        // With needRecomm off, the recommended entries drop out even though recommNum is still
        // set: 1+2+1 = 4, and the plus tile moves up to position 3.
        adapter.needRecomm = false;
        assertEquals(4, adapter.getCount());
        assertEquals(4, adapter.getItemViewType(3));
    }

    @Test
    public void lastTileWaitsWhileItsInstallRuns() {
        // Tile 1, the last position, is held while the install runs and starts nothing; tile 0
        // still launches Alpha, so only the last tile is blocked.
        adapter.setInstallingLastUseItem(true);
        GridTestSupport.tile(activity, 1).performClick();
        assertNull("the app still installing is not started", shadowOf(activity).getNextStartedActivity());
        GridTestSupport.tile(activity, 0).performClick();
        assertEquals("com.example.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
