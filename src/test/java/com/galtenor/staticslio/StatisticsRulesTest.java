/*
 * Tests the rules that the statistics uploads depend on: sending only with a suitable network,
 * records that wait in the PostStore, which events are posted at once, and the chain of upload
 * alarms. The class shares one local StatisticsServer without control entries. Each test uses the
 * SDK that the application started, feeds records in through UploadstaticData, the store, or the
 * managers' queues and DAOs, then moves the SDK on by firing alarms or sending broadcasts. Checks
 * poll the server and the store with waitFor. tearDown drops the singletons, and the next
 * application start rebuilds them.
 */
package com.galtenor.staticslio;

import static com.galtenor.staticslio.StatisticsTestSupport.fireUploadAlarm;
import static com.galtenor.staticslio.StatisticsTestSupport.setOnline;
import static com.galtenor.staticslio.StatisticsTestSupport.uploaded;
import static com.galtenor.staticslio.StatisticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.server.StatisticsServer;
import com.galtenor.staticslio.store.PostStore;
import com.galtenor.staticslio.util.DeviceUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the uploads rest on: network gating, the immediate-upload rule, the alarm chain. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {
    /**
     * Unlike the app test, no control entries are added, so only the loops under test send
     * anything.
     */
    private static StatisticsServer server;
    private Application app;
    private StatisticsManager sm;

    @BeforeClass
    public static void startServer() throws Exception {
        StatisticsTestSupport.reset();
        server = StatisticsServer.start(StatisticsTestSupport.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // sdk() returns only after start-up has armed the first upload alarm, which
        // uploadAlarmChainStopsAfterThree relies on.
        sm = StatisticsTestSupport.sdk(app);
    }

    @After
    public void tearDown() {
        StatisticsTestSupport.reset();
    }

    @Test
    public void offlineRecordWaitsForNetwork() throws Exception {
        setOnline(app, false);
        // In the six-argument form the fifth argument arrives on the server as "entrance", and the
        // last argument here is null.
        UploadstaticData.uploadDataForBase(app, "460", "stats-offline", "set_a000", "1", "2", null);
        PostStore store = new PostStore(app);
        waitFor("stored offline", () -> !store.queryByFunIds("460").isEmpty());
        // Zero attempts: while offline the record was only stored, never posted.
        assertEquals(0, server.countAttempts("app_id", "stats-offline"));

        // The connectivity broadcast restarts posting from the store (its read is throttled to
        // one per 10 s, so the window is opened first).
        setOnline(app, true);
        OperateStatisticsManager.getInstance(app).lastDbReadTime = 0;
        // Changing the shadow's network sends no broadcast, so the test sends it itself to start
        // posting from the store.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("sent when online", uploaded(server, "app_id", "stats-offline"));
        assertEquals("2", server.find("app_id", "stats-offline").get(0).get("entrance"));
    }

    @Test
    public void recordNeedingBetterNetworkStaysAndPostLoopEnds() throws Exception {
        OperateStatisticsManager osm = OperateStatisticsManager.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active mobile connection, so only records that accept mobile may leave.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PostBean wifiOnly = new PostBean(483, "fun_id=483&app_id=stats-wifi-only");
        // Saved straight to the store with a Wi-Fi requirement, so the posting loop finds it but
        // may not send it on mobile.
        wifiOnly.mNetwork = DeviceUtil.NETWORK_WIFI;
        new PostStore(app).save(wifiOnly);

        UploadstaticData.uploadDataForBase(app, "460", "stats-mobile", "set_a000", "1");
        waitFor("sent on mobile", uploaded(server, "app_id", "stats-mobile"));
        // The loop must end even though this record is still pending. It then has no attempts on
        // the server and is still in the store.
        waitFor("post loop ended", () -> osm.loopStopped);
        assertEquals(0, server.countAttempts("app_id", "stats-wifi-only"));
        assertFalse(new PostStore(app).queryByFunIds("483").isEmpty());
    }

    @Test
    public void advertLoopKeepsQueuedRecordAndSendsStaleRowOnce() throws Exception {
        OperateStatisticsManager osm = OperateStatisticsManager.getInstance(app);
        // A regular record still queued (its loop stopped when the network dropped) and an immediate
        // statistic row left in posting state; the first alarm runs only the advert loop.
        osm.postQueue.add(new PostBean(460, "fun_id=460&app_id=stats-left"));
        // An id that shouldPostImmediately accepts, as immediateRuleNeedsFlagAndNewUser shows.
        StatisticBean stale = new StatisticBean();
        stale.setId(1073741926);
        stale.setStringKey1("stats-stale");
        osm.advDataDao.insert(stale);
        // The row is first inserted, then merged with the arguments 0 and 1. The merge must report
        // success, or the setup did not take.
        assertTrue(osm.advDataDao.mergeDataToDB(stale, 0, 1));
        assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        waitFor("stale row sent", uploaded(server, "stringKey1", "stats-stale"));
        waitFor("advert loop ended", () -> !osm.advPosting);
        // A single attempt: the advert loop sent the stale row once and did not repeat it.
        assertEquals(1, server.countAttempts("stringKey1", "stats-stale"));

        // The record was put in the store, and the full upload of the next alarm sends it.
        assertFalse(new PostStore(app).queryByFunIds("460").isEmpty());
        // Only the second alarm, which carries POST_TYPE, sends the record that the advert loop
        // moved into the store.
        assertTrue(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        waitFor("kept record sent", uploaded(server, "app_id", "stats-left"));
    }

    @Test
    public void immediateRuleNeedsFlagAndNewUser() {
        OperateStatisticsManager osm = OperateStatisticsManager.getInstance(app);
        StatisticBean added = new StatisticBean();
        added.setId(1073741926);
        StatisticBean splash = new StatisticBean();
        splash.setId(101);
        // The flag check depends on the id: 1073741926 passes and 101 does not. Both pass the
        // new-user check, because first_run_time is recent on a fresh start.
        assertTrue(osm.shouldPostImmediately(added));
        assertFalse(osm.shouldPostImmediately(splash));

        // 49 h after the first run the user is no longer new (limit 48 h).
        app.getSharedPreferences("ctrl_sp_" + app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("first_run_time", System.currentTimeMillis() - 49 * 3600000L).commit();
        // Only first_run_time changed, so the new-user limit alone turns the result false.
        assertFalse(osm.shouldPostImmediately(added));
    }

    @Test
    public void uploadAlarmChainStopsAfterThree() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Start-up armed alarm 1; each fired alarm arms the next, every second one a full upload.
        long now = System.currentTimeMillis();
        // The alarm was armed before now was read, so the bound allows 1 s of slack below the
        // 90-second spacing.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 89000);
        assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        assertTrue(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        // The third alarm is the last. After it the counter reaches CYCLE_ASTRICT_NUM and no
        // further alarm is armed.
        fireUploadAlarm(app);
        waitFor("chain end", () -> sm.cycleAstrict == StatisticsManager.CYCLE_ASTRICT_NUM);
        // Allows time for any late re-arming before the test checks that no alarm remains.
        Thread.sleep(300);
        assertNull(alarms.peekNextScheduledAlarm());

        // An immediate event restarts the chain.
        StatisticBean added = new StatisticBean();
        added.setId(1073741926);
        // A single immediate bean sets the counter back to 1 and arms a new alarm.
        sm.uploadBean(added);
        assertEquals(1, sm.cycleAstrict);
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void customDispatchPeriodSetsEveryFourthAlarmFull() throws Exception {
        // 360 s in four alarms: still 90 s apart, but only every fourth one is a full upload.
        sm.setCheckPeriod(360000, 4);
        // The default of 180 s in two alarms makes the second alarm full; with four, neither of
        // the first two is.
        try {
            assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
            assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        } finally {
            // Runs even if an assertion fails, and puts back the 180 s in two alarms that the
            // other tests expect.
            sm.setCheckPeriod(180000, 2);
        }
    }
}
