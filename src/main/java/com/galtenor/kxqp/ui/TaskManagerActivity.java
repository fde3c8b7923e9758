/*
 * For every user id the platform knows, lists the entries that PlatSdk reports as running, each
 * with a stop button. The list is rebuilt from scratch on each resume and after each stop; the
 * platform is loaded in onCreate, which runs before the first onResume queries it.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.init.AppInitManager;

import java.util.HashMap;

/**
 * 任务管理：列出平台报告正在运行的分身应用（按用户），每项可停止。
 */
public class TaskManagerActivity extends Activity {

    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.loadPlatform(getApplication());
        ScrollView scrollView = new ScrollView(this);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Old rows are removed first, so a rebuild never doubles the list.
        listLayout.removeAllViews();
        PackageManager pm = getPackageManager();
        // uid is final, so each row's stop button captures its own user.
        for (final int uid : AppInitManager.getInstance().getUserIds()) {
            SparseArray<HashMap<String, Object>> apps = AppInitManager.getInstance().getAppsOfUser(uid);
            for (int i = 0; apps != null && i < apps.size(); i++) {
                // Each entry is a map whose "pkg" value names the app; String.valueOf turns a
                // missing value into "null".
                final String pkg = String.valueOf(apps.valueAt(i).get("pkg"));
                if (!PlatSdk.getInstance().isAppRunning(pkg, uid)) {
                    continue;
                }
                CharSequence label = pkg;
                try {
                    label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    // 未装在系统中的分身应用显示包名
                }
                LinearLayout row = new LinearLayout(this);
                TextView name = new TextView(this);
                // Each row shows the label and the user, so a clone in user 2 shows "Label (2)".
                name.setText(label + " (" + uid + ")");
                row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button stop = new Button(this);
                stop.setText(getResources().getIdentifier("task_stop", "string", getPackageName()));
                stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlatSdk.getInstance().stopApp(TaskManagerActivity.this, pkg, uid);
                        // Refreshing right after the stop removes the row once isAppRunning no
                        // longer reports the app.
                        refresh();
                    }
                });
                row.addView(stop);
                listLayout.addView(row);
            }
        }
        // With no running apps the layout is still empty, so the "task_none" message is shown
        // instead.
        if (listLayout.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText(getResources().getIdentifier("task_none", "string", getPackageName()));
            listLayout.addView(empty);
        }
    }
}
