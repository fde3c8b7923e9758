/*
 * Builds a screen of buttons, one for each activity that accepts ACTION_SEND for the shared MIME
 * type in each user id known to AppInitManager. Each button is labelled with the app name and the
 * uid. MainActivity.loadPlatform runs before any query through AppInitManager. Tapping a button
 * copies the incoming intent, points it at that activity, starts it in a new task and closes this
 * screen.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.ui.MainActivity;

import java.util.List;

/**
 * 分享中心：把收到的分享内容（ACTION_SEND）转给能接收它的分身应用。
 * 有可接收分享的分身应用时由MainFragment启用本组件，否则禁用。
 */
public class ShareCenterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.loadPlatform(getApplication());
        final Intent shared = getIntent();
        Intent query = new Intent(Intent.ACTION_SEND);
        query.setType(shared.getType() != null ? shared.getType() : "*/*");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int uid : AppInitManager.getInstance().getUserIds()) {
            List<ResolveInfo> targets = AppInitManager.getInstance().queryIntent(this, uid, query);
            // A null result for a uid adds no buttons for it. If no uid yields targets, the screen
            // stays empty.
            for (int i = 0; targets != null && i < targets.size(); i++) {
                final ResolveInfo info = targets.get(i);
                Button target = new Button(this);
                target.setText(info.loadLabel(getPackageManager()) + " (" + uid + ")");
                target.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The copy keeps the incoming extras, data and type; only the component
                        // and the new-task flag are changed.
                        Intent forward = new Intent(shared);
                        forward.setComponent(new ComponentName(info.activityInfo.packageName,
                                info.activityInfo.name));
                        forward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(forward);
                        finish();
                    }
                });
                root.addView(target);
            }
        }
        setContentView(root);
    }
}
