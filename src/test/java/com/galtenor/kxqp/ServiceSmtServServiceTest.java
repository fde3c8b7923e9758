/*
 * Drives SmtServService through each Intent action its callers send and checks what follows:
 * install records in AppConstants, broadcasts, started activities and services, foreground
 * notifications and records queued by the statistics SDK. Every test begins with the platform
 * unloaded, the network off and two device apps installed. start() resets the static state, then
 * builds, creates and starts the service, and keeps its controller so that tearDown destroys it.
 * Delayed work runs only as the main looper's clock is advanced by idleFor or await, so any
 * assertion on a delayed effect advances that clock first.
 */
package com.galtenor.kxqp;

import static com.galtenor.kxqp.ServiceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.store.PostStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SmtServService started with each Intent its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSmtServServiceTest {
    /**
     * The two device packages installed in setUp; the tests pass them in extras and check them
     * with recorded().
     */
    private static final String A = "com.example.alpha", B = "com.example.beta";
    private final List<ServiceController<? extends SmtServService>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test starts with the platform unloaded, so an addApps start has to load it; the
        // first test asserts that it did.
        GameUtil.setPlatformLoaded(false);
        offline();
        installDeviceApp(A);
        installDeviceApp(B);
    }

    @BeforeClass
    public static void freshStatistics() {
        // Also done in tearDown; running it here keeps the first test of the class from inheriting
        // statistics singletons built by an earlier class in the same JVM.
        resetStatistics();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends SmtServService> c : started) {
            c.destroy();
        }
        resetStatistics();
    }

    private <T extends SmtServService> T start(Class<T> cls, Intent intent) {
        // state is static and so outlives any single service instance; resetting it makes ready()
        // wait for this start to reach STATE_READY instead of matching an earlier one.
        SmtServService.state = 0;
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        started.add(c);
        // Only the first start goes through startCommand here; readyAndStopRequests calls
        // onStartCommand by hand when it needs the return value.
        c.startCommand(0, 1);
        return c.get();
    }

    private SmtServService start(Intent intent) {
        return start(SmtServService.class, intent);
    }

    /**
     * The action is built from the application's package name. In the tests, type 1 records the
     * app, 4 records and launches it, 2 launches it and broadcasts stop.animation, 3 removes it, 5
     * records it for the users in multi_uid, 6 installs from path and 7 installs from path and
     * launches.
     */
    private static Intent plta64(int type, String pkg, int uid) {
        return new Intent(app().getPackageName() + ".action.plta64").putExtra("type", type)
                .putExtra("pkg", pkg).putExtra("uid", uid);
    }

    private static boolean ready() throws Exception {
        return await(() -> SmtServService.state == SmtServService.STATE_READY);
    }

    @Test
    public void addAppsRecordsTheListAndSendsDone() throws Exception {
        // Packages are joined with ';'; both end up recorded for user 0 and a single done
        // broadcast is sent for the whole list.
        start(new Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", A + ";" + B));
        assertTrue(ready());
        assertTrue(GameUtil.isPlatformLoaded());
        assertTrue(recorded(A, 0) && recorded(B, 0));
        assertTrue(await(() -> broadcasts(done()).size() == 1));
        // The recom_app_selected record is queued only after a delay on the main looper, so 30 s
        // of looper time are run before polling for it.
        idleFor(30000);
        assertTrue(await(() -> queuedStatistics().contains("recom_app_selected")));
    }

    @Test
    public void emptyEntryEndsTheList() throws Exception {
        // With "A;;B" the list stops at the empty entry: A is recorded, B is not, and the done
        // broadcast is still sent once.
        start(new Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", A + ";;" + B));
        assertTrue(ready());
        assertTrue(recorded(A, 0));
        assertFalse(recorded(B, 0));
        assertEquals("the waiting screen is released", 1, broadcasts(done()).size());
    }

    /** A service whose application context cannot serve as the platform host for `failures` loads. */
    public static class FailingLoad extends SmtServService {
        /**
         * Static, so the test can switch it before the service is built and again between looper
         * runs.
         */
        static boolean failing;

        @Override
        public Context getApplicationContext() {
            // When failing, a ContextWrapper is returned in place of the application itself.
            return failing ? new ContextWrapper(super.getApplicationContext()) : super.getApplicationContext();
        }
    }

    @Test
    public void platformLoadIsRetriedOnceThenReleasesTheWaitingScreen() throws Exception {
        FailingLoad.failing = true;
        start(FailingLoad.class, new Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", A));
        // Runs only the tasks already due, so the first load attempt fails before the looper
        // reaches the delayed retry.
        ShadowLooper.idleMainLooper();
        assertFalse(GameUtil.isPlatformLoaded());
        FailingLoad.failing = false;
        // The retry falls within these 500 ms of looper time, and by then it finds a working
        // context.
        idleFor(500);
        assertTrue(ready());
        assertTrue(recorded(A, 0));

        // Unloads the platform and clears the broadcasts so that the done count of the second run
        // starts at zero.
        GameUtil.setPlatformLoaded(false);
        shadowApp().clearBroadcastIntents();
        FailingLoad.failing = true;
        // Here failing stays on through the retry as well; the service still reaches STATE_READY
        // and sends one done broadcast, but B is never recorded.
        start(FailingLoad.class, new Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", B));
        idleFor(500);
        assertEquals(SmtServService.STATE_READY, SmtServService.state);
        assertEquals(1, broadcasts(done()).size());
        assertFalse(recorded(B, 0));
        FailingLoad.failing = false;
    }

    @Test
    public void plta64AddsStartsAndRemoves() throws Exception {
        // The from extra given to a type 1 request comes back on the done broadcast, and the
        // service enters the foreground with the notification id checked below.
        SmtServService service = start(plta64(1, A, 2).putExtra("from", 5));
        assertTrue(ready());
        assertTrue(recorded(A, 2));
        assertEquals(5, broadcasts(done()).get(0).getIntExtra("from", 0));
        assertEquals(268435456, shadowOf(service).getLastForegroundNotificationId());

        start(plta64(4, B, 0));
        assertTrue(ready());
        assertTrue(recorded(B, 0));
        assertEquals(B, shadowApp().getNextStartedActivity().getComponent().getPackageName());

        // Type 2 launches A and broadcasts stop.animation, with pkg and the uid carried in the
        // user extra.
        start(plta64(2, A, 2));
        assertEquals(A, shadowApp().getNextStartedActivity().getComponent().getPackageName());
        Intent stop = broadcasts(app().getPackageName() + ".action.stop.animation").get(0);
        assertEquals(A, stop.getStringExtra("pkg"));
        assertEquals(2, stop.getIntExtra("user", -1));

        start(plta64(3, A, 2));
        assertFalse(recorded(A, 2));
        assertFalse(PlatSdk.getInstance().isInstalled(app(), A, 2));
    }

    @Test
    public void plta64MultiUserRepairPrivateAndReinstall() throws Exception {
        // With multi_uid "011", the assertions expect records for users 1 and 2 only, not user 0,
        // and one done broadcast for each of them.
        start(plta64(5, A, 0).putExtra("multi_uid", "011"));
        assertTrue(await(() -> recorded(A, 1) && recorded(A, 2)));
        assertFalse(recorded(A, 0));
        assertTrue(await(() -> broadcasts(done()).size() == 2));
        shadowApp().clearBroadcastIntents();

        // B is already installed by setUp; calling this again only gives back its apk path for the
        // path extra.
        String apk = installDeviceApp(B);
        start(plta64(6, B, 0).putExtra("path", apk));
        assertTrue(await(() -> broadcasts(done()).stream().anyMatch(i -> B.equals(i.getStringExtra("pkg")))));
        assertTrue(PlatSdk.getInstance().isInstalled(app(), B, 0));

        // A repair (type 6 with from 3) ends in a "Repair finished" toast instead of being checked
        // through the done broadcast.
        start(plta64(6, B, 3).putExtra("path", apk).putExtra("from", 3));
        assertTrue(await(() -> "Repair finished".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PlatSdk.getInstance().isInstalled(app(), B, 3));

        start(plta64(7, B, 4).putExtra("path", apk));
        assertTrue(await(() -> PlatSdk.getInstance().isInstalled(app(), B, 4)));
        // getNextStartedActivity takes one entry off the queue each call, so the poll works
        // through earlier starts until B's launch turns up.
        assertTrue(await(() -> {
            Intent next = shadowApp().getNextStartedActivity();
            return next != null && next.getComponent() != null && B.equals(next.getComponent().getPackageName());
        }));
    }

    @Test
    public void statisticsActionsAreQueuedAfterTheirDelays() throws Exception {
        start(new Intent("com.galtenor.kxqp.action.upload").putExtra("comApkNames", A + "," + B));
        start(new Intent("com.galtenor.kxqp.action.recom_app_add"));
        start(new Intent("com.galtenor.kxqp.action.referrer").putExtra("referrer", "utm_source=test"));
        start(new Intent("com.galtenor.kxqp.action.app_select").putExtra("app_select", A));
        start(new Intent("com.galtenor.kxqp.action.t490").putExtra("guide_page", true));
        start(new Intent("com.galtenor.kxqp.action.appsflyer").putExtra("is_fb", true).putExtra("Fb_staticData", "fbcampaign"));
        // Nothing is queued before looper time advances, because each of these actions waits out a
        // delay first.
        assertFalse(queuedStatistics().contains("recom_app_f000"));
        // 31 s of looper time covers the longest of these delays.
        idleFor(31000);
        for (String s : new String[]{"recom_app_f000", "recom_app_add", "utm_source", "recom_app_selected", "guide_page", "fbcampaign", "pkg_name=A"}) {
            // s serves as the failure message, so a failure names the record that is missing.
            assertTrue(s, await(() -> queuedStatistics().contains(s)));
        }
        // The upload action also marks FIRST_SENT in the UPLOADTIME preferences.
        assertTrue(app().getSharedPreferences("UPLOADTIME", 0).getBoolean("FIRST_SENT", false));
    }

    @Test
    public void readyAndStopRequests() {
        // A srvready request enters the foreground and leaves it again before start returns.
        SmtServService service = start(new Intent("com.galtenor.kxqp.action.srvready").putExtra("src", 1));
        assertEquals(20732, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The controller is created but never started, so the onStartCommand call below is the
        // only start and its return value can be checked.
        ServiceController<SmtServService> c = Robolectric.buildService(SmtServService.class).create();
        started.add(c);
        assertEquals(Service.START_NOT_STICKY, c.get().onStartCommand(new Intent().putExtra("stop", true), 0, 2));
        // The stop request shows up as a stopService for SmtServService itself.
        assertEquals(SmtServService.class.getName(),
                shadowApp().getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void companionIsBoundAndKeepsTheServiceAliveWhileBackgroundRunningIsOn() {
        // The static connection survives building new service instances, so it is cleared by
        // reflection before this start.
        org.robolectric.util.ReflectionHelpers.setStaticField(SmtServService.class, "smtConnection", null);
        ComponentName companion = new ComponentName(app(), SmtCService.class);
        ServiceController<SmtCService> c = Robolectric.buildService(SmtCService.class).create();
        // Registers the companion's binder so that the service's bindService to SmtCService
        // connects.
        shadowApp().setComponentNameAndServiceForBindService(companion, c.get().onBind(new Intent()));
        start(new Intent("com.galtenor.kxqp.action.SmtServService"));
        // The bind happens within 3 s of looper time.
        idleFor(3000);
        assertEquals(1, shadowApp().getBoundServiceConnections().size());
        // Drains the started-services queue so that the lists below show only what the disconnect
        // and the companion start cause.
        startedServices();
        // While bg_running is on, losing the companion connection starts SmtCService again.
        shadowApp().getBoundServiceConnections().get(0).onServiceDisconnected(companion);
        assertEquals(Arrays.asList(SmtCService.class.getName()), startedServices());

        // The companion's own start in turn starts SmtServService.
        c.startCommand(0, 1);
        assertEquals(Arrays.asList(SmtServService.class.getName()), startedServices());
        // With bg_running off, neither the disconnect nor the companion's start launches anything,
        // and the companion stops itself.
        app().getSharedPreferences("gameCenter_setting", 0).edit().putBoolean("bg_running", false).commit();
        shadowApp().getBoundServiceConnections().get(0).onServiceDisconnected(companion);
        c.startCommand(0, 2);
        assertEquals(0, startedServices().size());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    /**
     * Runs one UploadTask with the given folder preferences and with the last upload set sinceLast
     * ms ago, then returns the group letter from its pkg_name record, or null when under 8 h have
     * passed. Old posts are deleted first so that the matcher sees only this run's record.
     */
    private String uploadTaskLetter(int userType, int bannerStyle, int defSet, long sinceLast) throws Exception {
        for (PostBean bean : new PostStore(app()).queryAllPosts()) {
            new PostStore(app()).delete(bean);
        }
        SharedPreferences folder = app().getSharedPreferences("folder", 0);
        folder.edit().putInt("user_type", userType).putInt("banner_style", bannerStyle).putInt("defSet", defSet).commit();
        SharedPreferences times = app().getSharedPreferences("UPLOADTIME", 0);
        times.edit().putLong("UPDATA_TIME", System.currentTimeMillis() - sinceLast).commit();
        ServiceController<SmtServService> c = Robolectric.buildService(SmtServService.class).create();
        started.add(c);
        // UploadTask is an inner class, so it needs a service instance; run() is called directly,
        // without any looper scheduling.
        c.get().new UploadTask().run();
        // Whatever the elapsed time, the task starts the cntsrv service.
        assertEquals("com.galtenor.kxqp.action.cntsrv", shadowApp().getNextStartedService().getAction());
        Pattern letter = Pattern.compile("pkg_name=([A-C])");
        // Below 8 h no record is written, so the method returns without polling and waiting out
        // the full 10 s.
        if (sinceLast < 8 * 3600000L) {
            return null;
        }
        assertTrue(await(() -> letter.matcher(queuedStatistics()).find()));
        Matcher m = letter.matcher(queuedStatistics());
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void basicInfoWaitsEightHoursAndCarriesTheGroupLetter() throws Exception {
        long hour = 3600000L;
        // At 7 h nothing is sent and UPDATA_TIME is left unchanged.
        uploadTaskLetter(1, 1, -1, 7 * hour);
        long kept = app().getSharedPreferences("UPLOADTIME", 0).getLong("UPDATA_TIME", 0);
        assertTrue(System.currentTimeMillis() - kept >= 7 * hour);
        assertEquals("B", uploadTaskLetter(1, 1, -1, 9 * hour));
        // After a send, UPDATA_TIME moves up to the current time.
        assertTrue(System.currentTimeMillis() - app().getSharedPreferences("UPLOADTIME", 0).getLong("UPDATA_TIME", 0) < hour);
        // With user_type 1 the letter follows banner_style: 0 gives A, 1 gives B, 2 gives C and -1
        // gives A. Without a banner style, user_type 0 gives C and 2 gives B; with user_type -1,
        // defSet 2 gives C and 0 gives B.
        assertEquals("A", uploadTaskLetter(1, 0, -1, 9 * hour));
        assertEquals("C", uploadTaskLetter(1, 2, -1, 9 * hour));
        assertEquals("C", uploadTaskLetter(0, -1, -1, 9 * hour));
        assertEquals("B", uploadTaskLetter(2, -1, -1, 9 * hour));
        assertEquals("A", uploadTaskLetter(1, -1, -1, 9 * hour));
        assertEquals("C", uploadTaskLetter(-1, -1, 2, 9 * hour));
        assertEquals("B", uploadTaskLetter(-1, -1, 0, 9 * hour));
    }
}
