/*
 * Checks ShareActivity. Opened with a "gpath" extra, it must start an ACTION_SEND text Intent for
 * result, aimed at that network's package, and finish with RESULT_OK once the result comes back.
 * An unknown path starts nothing and leaves the screen open. TextShare.textshare supplies the
 * text, and null falls back to a default that ends in the app's store details link.
 */
package com.galtenor.kxqp.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galtenor.kxqp.ShareActivity;
import com.galtenor.kxqp.ui.TextShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The share screen hands the share text to the network named by "gpath" and closes on the result. */
@RunWith(RobolectricTestRunner.class)
public class AdsShareTest {

    private ShareActivity open(String gpath) {
        Intent intent = new Intent().putExtra("gpath", gpath);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /**
     * Opens the screen, checks the action, package and type of the send Intent, feeds back
     * RESULT_OK, and returns the text that was sent.
     */
    private String share(String gpath, String pkg) {
        ShareActivity activity = open(gpath);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals(pkg, sent.intent.getPackage());
        assertEquals("text/plain", sent.intent.getType());

        shadow.receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
        return sent.intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachNetworkGetsItsShareIntent() {
        TextShare.textshare = "come and play";
        assertEquals("come and play", share("facebook", "com.facebook.katana"));
        // textshare is a static field set before each call; null must produce the default text.
        TextShare.textshare = null;
        assertTrue("default text names the app's store page",
                share("GooglePlus", "com.google.android.apps.plus").endsWith("details?id=com.galtenor.kxqp"));
    }

    @Test
    public void otherPathSendsNothing() {
        ShareActivity activity = open("twitter");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
