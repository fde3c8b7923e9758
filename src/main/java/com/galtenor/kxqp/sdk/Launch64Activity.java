package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.galtenor.kxqp.swipe.DownloadHelper;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.util.DialogUtil;
import com.galtenor.kxqp.util.PackageChecker;

/**
 * Entry screen of the ".b64" package. It either shows a download prompt, hands off to the package
 * without the suffix, or closes.
 */
public class Launch64Activity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static Context appContext;
    private boolean dismissed = false;
    private Dialog pendingDialog = null;

    private void launchSmtService() {
        Log.d("Launch64Activity", "startSmtServService");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.SmtServService"));
        intent.setPackage(getPackageName());
        startService(intent);
    }

    private Dialog downloadDialog;
    private boolean launchAllowed;
    private boolean launchHidden;

    /**
     * Returns true unless the launch intent's action contains ".action.plta64". A null intent
     * counts as lacking that action, and a missing "lauch" extra counts as true.
     */
    private boolean checkLaunchIntent() {
        boolean launch = true;
        boolean noReaction = true;
        Intent intent = getIntent();
        if (intent == null) {
            launch = noReaction = true;
        } else {
            launch = intent.getBooleanExtra("lauch", true);
            String action = intent.getAction();
            noReaction = !(action != null && action.contains(".action.plta64"));
        }
        if (noReaction) {
            if (downloadDialog == null) {
                // Built once per activity instance and reused on later calls.
                downloadDialog = DialogUtil.createDialog(appContext,
                    StringResolver.getString(appContext, "version_main_needed"),
                    true, null,
                    StringResolver.getString(appContext, "b64_download"),
                    new DialogUtil.OnDialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                // The download only runs while the dialog is showing, so a click
                                // arriving after dismissal does nothing.
                                DownloadHelper.downloadPackage(appContext, get32Package(appContext));
                                dialog.dismiss();
                            }
                        }
                    });
                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, by either button or otherwise, finishes the activity 200
                        // ms later through the handler.
                        handler.sendEmptyMessageDelayed(MSG_FINISH, 200);
                    }
                });
            }
            // Dismissing here also fires the dismiss listener above, which queues a finish.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
            // launchHidden is true when the package without the suffix is installed. In that case
            // this entry skips the dialog and, if "lauch" is set, opens that package instead.
            if (!launchHidden && downloadDialog != null) {
                downloadDialog.show();
            } else {
                if (launchHidden && launch) {
                    startActivity(getPackageManager().getLaunchIntentForPackage(get32Package(appContext)));
                    finish();
                }
            }
        }

        return noReaction;
    }

    /**
     * Message code that finishes this activity.
     */
    public static final int MSG_FINISH = 11;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_FINISH:
                    // Drops any other queued finish messages, so several dismissals lead to a
                    // single finish call.
                    removeMessages(MSG_FINISH);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The back key is ignored; the screen closes only through the dialog or the finish paths.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launch64Activity", "onCreate");
        appContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResources().getIdentifier("ly_mainactivity", "layout", getPackageName()));
        // Only a package whose name ends in ".b64" proceeds; any other package closes at once.
        if (appContext.getPackageName().endsWith(".b64")) {
            // Must run before checkLaunchIntent, which reads launchHidden.
            launchHidden = hideLaunch(appContext);
            launchAllowed = checkLaunchIntent();
            launchSmtService();
        } else {
            finish();
        }
    }

    /**
     * Strips one trailing ".b64", e.g. "a.b.b64" becomes "a.b". A name without that suffix is
     * returned unchanged.
     */
    public static String get32Package(Context context) {
        return context.getPackageName().replaceAll("\\.b64$", "");
    }

    /**
     * Appends ".b64" unconditionally, so a name that already ends in ".b64" gets it twice.
     */
    public static String get64Package(Context context) {
        return context.getPackageName() + ".b64";
    }

    /**
     * Returns whether the package without the suffix is installed. When it is installed and
     * differs from this package, this activity's launcher component is disabled.
     */
    public static boolean hideLaunch(Context context) {
        String check = get32Package(context);
        boolean ret = PackageChecker.isPackageInstalled(context, check);
        Log.d("Launch64Activity", "hideLaunch: " + ret + check);
        if (ret && !TextUtils.equals(context.getPackageName(), check)) {
            showOrHideLaunch(false, Launch64Activity.class.getName(), context);
        }
        return ret;
    }

    /**
     * With show false, the component is disabled only if it is currently default or enabled. With
     * show true, it is reset to the manifest default. DONT_KILL_APP keeps the running process
     * alive.
     */
    public static void showOrHideLaunch(boolean show, String className, Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, className);
        int state = pm.getComponentEnabledSetting(cn);
        if (!show && (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (show) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Intents of type 2 close this screen as soon as it leaves the foreground.
        if (getIntent() != null) {
            int type = getIntent().getIntExtra("type", -1);
            if (type == 2) {
                finish();
            }
        }
    }

}
