package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain message dialog with one or two buttons, built but not shown.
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
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setText(msg);
        message.setTextSize(16);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        if (leftText != null) {
            Button left = new Button(context);
            left.setText(leftText);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLeftClick(dialog);
                    }
                }
            });
            buttons.addView(left);
        }
        if (rightText != null) {
            Button right = new Button(context);
            right.setText(rightText);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRightClick(dialog);
                    }
                }
            });
            buttons.addView(right);
        }
        root.addView(buttons);

        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }
}
