/*
 * Sends a text share to one fixed package and matches the answer by request code. Its static send
 * is also used by ShareFacebook with that class's own package and code.
 */
package com.galtenor.kxqp.share.exec;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.galtenor.kxqp.ui.TextShare;

/**
 * Shares a text through the Google+ app; ShareActivity builds it by name for "gpath" googleplus
 * and hands it the result.
 */
public class ShareGooglePlus {
    public static final String PACKAGE = "com.google.android.apps.plus";
    public static final int REQUEST_SHARE = 0x06B;

    private final Activity activity;

    public ShareGooglePlus(Activity activity, String text) {
        this.activity = activity;
        // There is no saved-state check here, unlike in ShareFacebook, so every construction sends
        // again.
        send(activity, PACKAGE, text, REQUEST_SHARE);
    }

    /**
     * @return true when the result is the answer to this share; it is passed on as the
     * activity's result
     */
    public boolean isFromGooglePlus(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        activity.setResult(resultCode, data);
        return true;
    }

    /**
     * Hands the text (or the default share text) to the app of package with an ordinary share
     * Intent. Without that app the user is told so and the screen closes.
     */
    static void send(Activity activity, String pkg, String text, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, TextShare.textOf(activity, text));
        // setPackage limits the Intent to that one app, so no chooser appears, and a missing app
        // raises ActivityNotFoundException.
        intent.setPackage(pkg);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // The message is looked up by name; when that string is absent the toast is skipped,
            // but the activity still finishes.
            int id = activity.getResources().getIdentifier("share_app_missing", "string", activity.getPackageName());
            if (id != 0) {
                Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
            }
            activity.finish();
        }
    }
}
