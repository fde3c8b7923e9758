/*
 * Robolectric tests of KXQPApplication's start: the statistics SDK and SdkInitManager come up, the
 * platform preferences are reconciled per process, and the needDel file-name rule and unZipFile
 * behave as expected. A second start is simulated by making ActivityManager report one named
 * process and calling attachBaseContext on a new instance. Statistics state is reset before the
 * class and after every test, so each test sees it bound to its own Application.
 */
package com.galtenor.kxqp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.galtenor.staticslio.StatisticsManager;
import com.sdk.init.SdkInitManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/** KXQPApplication as Robolectric builds it from the manifest, and the rules of its start. */
@RunWith(RobolectricTestRunner.class)
public class PlatformStartTest {

    @BeforeClass
    public static void freshStatistics() {
        ServiceTestSupport.resetStatistics(); // bound to this class's first application
    }

    @After
    public void dropStatistics() {
        ServiceTestSupport.resetStatistics();
    }

    private static SharedPreferences platform(Context c) {
        // The "platform" preferences that the start code reads and writes.
        return c.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void appStartsAndInitialisesStatistics() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KXQPApplication);
        // mSelf and mContext are private, so reflection reads them; the context must be this very
        // Application.
        StatisticsManager sm = ReflectionHelpers.getStaticField(StatisticsManager.class, "mSelf");
        assertNotNull("StaticSdk did not start the statistics SDK", sm);
        assertSame(app, ReflectionHelpers.getField(sm, "mContext"));
        // "200" and 1 are the channel and new-control flag the start gives the statistics SDK, the
        // same values TaskParams sends.
        assertEquals("200", StatisticsManager.sChannel);
        assertEquals(1, StatisticsManager.isNewCtrol);
        assertTrue(SdkInitManager.getInstance().isInitialised());
        // No platform jars ship: the bookkeeping is still done.
        assertEquals(GameUtilBuild.getPlatformType(), platform(app).getInt("ptype", -1));
        assertEquals("316", GameUtilBuild.getIntance().getCurrentCompVersion());
    }

    /** A second start of the application, as another process of the app would run it. */
    private static KXQPApplication start(String processName) {
        Application app = RuntimeEnvironment.getApplication();
        // Only the process name matters: the pid is this process's own, so a lookup by pid such as
        // DeviceUtil.getProcessName finds it.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        // attachBaseContext is the only lifecycle call made, so the checks after start see what it
        // does; onCreate is not run.
        KXQPApplication next = new KXQPApplication();
        next.attachBaseContext(app.getBaseContext());
        return next;
    }

    @Test
    public void updateBitsAndPlatformTypeChange() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Another flavour ran before: its versions are dropped, the platform type is recorded.
        platform(app).edit().putString("update_info", "7").putInt("ptype", 9).putString("version", "900")
                .putString("main_version", "900").commit();
        // Worked through the bits: "7" is 0x01 | 0x02 | 0x04; the main process clears the first
        // two, leaving 4, rewrites ptype from 9 to 1 and removes both version keys.
        start(pkg);
        // The main process clears the service (0x01) and main (0x02) bits, not the platform bit.
        assertEquals("4", platform(app).getString("update_info", null));
        assertEquals(1, platform(app).getInt("ptype", -1));
        assertFalse(platform(app).contains("version"));
        assertFalse(platform(app).contains("main_version"));
        // Only the :lbcore process clears the platform bit.
        start(pkg + ":lbcore");
        // 4 without the platform bit gives 0.
        assertEquals("0", platform(app).getString("update_info", null));
        platform(app).edit().putString("update_info", "6").commit();
        // "6" is 0x02 | 0x04; :lbcore removes only 0x04 and leaves "2", so it keeps the main bit.
        start(pkg + ":lbcore");
        assertEquals("2", platform(app).getString("update_info", null));
    }

    @Test
    public void needDelKeepsDexFiles() {
        KXQPApplication app = (KXQPApplication) RuntimeEnvironment.getApplication();
        // Names ending in dex or odex are kept whatever their case, and null is kept too; other
        // names, even one starting with dex, return true.
        assertFalse(app.needDel("Classes.DEX"));
        assertFalse(app.needDel("base.odex"));
        assertFalse(app.needDel(null));
        assertTrue(app.needDel("libgame.so"));
        assertTrue(app.needDel("dex.txt"));
    }

    @Test
    public void unZipFileExtractsEntriesUnderTheFolder() throws Exception {
        KXQPApplication app = (KXQPApplication) RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "p.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry, a nested file whose parent has no entry of its own, and a
            // top-level file cover the three cases unZipFile meets.
            out.putNextEntry(new ZipEntry("lib/"));
            out.putNextEntry(new ZipEntry("lib/armeabi/libx.so"));
            out.write("so".getBytes());
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("hello".getBytes());
        }
        File dest = new File(app.getCacheDir(), "out");
        // 0 means success, and the files still land under dest although its path has no trailing
        // separator.
        assertEquals(0, app.unZipFile(zip, dest.getPath())); // no trailing separator
        assertTrue(new File(dest, "lib").isDirectory());
        assertEquals("so", new String(Files.readAllBytes(new File(dest, "lib/armeabi/libx.so").toPath())));
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));

        File bad = new File(app.getCacheDir(), "bad.zip");
        Files.write(bad.toPath(), "not a zip".getBytes());
        try {
            app.unZipFile(bad, dest.getPath());
            // A non-zip file makes unZipFile throw ZipException rather than return an error code.
            fail("a broken zip must throw");
        } catch (ZipException expected) {
        }
    }
}
