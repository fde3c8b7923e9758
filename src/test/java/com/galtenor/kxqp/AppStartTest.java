/*
 * Robolectric test that starts the application and its launcher activity the way the system would,
 * checks that the main grid is attached, prints every visible text and saves a PNG of the window.
 * Robolectric creates the Application from the manifest before the test runs, and the activity is
 * built from the Intent the package manager returns for the package.
 */
package com.galtenor.kxqp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would: Robolectric builds KXQPApplication from the manifest and the
 * launcher activity from its launcher Intent. Prints the main screen's visible texts and writes
 * a picture of it to target/main-screen.png (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherIntentShowsMainScreen() throws Exception {
        // Fails if the manifest does not name KXQPApplication as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof KXQPApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Null here would mean the manifest has no launcher activity for this package.
        assertNotNull(launch);
        // setup runs create, start, post-create, resume and visible; idling the main looper then
        // runs the work posted during them, such as a committed fragment transaction.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        View content = activity.findViewById(android.R.id.content);
        // Looked up by name at run time; getIdentifier gives 0 when no such id exists, and the
        // search covers only the content view.
        View grid = content.findViewById(activity.getResources().getIdentifier("gv_useapp", "id", activity.getPackageName()));
        assertNotNull("main fragment's grid is attached", grid);

        List<String> texts = new ArrayList<>();
        collectTexts(content, texts);
        System.out.println("Main screen texts: " + texts);

        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has width and height 0; 480 x 800 is used then, so
        // createBitmap gets positive sizes.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if the target folder does not
        // exist.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen picture: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree, so texts holds only
        // what is visible, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
