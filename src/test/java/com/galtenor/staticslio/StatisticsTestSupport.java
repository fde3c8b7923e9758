/*
 * Helpers shared by the statistics tests. They fetch the SDK instance that the application
 * created, clear the SDK's static state, wait on conditions while running the main looper, switch
 * the shadow network, and fire the upload alarm. Every wait polls for up to 20 s and fails the
 * test when time runs out. reset() and sdk() are used as a pair: reset drops the singletons, the
 * next application start builds them again, and sdk returns them once start-up has armed the first
 * alarm.
 */
package com.galtenor.staticslio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtenor.staticslio.server.StatisticsServer;
import com.galtenor.staticslio.task.TaskScheduler;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the statistics tests: the SDK as the app started it, waiting, the network.
 * Other test JVMs on this machine may post to the stand-in too, so checks look for the test's
 * own values.
 */
class StatisticsTestSupport {
    /**
     * A fixed port shared by both test classes; each starts its own StatisticsServer on it.
     */
    static final int PORT = 8765;

    /** StatisticsManager as KXQPApplication started it (through StaticSdk) for this application. */
    static StatisticsManager sdk(Application app) throws Exception {
        // mSelf is private, so it is read through reflection. The assertion that follows checks it
        // belongs to this test's application, not an earlier one.
        StatisticsManager sm = ReflectionHelpers.getStaticField(StatisticsManager.class, "mSelf");
        assertNotNull("KXQPApplication did not start the statistics SDK", sm);
        assertSame(app, ReflectionHelpers.getField(sm, "mContext"));
        // The main-process start-up runs on the executor and ends by arming the first upload alarm.
        waitFor("sdk start", () -> sm.cycleAstrict > 0);
        return sm;
    }

    /**
     * Drops the SDK singletons so the next application start builds them afresh (also from
     * @BeforeClass, which runs before the first application is made).
     */
    static void reset() {
        // The scheduler is stopped first, then the singleton fields are set to null.
        // StatisticsManager keeps its singleton in mSelf and the others in instance. The two flags
        // go back to their values for a first start.
        TaskScheduler.shutdown();
        for (Class<?> c : new Class<?>[]{StatisticsManager.class, OperateStatisticsManager.class,
                AdvStatisticsManager.class, BehaveStatisticsManager.class}) {
            ReflectionHelpers.setStaticField(c, c == StatisticsManager.class ? "mSelf" : "instance", null);
        }
        StatisticsManager.sIsBaseInfoInit = false;
        StatisticsManager.sIsNew = true;
    }

    /** Waits until the executor has run everything handed to it so far (e.g. the scheduling). */
    static void drainExecutor(OperateStatisticsManager osm) throws Exception {
        // The latch task is queued behind the work already handed over. If it has not run within
        // 20 s, the test fails.
        CountDownLatch done = new CountDownLatch(1);
        osm.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms until a 20-second deadline. Each pass idles the main looper first, so
        // posted handlers and broadcasts can run and change the condition.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static Callable<Boolean> uploaded(StatisticsServer server, String key, String value) {
        // True once the server has received any record with this key and value.
        return () -> !server.find(key, value).isEmpty();
    }

    static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network. Offline means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the upload alarm and fires it as the system would; returns its intent. */
    static Intent fireUploadAlarm(Context context) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        waitFor("upload alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the next peek only
        // sees an alarm that the receiver arms afterwards.
        PendingIntent operation = alarms.getNextScheduledAlarm().operation;
        // Copied first: the receiver's next alarm updates the same PendingIntent.
        Intent sent = new Intent(shadowOf(operation).getSavedIntent());
        operation.send();
        // The receiver runs on the main looper, so it has handled the intent, and armed the next
        // alarm, only after the idle.
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }
}
