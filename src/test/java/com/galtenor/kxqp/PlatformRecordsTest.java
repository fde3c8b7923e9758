/*
 * Robolectric tests of how the app records cloned apps per user: adding them, listing them through
 * InitialData, finding them by game id, updating an install record and removing through
 * UninstallManager, plus a shortcut that falls back to an arm64 record. Every test runs on a fresh
 * Application, so setUp loads the platform into it and re-initialises the shared AppConstants
 * before any record call. Two package names stand for two apps installed on the device.
 */
package com.galtenor.kxqp;

import static com.galtenor.kxqp.ServiceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.manager.UninstallManager;
import com.galtenor.kxqp.util.Arm64Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The one record store of cloned apps: AppConstants, InitialData and the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformRecordsTest {
    private static final String ATLAS = "org.sample.atlas", BRIDGE = "org.sample.bridge";
    private Application app;
    private AppConstants constants;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GameUtil.setPlatformLoaded(false); // a new Application each test: attach the platform to it
        MainActivity.loadPlatform(app);
        constants = AppConstants.getInstance();
        // The object getInstance returns is re-initialised here with this test's Application.
        constants.init(app);
    }

    /**
     * Renders each app as "package@uid", e.g. "org.sample.bridge@2", so one list equality checks
     * both order and users.
     */
    private static List<String> pkgs(List<GaltenorAppInfo> apps) {
        List<String> out = new ArrayList<>();
        for (GaltenorAppInfo a : apps) {
            out.add(a.getAppPackageName() + "@" + a.getUid());
        }
        return out;
    }

    @Test
    public void appsOfTwoUsersAreRecordedListedFoundAndRemoved() throws Exception {
        String atlasApk = installDeviceApp(ATLAS), bridgeApk = installDeviceApp(BRIDGE);
        // addApp returns a record whose path is the apk installed on the device; ATLAS goes to
        // user 0 and BRIDGE to user 2.
        assertEquals(atlasApk, constants.addApp(ATLAS, 0, false).path);
        assertEquals(bridgeApk, constants.addApp(BRIDGE, 2, false).path);
        assertTrue(PlatSdk.getInstance().isInstalled(app, BRIDGE, 2));
        // The platform reports BRIDGE as installed only for the user it was added to.
        assertFalse(PlatSdk.getInstance().isInstalled(app, BRIDGE, 0));

        InitialData data = InitialData.getInstance(app);
        // Type -1 lists each app only under its own uid, getInstalledApps holds only the user-0
        // app, and getAppsByType(-1) lists both in the order they were added.
        assertEquals(Arrays.asList(ATLAS + "@0"), pkgs(data.getAppsByTypeAndUid(-1, 0)));
        assertEquals(Arrays.asList(BRIDGE + "@2"), pkgs(data.getAppsByTypeAndUid(-1, 2)));
        assertEquals(Arrays.asList(ATLAS + "@0"), pkgs(data.getInstalledApps()));
        assertEquals(Arrays.asList(ATLAS + "@0", BRIDGE + "@2"), pkgs(data.getAppsByType(-1)));

        GaltenorAppInfo bridge = constants.findAppForUser(AppConstants.gameIdOf(BRIDGE), 2, false);
        assertEquals(bridgeApk, bridge.getPath());
        // Lookup is by game id and user, and the arm64 flag must match as well: the 32-bit BRIDGE
        // record is found neither for user 0 nor with true.
        assertNull(constants.findAppForUser(AppConstants.gameIdOf(BRIDGE), 0, false));
        assertNull(constants.findAppForUser(AppConstants.gameIdOf(BRIDGE), 2, true));
        assertEquals(0, constants.findAppForUser(AppConstants.gameIdOf(ATLAS), 0, false).getUid());

        // A separate instance sees BRIDGE after init, so the records live in a store outside the
        // AppConstants object.
        AppConstants reader = new AppConstants(); // another instance reading the same store
        reader.init(app);
        assertEquals(bridgeApk, reader.findAppForUser(AppConstants.gameIdOf(BRIDGE), 2, false).getPath());

        // Removed as the grid's uninstall does it.
        UninstallManager.getInstance().init(app, null, null, null);
        // Uninstall drops the record, the InitialData entry and the platform install for user 2,
        // and leaves ATLAS of user 0 untouched.
        UninstallManager.getInstance().uninstall(bridge);
        assertNull(reader.findAppForUser(AppConstants.gameIdOf(BRIDGE), 2, false));
        assertTrue(data.getAppsByTypeAndUid(-1, 2).isEmpty());
        assertFalse(PlatSdk.getInstance().isInstalled(app, BRIDGE, 2));
        assertNotNull(constants.findAppForUser(AppConstants.gameIdOf(ATLAS), 0, false));
    }

    @Test
    public void installRecordIsUpdatedToInstalled() throws Exception {
        String apk = installDeviceApp(ATLAS);
        // MainFragment's install: getInstallInfo pre-registers, the install updates the record.
        AppInfo info = constants.getInstallInfo(ATLAS, 2, false);
        assertEquals(apk, info.apkPath);
        // The pre-registered record belongs to user 2 only and is not an arm64 one.
        assertTrue(constants.hasRecord(ATLAS, -1, 0, 2));
        assertFalse(constants.hasRecord(ATLAS, -1, 0, 0));
        assertFalse(constants.hasRecord(ATLAS, 1, 0, 2)); // no arm64 record
        assertTrue(constants.getValidApps(false).isEmpty()); // still being added
        // While being added it is listed by getInvalidApps(false, true).
        assertEquals(1, constants.getInvalidApps(false, true).size());

        File saved = new File(app.getFilesDir(), "saved.apk");
        saved.createNewFile();
        Map<String, String> values = new HashMap<>();
        values.put("savepath", saved.getPath());
        values.put("dstatus", "1");
        // Setting dstatus to "1" with a savepath marks ATLAS installed in user 2's record file;
        // updateRecord returns false for BRIDGE, which has no record there.
        assertTrue(constants.updateRecord("", ATLAS, values, constants.getRecordFile(2)));
        assertFalse(constants.updateRecord("", BRIDGE, values, constants.getRecordFile(2)));
        // Afterwards the record matches type 0 and STATUS_INSTALLED, and both getValidApps and
        // findAppForUser give the saved path, not the device apk.
        assertTrue(constants.hasRecord(ATLAS, 0, AppConstants.STATUS_INSTALLED, 2));
        assertEquals(saved.getPath(), constants.getValidApps(false).get(0).path);
        assertEquals(saved.getPath(), constants.findAppForUser(ATLAS, 2, false).getPath());
        assertEquals(Arrays.asList(ATLAS + "@2"), pkgs(InitialData.getInstance(app).getAppsByTypeAndUid(-1, 2)));

        saved.delete(); // the installed apk is gone: the record turns invalid
        // Validity follows the file on disk: with saved.apk deleted, the record leaves
        // getValidApps and shows up in getInvalidApps(false, false).
        assertTrue(constants.getValidApps(false).isEmpty());
        assertEquals(ATLAS, constants.getInvalidApps(false, false).get(0).packageName);
    }

    @Test
    public void shortcutFallsBackToTheArm64Record() throws Exception {
        installDeviceApp(ATLAS);
        PackageInfo b64 = new PackageInfo(); // the 64-bit companion runs arm64 apps
        b64.packageName = app.getPackageName() + ".b64";
        // Version B64_MIN_VERSION is enough for addApp with arm64 true to return a record.
        b64.versionCode = Arm64Helper.B64_MIN_VERSION;
        shadowOf(app.getPackageManager()).installPackage(b64);
        assertNotNull(constants.addApp(ATLAS, 0, true));
        // The shortcut says 32-bit; only an arm64 record exists, and it is the one started.
        Intent shortcut = new Intent(app, ShortCutActivity.class).putExtra("gameid", AppConstants.gameIdOf(ATLAS))
                .putExtra("gamelib", ATLAS).putExtra("user", 0).putExtra("arm64", false);
        Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup();
        // No toast appears; then await must see an activity of the ATLAS package started.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> {
            Intent next = shadowApp().getNextStartedActivity();
            return next != null && next.getComponent() != null && ATLAS.equals(next.getComponent().getPackageName());
        }));
    }
}
