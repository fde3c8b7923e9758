/*
 * Starts a text share to one fixed package as soon as it is built, and later recognises the answer
 * by its request code, passing the result and data on as the activity's own result.
 */
package com.galtenor.kxqp.share.exec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares a text through the Facebook app; ShareActivity builds it by name for "gpath" facebook
 * and hands it the result.
 */
public class ShareFacebook {
    public static final String PACKAGE = "com.facebook.katana";
    public static final int REQUEST_SHARE = 0x0FB;

    private final Activity activity;

    /**
     * Sends the text unless savedInstanceState shows the activity was re-created after sending.
     */
    public ShareFacebook(Activity activity, Bundle savedInstanceState, String text) {
        this.activity = activity;
        // Sending only on a fresh start keeps a re-created activity from opening the share screen
        // a second time.
        if (savedInstanceState == null) {
            ShareGooglePlus.send(activity, PACKAGE, text, REQUEST_SHARE);
        }
    }

    /**
     * @return true when the result is the answer to this share; it is passed on as the
     * activity's result
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are left for the caller to handle.
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        activity.setResult(resultCode, data);
        return true;
    }
}
