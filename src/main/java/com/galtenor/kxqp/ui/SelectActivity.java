/*
 * A missing or empty "pkg" extra closes the screen at once; otherwise the dialog names the app by
 * its label, and the screen stays open exactly as long as the dialog does.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtenor.kxqp.SmtServService;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.view.DialogHelper;

/**
 * Opened by SmtServService when the user has just opened the app "pkg": offers to add it to the
 * cloned apps. "Add" hands the package to SmtServService's addApps action; "Never" records
 * folder/&lt;pkg&gt; = false, so the service does not offer that app again. Closing the dialog
 * closes the screen.
 */
public class SelectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pkg = getIntent().getStringExtra("pkg");
        if (TextUtils.isEmpty(pkg)) {
            finish();
            return;
        }
        // The package name is shown as the label when the app is not installed on the device.
        String label = pkg;
        PackageManager pm = getPackageManager();
        try {
            label = pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The "select_add_app" string is used as a format, with the label as its one argument.
        String msg = String.format(StringResolver.getString(this, "select_add_app"), label);
        Dialog dialog = DialogHelper.createDialog(this, msg, true,
                StringResolver.getString(this, "select_never"),
                StringResolver.getString(this, "select_add"),
                new DialogHelper.DialogListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        // The key is the package name itself, and commit stores it before the
                        // dialog is dismissed.
                        getSharedPreferences("folder", Context.MODE_MULTI_PROCESS).edit()
                                .putBoolean(pkg, false).commit();
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        Intent intent = new Intent("com.galtenor.kxqp.action.addApps");
                        intent.setComponent(new ComponentName(SelectActivity.this, SmtServService.class));
                        // Here "pkgs" carries just this one package.
                        intent.putExtra("pkgs", pkg);
                        startService(intent);
                        dialog.dismiss();
                    }
                });
        // Both buttons dismiss the dialog, and dismissal finishes the activity, so neither button
        // leaves a blank screen behind.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
