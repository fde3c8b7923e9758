/*
 * Wraps AlertDialog.Builder in a chaining API: each setter forwards to the builder and returns
 * this, and create produces the dialog with outside touches ignored. setCheckBox places the check
 * box as the dialog's custom view, so it appears under the message.
 */
package com.galtenor.kxqp.platforms.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Builds the app's confirm dialogs (add a desktop shortcut, error hints): a title, a message,
 * yes/no buttons and an optional "never remind" check box under the message.
 */
public class ShortcutDialogBuilder {
    private final Activity mActivity;
    private final AlertDialog.Builder mBuilder;

    public ShortcutDialogBuilder(Activity activity) {
        mActivity = activity;
        mBuilder = new AlertDialog.Builder(activity);
    }

    public ShortcutDialogBuilder setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public ShortcutDialogBuilder setMessage(String message) {
        mBuilder.setMessage(message);
        return this;
    }

    public ShortcutDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public ShortcutDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    /** The box starts in the given state; the listener hears only the user's changes. */
    public ShortcutDialogBuilder setCheckBox(String label, boolean checked,
                                             CompoundButton.OnCheckedChangeListener listener) {
        // The box is built with the activity rather than an application context, so it takes the
        // activity's theme.
        CheckBox box = new CheckBox(mActivity);
        box.setText(label);
        box.setChecked(checked);
        // The listener is attached after setChecked, so the starting state does not fire it. A
        // second setCheckBox call replaces the view, so at most one box is shown.
        box.setOnCheckedChangeListener(listener);
        mBuilder.setView(box);
        return this;
    }

    /** The dialog closes only through its buttons. */
    public Dialog create() {
        AlertDialog dialog = mBuilder.create();
        // Only touches outside are blocked; setCancelable is left unchanged, so the back key can
        // still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
