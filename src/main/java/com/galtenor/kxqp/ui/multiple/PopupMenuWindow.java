/*
 * Builds the menu in code as a vertical list of text items. Each item's text is looked up by
 * string name, and each item is wired to a Runnable that calls the adapter. The popup is focusable
 * and drops down below the anchor. Only one popup is kept, because show dismisses the previous one
 * first.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

/**
 * The long-press menu of an app tile, shown under the tile: "add to desktop" asks through the
 * adapter's shortcut dialog, "uninstall" removes the app from its user. A tap outside closes it.
 */
public class PopupMenuWindow {
    private PopupWindow mPopup;

    /**
     * position is not read; the item actions capture info and adapter and use them only when an
     * item is tapped.
     */
    public void show(Context context, View anchor, int position, final GaltenorAppInfo info,
                     final AppShortcutGridAdapter adapter) {
        dismiss();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        addItem(menu, "menu_add_shortcut", new Runnable() {
            @Override
            public void run() {
                adapter.showAddShortcutDialog(info, false);
            }
        });
        addItem(menu, "menu_uninstall", new Runnable() {
            @Override
            public void run() {
                adapter.uninstallApp(info);
            }
        });
        // Passing true makes the popup focusable, so it takes key and touch input while shown.
        mPopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopup.setOutsideTouchable(true);
        mPopup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        // Cleared even when the popup was already closed, so a later dismiss does nothing.
        mPopup = null;
    }

    private void addItem(LinearLayout menu, String stringName, final Runnable action) {
        Context context = menu.getContext();
        TextView item = new TextView(context);
        // The id from getIdentifier goes to setText(int), so the text shown is the string resource
        // with that name.
        item.setText(context.getResources().getIdentifier(stringName, "string", context.getPackageName()));
        item.setTextColor(Color.BLACK);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        // 12dp vertical and 24dp horizontal padding, converted to pixels for the screen's density.
        item.setPadding(pad * 2, pad, pad * 2, pad);
        // The string name is kept as the tag, so an item can be found by its name.
        item.setTag(stringName);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the action runs, so mPopup is already null while the
                // action executes.
                dismiss();
                action.run();
            }
        });
        menu.addView(item);
    }
}
