/*
 * Helpers shared by the service tests, built on Robolectric's shadows: installing launchable
 * device apps with apk files, running the main looper by steps, reading broadcasts, draining
 * started services and reading what the statistics SDK has queued. The tests turn the network off
 * through offline() so that statistics records stay in the PostStore, where queuedStatistics()
 * reads them, and they call resetStatistics() around each test so that the SDK's singletons are
 * rebuilt for the current application.
 */
package com.galtenor.kxqp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.store.PostStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Device apps, broadcasts and the statistics queue as the service tests see them. */
final class ServiceTestSupport {
    static org.robolectric.shadows.ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts a launchable device app pkg (with a real apk file) on the device; returns the apk path. */
    static String installDeviceApp(String pkg) throws Exception {
        // The file is created empty so that sourceDir and the returned path name a file that
        // exists for the install requests that take a path.
        File apk = new File(app().getCacheDir(), pkg + ".apk");
        apk.createNewFile();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 1;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The MAIN/LAUNCHER filter on pkg.Main lets a launch intent for pkg resolve, which the
        // start tests check by package name.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        return apk.getPath();
    }

    /** Runs the main looper, 10 ms of its clock a step, until cond holds or 10 s of real time pass. */
    static boolean await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleFor(10);
            // The condition is checked after each 10 ms step of looper time, so a delayed task is
            // seen as soon as it has run.
            if (cond.call()) {
                return true;
            }
            // A real sleep lets work on other threads make progress between steps.
            Thread.sleep(20);
        }
        // Returning false after the real-time limit makes the caller's assertion fail instead of
        // hanging.
        return false;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock and runs every task that falls due, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<Intent>();
        // Reads without removing, so repeated calls see the same broadcasts in the order they were
        // sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    /** Class names of the services started so far (taken off Robolectric's list). */
    static List<String> startedServices() {
        List<String> out = new ArrayList<String>();
        Intent i;
        while ((i = shadowApp().getNextStartedService()) != null) {
            // Falls back to the action for intents that carry no component.
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return out;
    }

    /** Without a network the statistics SDK keeps every record in its store. */
    static void offline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * The statistics SDK's singletons stay bound to the first application of the JVM; dropped
     * (as the statistics tests do) so that the next application start builds them for itself.
     */
    static void resetStatistics() {
        com.galtenor.staticslio.task.TaskScheduler.shutdown();
        // The fields are cleared by reflection because they are not set directly from here; sIsNew
        // is assigned directly.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.galtenor.staticslio.StatisticsManager.class, "mSelf", null);
        for (Class<?> c : new Class<?>[]{com.galtenor.staticslio.OperateStatisticsManager.class,
                com.galtenor.staticslio.AdvStatisticsManager.class, com.galtenor.staticslio.BehaveStatisticsManager.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "instance", null);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(com.galtenor.staticslio.StatisticsManager.class, "sIsBaseInfoInit", false);
        com.galtenor.staticslio.StatisticsManager.sIsNew = true;
    }

    static String done() {
        // Derived from the package name, like the plta64 action.
        return app().getPackageName() + ".action.addList.done";
    }

    /** Everything the statistics SDK has queued, one record per line. */
    static String queuedStatistics() {
        StringBuilder sb = new StringBuilder();
        for (PostBean bean : new PostStore(app()).queryAllPosts()) {
            // Records are separated by newlines, and callers match substrings across the whole
            // text.
            sb.append(bean.mData).append('\n');
        }
        return sb.toString();
    }

    static boolean recorded(String pkg, int uid) {
        AppConstants constants = AppConstants.getInstance();
        // init is called on every check, so the check works before the service has run.
        constants.init(app());
        return constants.hasRecord(pkg, 1, AppConstants.STATUS_INSTALLED, uid);
    }
}
