/*
 * Runs the statistics SDK as the application starts it, against a local StatisticsServer on a
 * fixed port, and checks what reaches that server. The server is started once for the class with
 * control entries. Each test then waits until those entries are in the manager's maps and in the
 * database, and until the executor has run the scheduling work handed to it. Events go in through
 * UploadstaticData or StatisticsBuilder, and the checks look them up on the server by their own
 * field values. tearDown turns server failures off and drops the SDK singletons, so the next test
 * starts from a fresh SDK.
 */
package com.galtenor.staticslio;

import static com.galtenor.staticslio.StatisticsTestSupport.fireUploadAlarm;
import static com.galtenor.staticslio.StatisticsTestSupport.setOnline;
import static com.galtenor.staticslio.StatisticsTestSupport.uploaded;
import static com.galtenor.staticslio.StatisticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtenor.kxqp.KXQPApplication;
import com.galtenor.kxqp.sdk.StatisticsBuilder;
import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.staticslio.daoimpl.AdvCtrolImpl;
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

import java.util.Map;

/**
 * The statistics jobs as the app runs them: KXQPApplication starts the SDK against the stand-in
 * server, which serves control entries for funId 483 (every 1 s) and for the app's own events
 * (product 2001: protocol 102 kept, protocol 101 kept and uploaded every 1 s).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsAppTest {
    private static StatisticsServer server;
    private Application app;
    private OperateStatisticsManager osm;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before the server starts and before any application exists, so singletons left by
        // an earlier test class in the same JVM are dropped.
        StatisticsTestSupport.reset();
        server = StatisticsServer.start(StatisticsTestSupport.PORT);
        // valid lies one hour ahead of the class start and is passed to both 2001 entries. The two
        // entries differ in their fourth argument: 3600000 for protocol 102 and 1000 for protocol
        // 101.
        long valid = System.currentTimeMillis() + 3600000L;
        server.addCtrl(483, 1000);
        server.addAdvCtrl(2001, "102", 2001, 3600000L, valid, 0);
        server.addAdvCtrl(2001, "101", 2001, 1000, valid, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The application class from the manifest starts the SDK. Without it, sdk() below would
        // find no instance.
        assertTrue(app instanceof KXQPApplication);
        StatisticsTestSupport.sdk(app);
        // Both the maps and the database tables must hold the entries: two adv entries and one
        // control entry.
        osm = OperateStatisticsManager.getInstance(app);
        // The fetched entries are put in the maps, then stored; storing hands the scheduling on.
        waitFor("control entries", () -> osm.advCtrlMap.size() == 2 && osm.ctrlMap.size() == 1
                && new AdvCtrolImpl(app).queryDBToMap().size() == 2 && new PostStore(app).queryCtrlMap().size() == 1);
        // The wait above ends once the rows are stored, but the scheduling they hand on may still
        // be queued, so the executor is drained before the test starts.
        StatisticsTestSupport.drainExecutor(osm);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so a failing server never carries into the next
        // test.
        server.setFailing(false);
        StatisticsTestSupport.reset();
    }

    @Test
    public void eventsReachServer() throws Exception {
        // The server fields show the argument order. With three arguments they are fun_id,
        // option_code and option_results. With four they are fun_id, app_id, option_code and
        // option_results.
        UploadstaticData.uploadDataForBase(app, "460", "main_ent", "1");
        UploadstaticData.uploadDataForBase(app, "524", "com.example.sku", "j005", "0");
        StatisticsBuilder.getInstance().builder().setId(1073741926).setPriKey1(1)
                .setStringKey1("com.example.game").build(app);

        waitFor("menu event", uploaded(server, "option_code", "main_ent"));
        Map<String, String> menu = server.find("option_code", "main_ent").get(0);
        assertEquals("460", menu.get("fun_id"));
        assertEquals("1", menu.get("option_results"));
        // Neither call passes a channel, yet the record carries "200"; it is set outside these
        // arguments.
        assertEquals("200", menu.get("channel"));
        waitFor("pay event", uploaded(server, "app_id", "com.example.sku"));
        Map<String, String> pay = server.find("app_id", "com.example.sku").get(0);
        assertEquals("524", pay.get("fun_id"));
        assertEquals("j005", pay.get("option_code"));
        assertEquals("0", pay.get("option_results"));

        // The app-added event carries the immediate bit and goes out at once through the store.
        waitFor("app-added event", uploaded(server, "stringKey1", "com.example.game"));
        Map<String, String> added = server.find("stringKey1", "com.example.game").get(0);
        // Built with only id, priKey1 and stringKey1, the record still reaches the server with
        // fun_id 2001 and table StatisticBean.
        assertEquals("1073741926", added.get("id"));
        assertEquals("1", added.get("priKey1"));
        assertEquals("2001", added.get("fun_id"));
        assertEquals("StatisticBean", added.get("table"));
    }

    @Test
    public void controlConfigSchedulesUploads() throws Exception {
        // ctrlMap is keyed by the fun id as a string, and advCtrlMap by "product,protocol".
        assertEquals(1000L, osm.ctrlMap.get("483").getIntervalTime());
        assertEquals(2001, osm.advCtrlMap.get("2001,101").getStatId());

        // A splash event (protocol 101, not immediate) is kept and sent by the 2001 upload task.
        StatisticsBuilder.getInstance().builder().setId(101).setPriKey1(1).setPriKey2(4242).setIntKey2().build(app);
        // Nothing posts this event directly; it arrives through the 1-second 2001 upload task
        // within the 20-second wait.
        waitFor("scheduled splash event", uploaded(server, "priKey2", "4242"));
        Map<String, String> splash = server.find("priKey2", "4242").get(0);
        assertEquals("101", splash.get("id"));
        assertEquals("1", splash.get("intKey2"));

        // A 483 record made offline waits in the store; only the 483 upload task can send it.
        setOnline(app, false);
        UploadstaticData.uploadDataForBase(app, "483", "utm_source=stats-test", "k001", "1");
        PostStore store = new PostStore(app);
        waitFor("stored 483", () -> !store.queryByFunIds("483").isEmpty());
        // While offline the record stays only in the store, with no attempt on the server.
        assertTrue(server.find("app_id", "utm_source=stats-test").isEmpty());
        setOnline(app, true);
        // No connectivity broadcast is sent here, so the record leaves through the 1-second 483
        // task once the network is back.
        waitFor("scheduled 483 upload", uploaded(server, "app_id", "utm_source=stats-test"));
    }

    @Test
    public void failedUploadRetriedThriceThenKeptAndSentLater() throws Exception {
        // Makes the server reject every upload until it is turned off again.
        server.setFailing(true);
        UploadstaticData.uploadDataForBase(app, "490", "stats-retry", "guide_page", "1");
        PostStore store = new PostStore(app);
        // mIsOld is checked together with presence, because the record is in the store before it
        // is kept as old.
        waitFor("kept after failures", () -> !store.queryByFunIds("490").isEmpty()
                && store.queryByFunIds("490").getFirst().mIsOld);
        // Exactly three attempts: the record was tried three times before it was kept.
        assertEquals(3, server.countAttempts("app_id", "stats-retry"));

        // The upload alarm chain: the second alarm carries the upload type and runs the post loop.
        server.setFailing(false);
        // The first alarm carries no POST_TYPE and the second does. The retried record leaves only
        // after the second.
        assertFalse(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        assertTrue(fireUploadAlarm(app).hasExtra(StatisticsManager.POST_TYPE));
        waitFor("later pass", uploaded(server, "app_id", "stats-retry"));
        waitFor("store emptied", () -> store.queryByFunIds("490").isEmpty());
        // A fourth attempt shows that the later pass sent the kept record once and removed it from
        // the store.
        assertEquals(4, server.countAttempts("app_id", "stats-retry"));
    }
}
