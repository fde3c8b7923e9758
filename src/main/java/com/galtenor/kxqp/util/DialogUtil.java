/*
 * Builds a Dialog entirely in code. A vertical layout holds an optional title, the message, an
 * optional extra view and a row of up to two equal-width buttons. The buttons only hand the dialog
 * to the listener, and nothing here shows or dismisses it, so the caller shows it and the listener
 * closes it.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 通用提示框：标题（可无）、内容、左右两个按钮。按钮点击交给监听者处理，
 * 由监听者决定是否关闭对话框。
 */
public class DialogUtil {

    public interface OnDialogClickListener {
        void onClickLeft(Dialog dialog);

        void onClickRight(Dialog dialog);
    }

    /**
     * 只有内容的提示框；leftText或rightText为空时不显示该按钮。
     */
    public static Dialog createDialog(Context context, String message, boolean cancelable,
                                      String leftText, String rightText,
                                      OnDialogClickListener listener) {
        // cancelable is passed for both back and outside touches; the message-only form has no
        // title, no extra view and no single-button mode.
        return createMessageDialog(context, null, cancelable, message, cancelable,
                leftText, rightText, listener, false, null);
    }

    /**
     * @param cancelable             返回键可关闭
     * @param cancelOnTouchOutside   点击框外可关闭
     * @param singleButton           只保留右侧按钮
     * @param extraView              放在内容下方的附加视图，可为null
     */
    public static Dialog createMessageDialog(Context context, String title, boolean cancelable,
                                             String message, boolean cancelOnTouchOutside,
                                             String leftText, String rightText,
                                             final OnDialogClickListener listener,
                                             boolean singleButton, View extraView) {
        final Dialog dialog = new Dialog(context);
        // FEATURE_NO_TITLE must be requested before setContentView, which comes last.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // 16 dp of padding goes around the content, and half of it above and below the message.
        int padding = DensityUtil.dpToPx(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            root.addView(titleView);
        }
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(messageView);
        if (extraView != null) {
            root.addView(extraView);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // singleButton drops the left button even when leftText is set. An empty or null text also
        // drops its button, so two empty texts leave an empty row.
        if (!singleButton && !TextUtils.isEmpty(leftText)) {
            Button left = new Button(context);
            left.setText(leftText);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the buttons do nothing and the dialog stays open.
                    if (listener != null) {
                        listener.onClickLeft(dialog);
                    }
                }
            });
            // Width 0 with weight 1 gives each button an equal share of the row.
            buttons.addView(left, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (!TextUtils.isEmpty(rightText)) {
            Button right = new Button(context);
            right.setText(rightText);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickRight(dialog);
                    }
                }
            });
            buttons.addView(right, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        dialog.setContentView(root);
        return dialog;
    }
}
