/*
 * Shared helpers for the grid tests. resetState clears static flags that persist between tests.
 * cloneApp registers a launchable package with Robolectric's package manager and adds it to a
 * virtual user through AppConstants. startMain launches MainActivity from the app's launch Intent.
 * The remaining helpers find the grid, its adapter, a tile, and a child view by resource name.
 * cloneApp must run before startMain so that the grid is built with the clones.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/** Device apps cloned into virtual users, and the main screen started from its launcher Intent. */
final class GridTestSupport {
    private GridTestSupport() {
    }

    /**
     * Every test calls this first because these statics outlive a single test; editUid -1 means no
     * grid is being edited, and a null recommNum leaves no recommended tiles.
     */
    static void resetState() {
        GlobalState.isAnimating = false;
        GlobalState.isAdAnimating = false;
        GlobalState.editUid = -1;
        MainActivity.deleteOnBack = false;
        AppShortcutGridAdapter.recommNum = null;
    }

    /** Puts a launchable app on the device (its apk a real file) and clones it into user uid. */
    static void cloneApp(String pkg, String label, int uid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        // The apk file also marks a package that is already set up: cloning the same package into
        // a second user skips the install and only adds it to that user.
        if (!apk.exists()) {
            FileOutputStream out = new FileOutputStream(apk);
            // Two bytes are written so that sourceDir points at a real, non-empty file.
            out.write(new byte[]{'P', 'K'});
            out.close();
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.sourceDir = apk.getPath();
            pi.applicationInfo.nonLocalizedLabel = label;
            ShadowPackageManager spm = shadowOf(app.getPackageManager());
            spm.installPackage(pi);
            // A MAIN/LAUNCHER activity is registered so that the package resolves as launchable.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
        AppConstants constants = AppConstants.getInstance();
        // init runs on every call, and a null from addApp fails the test as a clone that did not
        // happen.
        constants.init(app);
        assertNotNull(constants.addApp(pkg, uid, false));
    }

    static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Work posted during setup is run, and the activities started along the way are discarded,
        // so each test sees only the starts it causes.
        ShadowLooper.idleMainLooper();
        drainStarted(activity);
        return activity;
    }

    static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(activity.getResources()
                .getIdentifier("gv_useapp", "id", activity.getPackageName()));
    }

    static AppShortcutGridAdapter adapter(Activity activity) {
        return (AppShortcutGridAdapter) grid(activity).getAdapter();
    }

    /** The tile the grid shows at position (made by the adapter when the grid has not laid it out). */
    static View tile(Activity activity, int position) {
        GridView grid = grid(activity);
        // The child index is relative to the first visible position; when the grid has not laid
        // that position out, the adapter makes a detached cell with the grid as its parent.
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return child != null ? child : grid.getAdapter().getView(position, null, grid);
    }

    static View find(View tile, String idName) {
        return tile.findViewById(tile.getResources().getIdentifier(idName, "id",
                tile.getContext().getPackageName()));
    }

    /** Forgets the activities started so far. */
    static void drainStarted(Activity activity) {
        // getNextStartedActivity removes each Intent as it returns it, so looping until null
        // empties the queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }
}
