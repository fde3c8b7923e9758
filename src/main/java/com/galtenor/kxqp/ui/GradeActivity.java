/*
 * Opens this app's store page and closes at once, using the Play Store app when it is installed
 * and a configured web address otherwise.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galtenor.kxqp.util.PackageChecker;

/**
 * 给个好评：打开本应用的市场页（有Google Play时用它，否则用arr_encourageurl的第一个地址）。
 */
public class GradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (PackageChecker.isPackageInstalled(this, "com.android.vending")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.setPackage("com.android.vending");
        } else {
            String[] urls = getResources().getStringArray(getResources()
                    .getIdentifier("arr_encourageurl", "array", getPackageName()));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0]));
        }
        // NEW_TASK lets the store run in its own task; a failed start is only logged, and the
        // screen still finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
