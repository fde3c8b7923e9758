/*
 * Shows the app's label and version name, one per line, in a single TextView built in code with no
 * layout resource.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于：应用名称与版本号。
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when the package lookup fails, so only the label and an empty second line
        // are shown.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView about = new TextView(this);
        about.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n" + version);
        setContentView(about);
    }
}
