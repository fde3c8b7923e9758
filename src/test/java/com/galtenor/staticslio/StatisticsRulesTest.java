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

import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.server.StatisticsServer;
import com.galtenor.staticslio.store.PostStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the uploads rest on: network gating, the immediate-upload rule, the alarm chain. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {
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
        sm = StatisticsTestSupport.sdk(app);
    }

    @After
    public void tearDown() {
        StatisticsTestSupport.reset();
    }

    @Test
    public void offlineRecordWaitsForNetwork() throws Exception {
        setOnline(app, false);
        UploadstaticData.uploadDataForBase(app, "460", "stats-offline", "set_a000", "1", "2", null);
        PostStore store = new PostStore(app);
        waitFor("stored offline", () -> !store.queryByFunIds("460").isEmpty());
        assertEquals(0, server.countAttempts("app_id", "stats-offline"));

        // The connectivity broadcast restarts posting from the store (its read is throttled to
        // one per 10 s, so the window is opened first).
        setOnline(app, true);
        OperateStatisticsManager.getInstance(app).lastDbReadTime = 0;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("sent when online", uploaded(server, "app_id", "stats-offline"));
        assertEquals("2", server.find("app_id", "stats-offline").get(0).get("entrance"));
    }

    @Test
    public void immediateRuleNeedsFlagAndNewUser() {
        OperateStatisticsManager osm = OperateStatisticsManager.getInstance(app);
        StatisticBean added = new StatisticBean();
        added.setId(1073741926);
        StatisticBean splash = new StatisticBean();
        splash.setId(101);
        assertTrue(osm.shouldPostImmediately(added));
        assertFalse(osm.shouldPostImmediately(splash));

        // 49 h after the first run the user is no longer new (limit 48 h).
        app.getSharedPreferences("ctrl_sp_" + app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("first_run_time", System.currentTimeMillis() - 49 * 3600000L).commit();
        assertFalse(osm.shouldPostImmediately(added));
    }

    @Test
    public void uploadAlarmChainStopsAfterThree() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Start-up armed alarm 1; each fired alarm arms the next, every second one a full upload.
        long now = System.currentTimeMillis();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 89000);
        assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        assertTrue(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        fireUploadAlarm(app);
        waitFor("chain end", () -> sm.cycleAstrict == StatisticsManager.CYCLE_ASTRICT_NUM);
        Thread.sleep(300);
        assertNull(alarms.peekNextScheduledAlarm());

        // An immediate event restarts the chain.
        StatisticBean added = new StatisticBean();
        added.setId(1073741926);
        sm.uploadBean(added);
        assertEquals(1, sm.cycleAstrict);
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }
}
