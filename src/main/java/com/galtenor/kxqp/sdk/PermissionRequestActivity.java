package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.util.PermissionUtil;

/**
 * Runs the permission flow through PermissionUtil, then starts SmtServService with the caller's
 * extras.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static Context appContext;

    private SharedPreferences extractPrefs;

    private boolean needRequest = false;

    private boolean permissionsDone = false;

    /**
     * Clears needRequest, so onStop does not broadcast addList.done after the hand-off. An empty
     * or missing "action" extra falls back to "<package>.action.plta64".
     */
    private void launchSmtService() {
        Log.d("PermissionRequest", "startSmtServService");
        needRequest = false;
        Intent launchIntent = getIntent();
        String action = launchIntent.getStringExtra("action");
        Intent intent = null;
        if (TextUtils.isEmpty(action)) {
            intent = new Intent(PermissionRequestActivity.this.getPackageName() + ".action.plta64");
        } else {
            intent = new Intent(action);
        }
        intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.SmtServService"));
        intent.setPackage(getPackageName());
        // Every extra of the launching intent, if it has any, is forwarded to the service.
        intent.putExtras(launchIntent);
        Log.d("PermissionRequest", "startSmtServService from=" + launchIntent.getIntExtra("from", 0));
        startService(intent);
        // Type 2 stays open here; onPause closes it once needRequest is false.
        if (launchIntent.getIntExtra("type", -1) != 2) {
            finishWithFadeOut();
        }
    }

    /**
     * 提示缺少权限并广播添加完成。
     */
    private void sendAddListDone() {
        String string = StringResolver.getString(appContext, "permission_string");
        if (!TextUtils.isEmpty(string)) {
            Toast.makeText(appContext, string, Toast.LENGTH_SHORT).show();
        }
        // The broadcast carries permission=1, with "from" and "pkg" copied from the launching
        // intent.
        Intent intent = new Intent(PermissionRequestActivity.this.getPackageName() + ".action.addList.done");
        intent.putExtra("from", getIntent().getIntExtra("from", 0));
        intent.putExtra("permission", 1);
        intent.putExtra("pkg", getIntent().getStringExtra("pkg"));
        PermissionRequestActivity.this.sendBroadcast(intent);
    }

    private void finishWithFadeOut() {
        // overridePendingTransition comes right after finish, so the fade-out applies to this
        // close; 0 means no enter animation.
        int anim = appContext.getResources().getIdentifier("fade_out", "anim", appContext.getPackageName());
        finish();
        overridePendingTransition(0, anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 is shared with onRequestPermissionsResult. In both, result 101 marks a
        // request pending, and 102 also marks it done.
        if (requestCode == 1001) {
            int result = PermissionUtil.getInstance().executeCallBack(PermissionRequestActivity.this);
            if (result == 101) {
                needRequest = true;
            } else if (result == 102) {
                needRequest = true;
                permissionsDone = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PermissionRequest", "onCreate");
        appContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResources().getIdentifier("ly_mainactivity", "layout", getPackageName()));
        // Disables the ".b64" launcher entry when the package without the suffix is installed.
        Launch64Activity.hideLaunch(appContext);//隐藏快捷方式

        // MODE_MULTI_PROCESS is chosen only on API 11 and above.
        extractPrefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

        // The request defaults to "STORAGE"; type 2 replaces it with the caller's "pkg" extra.
        String pkg = "STORAGE";
        Intent intent = getIntent();
        if (intent != null) {
            int requestType = intent.getIntExtra("type", -1);
            if (requestType == 2) {
                pkg = intent.getStringExtra("pkg");
            }
        }
        int uid = intent.getIntExtra("uid", 0);
        int result = PermissionUtil.getInstance().handlePermissionRequest(appContext, pkg, uid, new PermissionUtil.PermissionCallback() {
            @Override
            public void clickSure() {
                launchSmtService();
            }

            @Override
            public void clickCancel() {
                finishWithFadeOut();
            }
        });
        // Same 101/102 mapping as the result callbacks.
        if (result == 101) {
            needRequest = true;
        } else if (result == 102) {
            needRequest = true;
            permissionsDone = true;
        }
    }

    @Override
    protected void onPause() {
        Log.d("PermissionRequest", "onPause() mNeedRequest = " + needRequest);
        super.onPause();
        if (getIntent() != null) {
            int type = getIntent().getIntExtra("type", -1);
            // Type 2 closes when it leaves the foreground, unless a permission request is still
            // pending.
            if (type == 2 && !needRequest) {
                finishWithFadeOut();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("PermissionRequest", "onRequestPermissionsResult");
        if (requestCode == 1001) {
            int result = PermissionUtil.getInstance().executeCallBack(PermissionRequestActivity.this);
            if (result == 101) {
                needRequest = true;
            } else if (result == 102) {
                needRequest = true;
                permissionsDone = true;
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d("PermissionRequest", "onStop() mNeedRequest = " + needRequest);
        super.onStop();
        // Broadcasts only when a request is pending but not completed, i.e. after 101 with no
        // later 102 and no service hand-off.
        if (!permissionsDone && needRequest) {
            sendAddListDone();
        }
    }
}
