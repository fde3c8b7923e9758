/*
 * Robolectric tests that drive the app's receiver, shortcut, permission, companion-launch and
 * select screens with the Intents that reach them, then check which services, activities,
 * broadcasts, dialogs and toasts follow. Helpers from ServiceTestSupport install fake device apps,
 * wait for conditions and read what was started; getNextStartedActivity and getNextStartedService
 * take an item off their queue, so each call sees the next one. Each test starts with the
 * platform-loaded flag cleared so that the platform loads again.
 */
package com.galtenor.kxqp;

import static com.galtenor.kxqp.ServiceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.galtenor.kxqp.sdk.Launch64Activity;
import com.galtenor.kxqp.sdk.PermissionRequestActivity;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.SelectActivity;
import com.galtenor.kxqp.ui.view.AdPopupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The receiver and the entry screens, started by the Intents the system and the app send. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEntriesTest {
    private static final String A = "com.example.alpha";
    private String pkg;

    @Before
    public void setUp() {
        pkg = app().getPackageName();
        GameUtil.setPlatformLoaded(false);
    }

    @Test
    public void connectivityStartsServicesAndForwardsToThePlatform() throws Exception {
        // The app is installed on the device and then handed to the platform for user 0, so the
        // broadcast has a clone to be forwarded to.
        String wechat = installDeviceApp("com.tencent.mm");
        AppConstants.getInstance().init(app());
        PlatSdk.getInstance().installApk(app(), wechat, false, 0);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Robolectric hands the broadcast forwarded to com.tencent.mm back to this app's receiver too.
        assertEquals(SmtServService.class.getName(), startedServices().get(0));
        // The receiver starts SmtServService first; then the platform loads and the broadcast is
        // sent on with its package set to the clone.
        assertTrue(await(GameUtil::isPlatformLoaded));
        assertTrue(await(() -> broadcasts(ConnectivityManager.CONNECTIVITY_ACTION).stream()
                .anyMatch(i -> "com.tencent.mm".equals(i.getPackage()))));
        // Ends the forward loop that redelivery would keep going after this test.
        PlatSdk.getInstance().uninstallApp(app(), "com.tencent.mm", 0, 0);
        Intent lb = null;
        idleFor(10000);
        // Drains every service started during the 10 s idle; lb keeps the last LBService Intent,
        // and if none came, the getAction call below fails with a NullPointerException.
        for (Intent i; (i = shadowApp().getNextStartedService()) != null; ) {
            lb = "com.android.ggapsvc.LBService".equals(i.getComponent().getClassName()) ? i : lb;
        }
        assertEquals(pkg + ".action.smtmasrv", lb.getAction());
        assertTrue(lb.getBooleanExtra("checkPeriod", false));
    }

    @Test
    public void platformCheckRunsOncePerDayOffWifi() {
        // With the last check one hour ago and no Wi-Fi, the broadcast starts only SmtServService.
        app().getSharedPreferences("platform", 0).edit().putLong("check_time", System.currentTimeMillis() - 3600000).commit();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10000);
        assertEquals(Arrays.asList("com.galtenor.kxqp.SmtServService"), startedServices());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is made the active, connected network; the same broadcast now also starts
        // LBService, and startedServices lists both.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10000);
        assertEquals(Arrays.asList("com.galtenor.kxqp.SmtServService", "com.android.ggapsvc.LBService"),
                startedServices());
    }

    @Test
    public void bootTimeAndStopAnimationBroadcasts() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(SmtServService.class.getName()), startedServices());

        // A time change resets timeToQuery's last_time to 0, here from 12345.
        app().getSharedPreferences("timeToQuery", 0).edit().putLong("last_time", 12345L).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(0L, app().getSharedPreferences("timeToQuery", 0).getLong("last_time", -1));

        // The stop-animation action is the companion package's name plus ".action.stop.animation";
        // receiving it clears the popup's showing flag.
        AdPopupManager.getInstance().setShowing(true);
        app().sendBroadcast(new Intent(pkg + ".b64.action.stop.animation"));
        ShadowLooper.idleMainLooper();
        assertFalse(AdPopupManager.getInstance().isShowing());
    }

    /**
     * A shortcut Intent for A as an arm64 app of the given user, with intx and inty set to 10.
     */
    private Intent shortcut(int user) {
        return new Intent(app(), ShortCutActivity.class).putExtra("gameid", AppConstants.gameIdOf(A))
                .putExtra("gamelib", A).putExtra("user", user).putExtra("arm64", true)
                .putExtra("intx", 10).putExtra("inty", 10);
    }

    /**
     * Installs A on the device, a companion package pkg + ".b64" at version 320, and an arm64
     * record of A for user; returns the device apk path so a test can delete it.
     */
    private String recordApp(int user) throws Exception {
        String apk = installDeviceApp(A);
        PackageInfo b64 = new PackageInfo();
        b64.packageName = pkg + ".b64";
        b64.versionCode = 320;
        shadowOf(app().getPackageManager()).installPackage(b64);
        AppConstants.getInstance().init(app());
        assertNotNull(AppConstants.getInstance().addApp(A, user, true));
        return apk;
    }

    @Test
    public void shortcutStartsTheRecordedAppOfUserZero() throws Exception {
        recordApp(0);
        // setup runs the shortcut screen up to resume; await must then see an activity of A
        // started.
        ActivityController<ShortCutActivity> c = Robolectric.buildActivity(ShortCutActivity.class, shortcut(0)).setup();
        assertTrue(await(() -> {
            Intent next = shadowApp().getNextStartedActivity();
            return next != null && next.getComponent() != null && A.equals(next.getComponent().getPackageName());
        }));
        assertTrue(GameUtil.isPlatformLoaded());
        // Once the launched app has been started, pausing and stopping the screen and idling 300
        // ms leave it finishing.
        c.pause().stop();
        idleFor(300);
        assertTrue(c.get().isFinishing());
    }

    /** A 32-bit clone starts once the platform has written its PluginInfo where the shortcut looks. */
    @Test
    public void shortcutStartsThe32BitCloneOfUserZero() throws Exception {
        // A 32-bit record (arm64 false) for user 0, with no companion installed.
        installDeviceApp(A);
        AppConstants.getInstance().init(app());
        assertNotNull(AppConstants.getInstance().addApp(A, 0, false));
        ActivityController<ShortCutActivity> c = Robolectric.buildActivity(ShortCutActivity.class,
                shortcut(0).putExtra("arm64", false)).setup();
        // Within 300 ms a loading view is put into fram_layout before the clone starts.
        idleFor(300);
        assertTrue("loading view", ((android.view.ViewGroup) c.get().findViewById(c.get().getResources()
                .getIdentifier("fram_layout", "id", pkg))).getChildCount() > 0);
        assertTrue(await(() -> {
            Intent next = shadowApp().getNextStartedActivity();
            return next != null && next.getComponent() != null && A.equals(next.getComponent().getPackageName());
        }));
        c.pause().stop();
        idleFor(300);
        assertTrue(c.get().isFinishing());
    }

    /** A shortcut of another app reaching the open screen starts that app; coming back then closes it. */
    @Test
    public void shortcutOfAnotherAppOnTheOpenScreenStartsItThenCloses() throws Exception {
        String b = "com.example.beta";
        recordApp(0);
        installDeviceApp(b);
        assertNotNull(AppConstants.getInstance().addApp(b, 0, true));
        ActivityController<ShortCutActivity> c = Robolectric.buildActivity(ShortCutActivity.class, shortcut(0)).setup();
        assertTrue(await(() -> started(A)));
        // newIntent delivers a shortcut for b to the paused screen; resuming then starts b instead
        // of A.
        c.pause().newIntent(shortcut(0).putExtra("gameid", AppConstants.gameIdOf(b)).putExtra("gamelib", b)).resume();
        assertTrue(await(() -> started(b)));
        // A pause and resume with no new Intent leaves the screen finishing.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    /**
     * Takes one Intent off the started-activity queue per call, so under await every poll looks at
     * the next one.
     */
    private boolean started(String app) {
        Intent next = shadowApp().getNextStartedActivity();
        return next != null && next.getComponent() != null && app.equals(next.getComponent().getPackageName());
    }

    @Test
    public void shortcutOfAnotherUserNeedsFreeUse() throws Exception {
        // Recorded for user 1, so the shortcut asks for free use instead of starting A.
        recordApp(1);
        ActivityController<ShortCutActivity> c = Robolectric.buildActivity(ShortCutActivity.class, shortcut(1)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> texts = new ArrayList<>();
        // The dialog text is looked up through StringResolver by resource name and must appear
        // exactly once.
        dialog.getWindow().getDecorView().findViewsWithText(texts, StringResolver.getString(app(), "free_timeout_dialog"), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, texts.size());
        assertNull(shadowApp().getNextStartedActivity());
        // Dismissing the dialog finishes the screen, still with nothing started.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void shortcutOfARemovedAppSaysSo() throws Exception {
        String apk = recordApp(0);
        // The record stays but its apk file is gone, which the screen reports with a toast before
        // it finishes.
        new File(apk).delete();
        ActivityController<ShortCutActivity> c = Robolectric.buildActivity(ShortCutActivity.class, shortcut(0)).setup();
        assertEquals("This app has been removed", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
    }

    /**
     * A request with type 1, package A, uid 2, an apk path and from 4; each value is expected in
     * what comes out.
     */
    private Intent permissionRequest() {
        return new Intent(app(), PermissionRequestActivity.class).putExtra("type", 1).putExtra("pkg", A)
                .putExtra("uid", 2).putExtra("path", "/x/a.apk").putExtra("from", 4);
    }

    @Test
    public void grantedPermissionForwardsEveryExtra() {
        // With the storage permission granted, setup alone sends the request on to SmtServService
        // with action pkg + ".action.plta64" and every extra copied.
        shadowApp().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PermissionRequestActivity> c = Robolectric.buildActivity(PermissionRequestActivity.class, permissionRequest()).setup();
        Intent sent = shadowApp().getNextStartedService();
        assertEquals(pkg + ".action.plta64", sent.getAction());
        assertEquals("com.galtenor.kxqp.SmtServService", sent.getComponent().getClassName());
        assertEquals(A, sent.getStringExtra("pkg"));
        assertEquals(2, sent.getIntExtra("uid", 0));
        assertEquals(4, sent.getIntExtra("from", 0));
        assertEquals("/x/a.apk", sent.getStringExtra("path"));
        assertTrue(c.get().isFinishing());

        // Started with no extras at all: the service still gets the request.
        c = Robolectric.buildActivity(PermissionRequestActivity.class, new Intent(app(), PermissionRequestActivity.class)).setup();
        assertEquals(pkg + ".action.plta64", shadowApp().getNextStartedService().getAction());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void refusedPermissionReportsPermissionOne() {
        // A denied permission shows the guide dialog; its cancel button finishes the screen.
        shadowApp().denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PermissionRequestActivity> c = Robolectric.buildActivity(PermissionRequestActivity.class, permissionRequest()).setup();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(StringResolver.getId(app(), "bt_cancel")).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop();
        // The result arrives as a broadcast after the stop, carrying permission 1 with the
        // request's from and pkg, and no service is started.
        Intent done = broadcasts(done()).get(0);
        assertEquals(1, done.getIntExtra("permission", 0));
        assertEquals(4, done.getIntExtra("from", 0));
        assertEquals(A, done.getStringExtra("pkg"));
        assertNull(shadowApp().getNextStartedService());
    }

    /** Launch64Activity as the companion package pkg would run it (resources looked up in this app). */
    public static class InB64 extends Launch64Activity {
        /**
         * Static, so it must be set before each build; every InB64 instance reports this name.
         */
        static String pkg;
        private Resources res;

        @Override
        public String getPackageName() {
            return pkg;
        }

        @Override
        public Resources getResources() {
            final Resources r = super.getResources();
            // Built once per activity; it shares the real assets, metrics and configuration, and
            // only getIdentifier is redirected to the test app's package.
            if (res == null) {
                res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String p) {
                        return r.getIdentifier(name, type, app().getPackageName());
                    }
                };
            }
            return res;
        }
    }

    @Test
    public void launch64OpensTheMainAppOrItsStorePage() {
        // Running under its own package name, the activity just finishes and starts no service.
        ActivityController<? extends Launch64Activity> c = Robolectric.buildActivity(Launch64Activity.class).create();
        assertTrue(c.get().isFinishing());
        assertNull(shadowApp().getNextStartedService());

        InB64.pkg = pkg + ".b64";
        // As the companion of this app, it opens the main app and starts a service in the
        // companion package.
        c = Robolectric.buildActivity(InB64.class).create();
        assertEquals(pkg, shadowApp().getNextStartedActivity().getPackage());
        assertTrue(c.get().isFinishing());
        Intent service = shadowApp().getNextStartedService();
        assertEquals(pkg + ".b64", service.getComponent().getPackageName());

        InB64.pkg = "org.example.tool.b64";
        // As the companion of another app it offers a download; "org.example.tool.b64" loses its
        // ".b64" suffix, so the store page opened ends in details?id=org.example.tool.
        c = Robolectric.buildActivity(InB64.class).create();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        clickButton(download, StringResolver.getString(app(), "b64_download"));
        Intent store = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=org.example.tool"));
        // The screen finishes within 200 ms after the store is opened.
        idleFor(200);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void selectAddsTheOpenedAppOrNeverAsksAgain() throws Exception {
        installDeviceApp(A);
        // Started with only pkg set; the dialog's Add button sends the addApps action with A as
        // pkgs.
        Robolectric.buildActivity(SelectActivity.class, new Intent().putExtra("pkg", A)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickButton(dialog, "Add");
        Intent add = shadowApp().getNextStartedService();
        assertEquals("com.galtenor.kxqp.action.addApps", add.getAction());
        assertEquals(A, add.getStringExtra("pkgs"));

        ActivityController<SelectActivity> c = Robolectric.buildActivity(SelectActivity.class, new Intent().putExtra("pkg", A)).setup();
        // On a second start, Never stores false under A in the folder preferences and finishes the
        // screen.
        clickButton(ShadowDialog.getLatestDialog(), "Never");
        assertFalse(app().getSharedPreferences("folder", 0).getBoolean(A, true));
        assertTrue(c.get().isFinishing());
    }

    /**
     * findViewsWithText matches by containment, so the Button filter keeps only views whose text
     * equals text exactly; the looper is idled afterwards so the click's posted work runs.
     */
    private static void clickButton(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
