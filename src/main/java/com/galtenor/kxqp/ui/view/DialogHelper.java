/*
 * Adapts DialogListener to DialogUtil's click listener and builds the dialog through
 * DialogUtil.createDialog, passing left and right clicks straight through.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;

import com.galtenor.kxqp.util.DialogUtil;

/**
 * A plain message dialog with one or two buttons, built but not shown (DialogUtil builds it).
 */
public class DialogHelper {

    public interface DialogListener {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

    /**
     * @param cancelable whether back or an outside touch may close the dialog
     * @param leftText   text of the left button, null for none
     * @param rightText  text of the right button, null for none
     */
    public static Dialog createDialog(Context context, String msg, boolean cancelable, String leftText,
                                      String rightText, final DialogListener listener) {
        // One cancelable flag governs both back and outside touches. A null listener leaves both
        // buttons without a click action. Neither button closes the dialog by itself, so the
        // listener has to dismiss it.
        return DialogUtil.createDialog(context, msg, cancelable, leftText, rightText,
                listener == null ? null : new DialogUtil.OnDialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        listener.onLeftClick(dialog);
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        listener.onRightClick(dialog);
                    }
                });
    }
}
