/*
 * Drives MainActivity under Robolectric with three packages installed on the shadow package
 * manager and registered as clones, two for user 0 and one for user 1, then checks what the main
 * and clone grids show. It also checks how install broadcasts, the add-apps service, dialogs, the
 * menu and edit mode change the screen. setUp resets static flags and attaches the platform before
 * any clone is added, and launch starts the activity from the app's own launcher Intent and drains
 * due main-looper work. Tests that wait on work done off the main looper poll: they alternate
 * short real sleeps with looper idling until the expected state appears or 100 rounds pass.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.GlobalState;
import com.galtenor.kxqp.ui.multiple.CustomGridView;
import com.galtenor.kxqp.ui.multiple.GridviewContainerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, started from MainActivity's launcher Intent, with two apps cloned for user 0
 * and one for user 1 (test packages installed into the device package manager first).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * MUSIC is never installed in setUp; the tests that need it install it on the device first, so
     * it is present but has no clone until the test adds one.
     */
    static final String NOTES = "org.example.notes", CHAT = "org.example.chat",
            MAPS = "org.example.maps", MUSIC = "org.example.music";

    /**
     * A fresh Application per test; activity is set by launch and read by view, so view only works
     * after launch.
     */
    Application app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a test, so an edit mode (-1 means no grid is being edited),
        // pending animation or delete mode left by an earlier test would otherwise change what
        // this one sees.
        GlobalState.editUid = -1;
        GlobalState.installAnimating = false;
        GlobalState.addAnimating = false;
        MainActivity.deleteOnBack = false;
        com.galtenor.kxqp.GameUtil.setPlatformLoaded(false); // a new Application each test: attach the platform to it
        MainActivity.loadPlatform(app);
        // The packages must be on the device before addApp is called, and each addApp is asserted
        // non-null; MAPS goes to user 1 so it lands on a clone page rather than the main grid.
        device(NOTES, "Notes");
        device(CHAT, "Chat");
        device(MAPS, "Maps");
        AppConstants constants = AppConstants.getInstance();
        constants.init(app);
        assertNotNull(constants.addApp(NOTES, 0, false));
        assertNotNull(constants.addApp(CHAT, 0, false));
        assertNotNull(constants.addApp(MAPS, 1, false));
    }

    /** Installs a package on the device, with an apk file and a launcher activity. */
    void device(String pkg, String label, String... permissions) throws Exception {
        // A zero-byte file is created so that sourceDir names a file that exists; its content is
        // never filled.
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        new FileOutputStream(apk).close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // With no permissions passed this is an empty array, so only the usage-access test's
        // package requests anything.
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity named pkg + ".Main" lets launch Intents for the package resolve; the
        // tap and query tests read the package of the started component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    MainActivity launch() {
        // Using the package manager's launch Intent gives MainActivity the same action and
        // category as a start from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // 100 ms of looper time lets posted work such as hiding the splash and filling the grids
        // run before any assertion.
        idle(100);
        return activity;
    }

    static void idle(long ms) {
        // Only advances the main looper's clock and runs due tasks; it does not pass real time,
        // which is why the polling loops also call Thread.sleep.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    <T extends View> T view(String id) {
        // Ids are looked up by resource name, and T is inferred from the caller's assignment, so a
        // view of the wrong type fails with ClassCastException at the call site.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    /** Names on the tiles of a grid, as its adapter draws them. */
    static List<String> names(GridView grid) {
        List<String> texts = new ArrayList<>();
        // Passing null as convertView makes the adapter build a fresh tile for each position, so
        // the list holds every visible text of every tile in adapter order, possibly more than one
        // per tile.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            collect(grid.getAdapter().getView(i, null, grid), texts);
        }
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // Only VISIBLE TextViews count, so hidden labels stay out of the list; GONE and INVISIBLE
        // are skipped alike.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so leaf views end the recursion without
        // a separate check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void openShowsUserZeroAppsInMainGridAndUserOneInCloneGrid() {
        launch();
        // Splash GONE and the full layout VISIBLE show that startup finished within launch's 100
        // ms idle.
        assertEquals(View.GONE, view("rsplash").getVisibility());
        assertEquals(View.VISIBLE, view("full_layout").getVisibility());
        List<String> main = names((GridView) view("gv_useapp"));
        assertTrue(main.toString(), main.contains("Notes") && main.contains("Chat"));
        assertFalse(main.contains("Maps"));
        GridviewContainerLayout clones = view("layout_container");
        // Only user 1 holds a clone outside user 0, so exactly one clone page exists, tagged with
        // its user id as a string.
        assertEquals(1, clones.getGridViewListSize());
        CustomGridView user1 = clones.getGridView(0);
        assertEquals("1", user1.getTag());
        assertEquals(1, user1.getList().size());
        // Checked with contains, so extra text on the tile around the label does not fail the
        // test.
        assertTrue(names(user1).toString(), names(user1).get(0).contains("Maps"));
        TextView tile = (TextView) user1.getAdapter().getView(0, null, user1);
        // Index 1 of getCompoundDrawables is the top drawable, the icon shown above the label.
        assertNotNull("icon", tile.getCompoundDrawables()[1]);
        assertEquals("share entry off while no clone takes shares", PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(app, "com.galtenor.kxqp.ShareCenterActivity")));
    }

    /** The install broadcast installs through the platform and MSG_INSTALL_OVER shows the app. */
    @Test
    public void installBroadcastAddsThirdApp() throws Exception {
        // Installed before launch but not cloned, so Music appears in the grid only after the
        // broadcast is handled.
        device(MUSIC, "Music");
        launch();
        GridView grid = installMusic();
        assertTrue(names(grid).toString(), names(grid).contains("Music"));
        assertTrue(AppConstants.getInstance().hasRecord(MUSIC, -1, 1, 0));
        // Robolectric starts each test without a latest dialog, so null means the install showed
        // none.
        assertNull("no usage-access dialog for an app that does not ask for it", ShadowDialog.getLatestDialog());
    }

    GridView installMusic() throws Exception {
        // The action is this package's name plus the ACTION_INSTALL suffix, the action the
        // receiver test looks for among registered receivers.
        Intent install = new Intent(app.getPackageName() + AppConstants.ACTION_INSTALL);
        install.putExtra("type", AppConstants.TYPE_INSTALL);
        install.putExtra("user", 0);
        install.putExtra("pkg", MUSIC);
        app.sendBroadcast(install);
        GridView grid = view("gv_useapp");
        // Up to 100 rounds of a 20 ms sleep and 100 ms of looper time; it stops once the tile
        // appears and otherwise returns the grid anyway, leaving the caller's assertion to fail.
        for (int i = 0; i < 100 && !names(grid).contains("Music"); i++) {
            Thread.sleep(20);
            idle(100);
        }
        // Extra looper time after the tile appears lets delayed work run, such as the usage-access
        // dialog the next test expects.
        idle(1500);
        return grid;
    }

    /** The install receiver takes this app's broadcasts only, once even after the first paid resume, and leaves with the screen. */
    @Test
    public void installReceiverIsThisAppsOnlyAndRegisteredOnce() {
        // Billing type 2 is stored before the activity is created, so its resume runs the paid
        // path that must not register the receiver a second time.
        app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).edit().putInt("gameCenterBillingType", 2).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(100);
        List<ShadowApplication.Wrapper> install = installReceivers();
        assertEquals(1, install.size());
        // Masking with the flag checks only the not-exported bit, whatever other flags were
        // passed.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, install.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        // The full lifecycle down to destroy must leave no install receiver registered.
        c.pause().stop().destroy();
        assertTrue(installReceivers().isEmpty());
    }

    List<ShadowApplication.Wrapper> installReceivers() {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Receivers are matched by the action in their filter, not by class, so any registered
            // listener for the install action is counted.
            if (w.intentFilter.hasAction(app.getPackageName() + AppConstants.ACTION_INSTALL)) {
                found.add(w);
            }
        }
        return found;
    }

    /** An installed-query broadcast with an apk path and no package installs that apk for user 0 and ends the install. */
    @Test
    public void installedQueryWithOnlyAnApkPathInstallsIt() throws Exception {
        device(MUSIC, "Music");
        launch();
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are captured so the loop can stop on the first one;
        // the previous handler is restored in finally so later tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Set to true as if an install were running; the screen clearing it is the sign that
            // the install ended.
            GlobalState.addAnimating = true;
            app.sendBroadcast(new Intent(app.getPackageName() + AppConstants.ACTION_INSTALL)
                    .putExtra("type", AppConstants.TYPE_QUERY_INSTALLED)
                    .putExtra("apkPath", new File(app.getFilesDir(), MUSIC + ".apk").getPath()));
            for (int i = 0; i < 100 && GlobalState.addAnimating && crashes.isEmpty(); i++) {
                Thread.sleep(20);
                idle(100);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertFalse("install over", GlobalState.addAnimating);
        assertTrue(com.galtenor.kxqp.PlatSdk.getInstance().isInstalled(app, MUSIC, 0));
    }

    /** A queried app is installed and, once its install is over, started: the app just added, not the last by name. */
    @Test
    public void queryDoneAddStartsTheAppJustAdded() throws Exception {
        device(MUSIC, "Music");
        launch();
        com.galtenor.kxqp.GameExtra game = new com.galtenor.kxqp.GameExtra();
        game.packageName = MUSIC;
        app.sendBroadcast(new Intent(app.getPackageName() + AppConstants.ACTION_INSTALL)
                .putExtra("type", AppConstants.TYPE_QUERY_DONE).putExtra("game", game).putExtra("pay", false));
        Intent started = null;
        // getNextStartedActivity removes the Intent it returns, so the first started activity is
        // kept; if none starts, started stays null and the next assertion fails with
        // NullPointerException.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            idle(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MUSIC, started.getComponent().getPackageName());
    }

    /** An add through SmtServService shows the app in its grid and leaves the menu button as it was. */
    @Test
    public void addAppsWithTheScreenOpenShowsTheAppAndKeepsTheMenuButton() throws Exception {
        device(MUSIC, "Music");
        launch();
        // The static state is reset because an earlier test's service run could leave it changed.
        com.galtenor.kxqp.SmtServService.state = 0;
        org.robolectric.android.controller.ServiceController<com.galtenor.kxqp.SmtServService> service =
                Robolectric.buildService(com.galtenor.kxqp.SmtServService.class,
                        new Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", MUSIC)).create();
        // startCommand with flags 0 and start id 1 delivers the addApps Intent to the created
        // service.
        service.startCommand(0, 1);
        GridView grid = view("gv_useapp");
        for (int i = 0; i < 100 && !names(grid).contains("Music"); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(names(grid).toString(), names(grid).contains("Music"));
        // The tag stays "ib_menuorcontent" rather than "edit_over", the tag the edit-mode test
        // sees while a grid is edited.
        assertEquals("ib_menuorcontent", view("ib_menuorcontent").getTag());
        service.destroy();
    }

    /** Usage access not yet granted (a fresh device) and the new app asks for it. */
    @Test
    public void usageAccessDialogAfterInstallOpensSettings() throws Exception {
        device(MUSIC, "Music", Manifest.permission.PACKAGE_USAGE_STATS);
        // MODE_DEFAULT leaves usage access ungranted, which together with the requested permission
        // makes the dialog show after install.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        launch();
        installMusic();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains(text("usages_stats_message")));
        // Clicks the view carrying the dialog's jump label, found by its visible text.
        click(dialog, text("usages_stats_jump"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ratingDialogThreeDaysAfterEnteringOpensRatingPage() {
        SharedPreferences prefs = app.getSharedPreferences("chargelockSwitcher", Context.MODE_MULTI_PROCESS);
        // Four days ago: 4 * 24 * 3600 is 345600 as an int, and multiplying by 1000L gives
        // 345,600,000 ms as a long, so no int overflow.
        prefs.edit().putInt("gradeDialog", 1).putLong("newuserEnterTime",
                System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains(text("cm_content1")));
        // The flag drops from 1 to 0 once the dialog shows, so it is asked only once.
        assertEquals("shown once", 0, prefs.getInt("gradeDialog", -1));
        click(dialog, text("praise"));
        assertFalse(dialog.isShowing());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String[] urls = app.getResources().getStringArray(
                app.getResources().getIdentifier("arr_encourageurl", "array", app.getPackageName()));
        // The first entry of arr_encourageurl is expected because the Play Store is not installed
        // on the shadow device.
        assertEquals("no Play Store: the web page", urls[0], page.getDataString());
    }

    @Test
    public void noRatingDialogWithinThreeDays() {
        SharedPreferences prefs = app.getSharedPreferences("chargelockSwitcher", Context.MODE_MULTI_PROCESS);
        // Two days (172,800,000 ms) is inside the three-day wait, so no dialog shows and the flag
        // stays 1.
        prefs.edit().putInt("gradeDialog", 1).putLong("newuserEnterTime",
                System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, prefs.getInt("gradeDialog", -1));
    }

    /** Each menu entry (and the lock button) starts an Intent that resolves to its screen. */
    @Test
    public void menuItemsOpenTheirScreens() {
        launch();
        // Each pair holds a view id name and the activity class its Intent must resolve to.
        String[][] items = {{"leftmenu_TaskManager", TaskManagerActivity.class.getName()},
                {"leftmenu_setting", MoreSettingActivity.class.getName()},
                {"leftmenu_feedback", FeedbackActivity.class.getName()},
                {"leftmenu_encourage", GradeActivity.class.getName()},
                {"leftmenu_about", AboutActivity.class.getName()},
                {"leftmenu_advanced", PayNavActivity.class.getName()},
                {"ib_lock", LockActivity.class.getName()}};
        for (String[] item : items) {
            View button;
            if (item[0].equals("ib_lock")) {
                button = view("ib_lock");
                // The lock button is GONE without the privilege, but performClick still runs its
                // listener, so its Intent is checked too.
                assertEquals("lock needs the privilege", View.GONE, button.getVisibility());
            } else {
                // The menu is opened again for every entry.
                view("ib_menuorcontent").performClick();
                PopupWindow menu = shadowOf(app).getLatestPopupWindow();
                assertTrue(menu.isShowing());
                // The id names a view inside the menu row; visibility and the click are checked on
                // its parent.
                button = (View) menu.getContentView().findViewById(id(item[0])).getParent();
                boolean hidden = item[0].equals("leftmenu_setting");
                assertEquals(item[0], hidden ? View.GONE : View.VISIBLE, button.getVisibility());
            }
            button.performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertNotNull(item[0], next);
            // Resolving through the package manager accepts either an explicit or an implicit
            // Intent, as long as it reaches the expected class.
            assertEquals(item[0], item[1], app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }
    }

    /** Long-press on a clone tile enters edit mode, a tap there removes the app, Back leaves. */
    @Test
    public void editModeOfCloneGridAndBack() {
        launch();
        GridviewContainerLayout clones = view("layout_container");
        CustomGridView user1 = clones.getGridView(0);
        // The click listeners are called directly with a null view and position 0, the only tile
        // on the user 1 page.
        user1.getOnItemClickListener().onItemClick(user1, null, 0, 0);
        assertEquals("tap starts the clone", MAPS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The 500 ms idle lets the switch into edit mode finish before its state is checked.
        user1.getOnItemLongClickListener().onItemLongClick(user1, null, 0, 0);
        idle(500);
        assertEquals(1, GlobalState.editUid);
        View menuButton = view("ib_menuorcontent");
        assertEquals("edit_over", menuButton.getTag());
        // The same tap that started the clone now removes it, since the grid is in edit mode.
        user1.getOnItemClickListener().onItemClick(user1, null, 0, 0);
        assertFalse(AppConstants.getInstance().hasRecord(MAPS, -1, 0, 1));
        assertTrue(user1.getList().isEmpty());

        activity.onBackPressed();
        idle(500);
        assertEquals(-1, GlobalState.editUid);
        assertEquals("ib_menuorcontent", menuButton.getTag());
        // The empty page goes only once edit mode ends, not when its last app is removed.
        assertEquals("empty clone page removed", 0, clones.getGridViewListSize());
        assertFalse(activity.isFinishing());

        // In delete mode the first Back only clears deleteOnBack; only the second Back finishes
        // the activity.
        activity.setDeleteMode(true);
        activity.onBackPressed();
        idle(100);
        assertFalse("Back leaves delete mode", MainActivity.deleteOnBack);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    String text(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static void click(Dialog dialog, String label) {
        List<View> found = new ArrayList<>();
        // The raw cast is needed because findViewsWithText takes an ArrayList<View>; found already
        // is one.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List) found, label,
                View.FIND_VIEWS_WITH_TEXT);
        // When the label matches more than one view, the last in traversal order is clicked; no
        // match throws IndexOutOfBoundsException.
        found.get(found.size() - 1).performClick();
    }
}
