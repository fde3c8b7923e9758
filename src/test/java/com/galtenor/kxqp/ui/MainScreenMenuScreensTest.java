/*
 * Opens each screen reachable from the main menu (more settings, task manager, lock, about, grade,
 * feedback and share center) and checks that it does its one job. Setup runs setUp on a held
 * MainScreenTest instance and reuses its application, its package constants (MAPS, NOTES, CHAT)
 * and its text helpers, so those clones exist before every test. Views are found by walking the
 * content tree by class rather than by id, so the tests depend on the order in which controls of
 * each type appear.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import com.galtenor.kxqp.AppConstants;
import com.galtenor.kxqp.PlatSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The screens behind the main menu, each doing what it is for. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuScreensTest {
    Application app;
    MainScreenTest main = new MainScreenTest();

    @Before
    public void setUp() throws Exception {
        main.setUp();
        app = main.app;
    }

    /**
     * Depth-first, pre-order collection of views whose class is exactly type. Subclasses do not
     * match, so find(Button.class) skips CheckBox and Switch, and index 0 is the first such view
     * in layout order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (root.getClass() == type) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static View content(android.app.Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void moreSettingsSwitchesBackgroundRunning() {
        SharedPreferences prefs = app.getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS);
        MoreSettingActivity screen = Robolectric.buildActivity(MoreSettingActivity.class, new Intent("show_moresetting")).setup().get();
        // The first Switch is the background-running toggle; it starts checked, and one click
        // writes false under bg_running.
        Switch bgRunning = find(content(screen), Switch.class).get(0);
        assertTrue("on by default", bgRunning.isChecked());
        bgRunning.performClick();
        assertFalse(prefs.getBoolean("bg_running", true));
    }

    @Test
    public void taskManagerListsRunningClonesAndStopsThem() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Only MAPS is reported as a running process, so the list shows it as "Maps (1)" and
        // leaves Notes out; the first Button stops it, which the shadow records as the background
        // package killed.
        process.processName = MainScreenTest.MAPS;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        TaskManagerActivity screen = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        MainScreenTest.collect(content(screen), texts);
        assertTrue(texts.toString(), texts.contains("Maps (1)"));
        assertFalse("not running", texts.toString().contains("Notes"));
        find(content(screen), Button.class).get(0).performClick();
        assertEquals(MainScreenTest.MAPS, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
    }

    /** Setting up the lock needs the old PIN once one exists; the right PIN opens the app. */
    @Test
    public void lockSetsPinAndUnlocksTarget() {
        // With no PIN yet, the first field sets the PIN and the first checkbox picks an app;
        // confirming stores 4321 and the checked package, NOTES or CHAT depending on list order.
        LockActivity setup = Robolectric.buildActivity(LockActivity.class, new Intent("show_lock")).setup().get();
        find(content(setup), EditText.class).get(0).setText("4321");
        find(content(setup), CheckBox.class).get(0).setChecked(true);
        find(content(setup), Button.class).get(0).performClick();
        assertTrue(setup.isFinishing());
        SharedPreferences lock = app.getSharedPreferences("lock_app", Context.MODE_MULTI_PROCESS);
        assertEquals("4321", lock.getString("lock_app_pin", null));
        String locked = lock.getString("lock_app_package", "");
        assertTrue(locked, locked.equals(MainScreenTest.NOTES) || locked.equals(MainScreenTest.CHAT));

        // Once a PIN exists, the first field asks for the old PIN; a wrong one keeps the screen
        // open and leaves the stored PIN unchanged.
        LockActivity change = Robolectric.buildActivity(LockActivity.class, new Intent("show_lock")).setup().get();
        List<EditText> fields = find(content(change), EditText.class);
        fields.get(0).setText("0000");
        fields.get(1).setText("5555");
        find(content(change), Button.class).get(0).performClick();
        assertFalse("wrong old PIN", change.isFinishing());
        assertEquals("4321", lock.getString("lock_app_pin", null));

        // The unlock Intent names MAPS in user 1 with its installed path; a wrong PIN starts
        // nothing and toasts lock_wrong_pin, while the right PIN starts MAPS and finishes the
        // screen.
        Intent open = new Intent("show_lock_app").putExtra("packageName", MainScreenTest.MAPS)
                .putExtra("uid", 1).putExtra("path", PlatSdk.getInstance().getInstalledPath(app, MainScreenTest.MAPS, 1));
        LockActivity unlock = Robolectric.buildActivity(LockActivity.class, open).setup().get();
        EditText pin = find(content(unlock), EditText.class).get(0);
        pin.setText("1111");
        find(content(unlock), Button.class).get(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(main.text("lock_wrong_pin"), ShadowToast.getTextOfLatestToast());
        pin.setText("4321");
        find(content(unlock), Button.class).get(0).performClick();
        assertEquals(MainScreenTest.MAPS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void aboutGradeAndFeedback() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        MainScreenTest.collect(content(about), texts);
        // The first text on the about screen holds both the app name and the version string.
        assertTrue(texts.toString(), texts.get(0).contains("Multi Accounts") && texts.get(0).contains("3.1.6"));

        // With the store package installed, GradeActivity aims its market Intent at that package
        // and finishes at once.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        GradeActivity grade = Robolectric.buildActivity(GradeActivity.class).setup().get();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        assertTrue(grade.isFinishing());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        find(content(feedback), EditText.class).get(0).setText("Works well");
        find(content(feedback), Button.class).get(0).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Feedback goes out through a chooser, and the wrapped send Intent carries the typed text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Another app's share reaches the share entry while clones exist; it forwards to the chosen clone. */
    @Test
    public void shareCenterForwardsToClonedApp() {
        // A CHAT activity that accepts text/plain sends is registered, so the share center has a
        // target.
        android.content.ComponentName receiver = new android.content.ComponentName(MainScreenTest.CHAT, "Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiver);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiver, filter);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        // launch() runs after the receiver is registered, and the share Intent restricted to this
        // package then resolves to ShareCenterActivity.
        main.launch();
        Intent ours = new Intent(share).setPackage(app.getPackageName());
        android.content.pm.ResolveInfo entry = app.getPackageManager().resolveActivity(ours, 0);
        assertEquals(com.galtenor.kxqp.ShareCenterActivity.class.getName(), entry.activityInfo.name);
        com.galtenor.kxqp.ShareCenterActivity center = Robolectric.buildActivity(com.galtenor.kxqp.ShareCenterActivity.class,
                new Intent(share).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
        // There is one button for the only receiver, and its click forwards the original text to
        // that component.
        List<Button> targets = find(content(center), Button.class);
        assertEquals(1, targets.size());
        targets.get(0).performClick();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(receiver, forwarded.getComponent());
        assertEquals("hi", forwarded.getStringExtra(Intent.EXTRA_TEXT));

        // Every clone is removed, NOTES and CHAT from user 0 and MAPS from user 1; after a
        // relaunch nothing in this package answers the share, so the entry is disabled.
        for (String pkg : new String[]{MainScreenTest.NOTES, MainScreenTest.CHAT}) {
            AppConstants.getInstance().removeApp(pkg, 0, false);
        }
        AppConstants.getInstance().removeApp(MainScreenTest.MAPS, 1, false);
        main.launch();
        assertTrue("no clone: the entry is disabled", app.getPackageManager()
                .queryIntentActivities(ours, 0).isEmpty());
    }
}
