/*
 * Launches a game inside the host platform from intent extras ("gameid", "gamelib", "user",
 * "arm64") and shows a loading animation while it starts. onCreate and onNewIntent look up the app
 * record; if the 32-bit lookup fails they retry with the 64-bit flag. onCreate shows a blocking
 * dialog when the record has a nonzero uid and free use is no longer valid. onResume reconciles
 * the app's file path with the saved config path, then either queues a plugin reinstall or
 * schedules the loading view and starts the app, loading the platform first when needed. A private
 * Handler runs each step by message code: 1 reinstall, 2 start, 3 show loading, 4 clear, 5 finish,
 * 6 load the platform and then chain to 1 or 2.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.util.StringResolver;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.ui.ads.SplashAdManager;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;
import com.galtenor.kxqp.ui.view.AdPopupManager;
import com.galtenor.kxqp.ui.view.DialogHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShortCutActivity extends Activity {
    /**
     * Static so the handler and view-building code can reach it. onCreate sets it to the most
     * recently created instance.
     */
    private static Context appContext;

    /**
     * userId, gameId and gameLib are static and shared between instances. onNewIntent replaces
     * gameId and gameLib but keeps userId.
     */
    private static int userId;
    private static String gameId;
    private static String gameLib;
    FrameLayout contentFrame;
    AnimationDrawable loadingAnimation;
    AppShortcutGridAdapter shortcutAdapter;
    /**
     * Static flag that onCreate and onNewIntent turn to true when only the 64-bit record exists.
     * Message 2 uses it when it looks the app up again.
     */
    private static boolean arm64 = false;

    /**
     * Allows only one message 6 in the queue. onResume sets it and the handler clears it after the
     * platform load attempt.
     */
    private boolean loadPending = false;
    private ImageView circleImage;

    /**
     * When true, onStop clears the view and schedules finish. onPause sets it false when the
     * adapter's onPause returns true, and onStop then sets it back to true for the next stop.
     */
    boolean stopPending = true;
    private String prefValue;
    /**
     * Result of SplashAdManager.isSplashEnabled for the "sl" preference. When true, message 3
     * skips the popup ad, the ripple is always placed, and onResume schedules the loading view
     * even if the app is already running.
     */
    private boolean sdkReady;

    private RippleView rippleView;
    private GaltenorAppInfo gameInfo;

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that builds the
     * activity, the main thread. All view changes and step sequencing go through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("ShortCutActivity", "handleMessage  msg = " + msg.what);
            switch (msg.what) {
                case 1:
                    Log.d("ShortCutActivity", "msg MSG_REINSTALL_FOR_NEW");
                    // The message object is the plugin path to reinstall. A null path does
                    // nothing.
                    String path = (String) msg.obj;
                    if (path != null) {
                        preparePlugin(path);
                    }
                    break;
                case 2:
                    Log.d("ShortCutActivity", "msg MSG_START_APP");
                    // Looks the record up again from the static gameId and arm64 rather than using
                    // gameInfo.
                    GaltenorAppInfo info = AppConstants.getInstance().findApp(gameId, arm64);
                    if (info != null) {
                        startGameApp(info);
                    }
                    break;
                case 3:
                    // The frame is looked up here, when the view is shown. The popup ad is shown
                    // when its manager allows it and splash is off; otherwise the ripple and
                    // loading view are built.
                    int id = getResources().getIdentifier("fram_layout", "id", getPackageName());
                    contentFrame = (FrameLayout) findViewById(id);
                    GaltenorAppInfo in = (GaltenorAppInfo) msg.obj;
                    if (in != null) {
                        if (AdPopupManager.getInstance().canShow(appContext) && !sdkReady) {
                            AdPopupManager.getInstance().setShowing(true).show(in);
                        } else {
                            placeRippleView();
                            showLoadingView(in);
                        }
                    }
                    break;
                case 4:
                    clearLoading();
                    break;
                case 5:
                    finish();
                    break;
                case 6:
                    try {
                        Log.d("ShortCutActivity", "MSG_LOAD_PLT");

                        // Runs only if the platform is not yet loaded. It attaches and initialises
                        // with the application context, marks the platform loaded, then chains on.
                        // A String object means the path changed, so it goes to message 1 for a
                        // reinstall; any other object goes to message 2 for a start after 10 ms.
                        if (!GameUtil.isPlatformLoaded()) {
                            AppInitManager initManager = AppInitManager.getInstance();
                            initManager.attach((Application) getApplicationContext(),
                                    (Application)getApplicationContext());
                            initManager.init((Application) getApplicationContext());
                            GameUtil.setPlatformLoaded(true);

                            if (msg.obj != null && msg.obj instanceof String) {
                                uiHandler.removeMessages(1);
                                Message msg1 = uiHandler.obtainMessage(1);
                                msg1.obj = msg.obj;
                                uiHandler.sendMessage(msg1);

                            } else {
                                uiHandler.removeMessages(2);
                                Message msg1 = uiHandler.obtainMessage(2);
                                msg1.obj = msg.obj;
                                uiHandler.sendMessageDelayed(msg1, 10);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared even when loading threw, so a later onResume can queue message 6
                    // again.
                    loadPending = false;
                    break;
                default:
            }
        }
    };
    private boolean starting = false;

    /**
     * Stacks three centred views in contentFrame: a spinning gear at 1.5 times open_app_gear_size,
     * the round app icon with a front overlay at 1.5 times main_app_icon_size, and a loading
     * label. Nothing is added when contentFrame is null.
     */
    private void showLoadingView(GaltenorAppInfo info) {

        String packagename = getPackageName();

        int id = appContext.getResources().getIdentifier("main_app_icon_size", "dimen", appContext.getPackageName());

        ImageView gear = new ImageView(appContext);
        int gearId = appContext.getResources().getIdentifier("gear_round", "anim", packagename);
        gear.setImageResource(gearId);

        int gearSizeId = appContext.getResources()
                .getIdentifier("open_app_gear_size", "dimen", appContext.getPackageName());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams((int) (appContext.getResources().getDimension(gearSizeId) * 1.5),
                        (int) (appContext.getResources().getDimension(gearSizeId) * 1.5));
        params.gravity = Gravity.CENTER;
        gear.setBackgroundColor(Color.TRANSPARENT);
        gear.setLayoutParams(params);


        if (contentFrame != null) {
            contentFrame.addView(gear);

            // Kept in a field so clearLoading can stop it and onResume can tell that a loading
            // view is on screen.
            loadingAnimation = (AnimationDrawable) gear.getDrawable();
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }


            ImageView iconView = new ImageView(appContext);
            BitmapDrawable logo = new BitmapDrawable(info.getAppIcon());
            // Falls back to the default_icon drawable when the record holds no bitmap.
            if (info.getAppIcon() == null) {
                int resId = appContext.getResources().getIdentifier("default_icon", "drawable", packagename);
                logo = (BitmapDrawable) appContext.getResources().getDrawable(resId);
            }
            Bitmap circleBitmap = GameUtil.toRoundBitmap(logo);
            BitmapDrawable circleDrawable = new BitmapDrawable(circleBitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconView.setBackground(circleDrawable);
            } else {
                iconView.setBackgroundDrawable(circleDrawable);
            }

            int icon = appContext.getResources().getIdentifier("icon_front", "drawable", appContext.getPackageName());
            iconView.setImageDrawable(appContext.getResources().getDrawable(icon));

            FrameLayout.LayoutParams iconParams =
                    new FrameLayout.LayoutParams((int) (appContext.getResources()
                            .getDimension(id) * 1.5),
                            (int) (appContext.getResources().getDimension(id) *
                                    1.5));
            iconParams.gravity = Gravity.CENTER;
            iconView.setLayoutParams(iconParams);

            contentFrame.addView(iconView);


            final TextView loadingText = new TextView(appContext);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER;
            // The view has not been laid out yet, so iconView.getHeight() is 0 here and the margin
            // stays at 49 × 4.0 = 196 px.
            textParams.topMargin = (int) (49 * 4.0f);
            textParams.topMargin += iconView.getHeight();
            loadingText.setLayoutParams(textParams);
            loadingText.setBackgroundColor(Color.TRANSPARENT);
            // The label is added only when the loading2 string exists.
            id = appContext.getResources().getIdentifier("loading2", "string", packagename);
            if (id > 0) {
                loadingText.setText(id);
                loadingText.setTextSize(15);

                id = appContext.getResources().getIdentifier("app_text_color_white", "color", packagename);
                loadingText.setTextColor(appContext.getResources().getColor(id));

                contentFrame.addView(loadingText);

            }

        }


    }

    private void preparePlugin(final String path) {

        // The starting flag drops repeated calls while a reinstall runs. The worker thread
        // reinstalls the plugin, clears the flag, and posts message 2 so the start happens on the
        // handler's thread.
        if (!starting) {
            starting = true;
            Thread load = new Thread() {
                public void run() {
                    PlatSdk.getInstance().reinstallPlugin(appContext, path);
                    starting = false;

                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                }
            };
            load.start();
        }
    }

    private void startGameApp(GaltenorAppInfo info) {
        if (appContext == null) {
            Log.e("ShortCutActivity", "mContext==null");
        } else {
            // The adapter is reused when it exists. Any splash ad from an earlier callback is
            // destroyed before a new SplashCallback replaces it, so only the newest one is live
            // when startApp runs.
            if (shortcutAdapter == null) {
                shortcutAdapter = new AppShortcutGridAdapter(appContext);
            }
            shortcutAdapter.splashPostion = 3;
            if(shortcutAdapter.splshCallback != null && shortcutAdapter.splshCallback.splashAd != null) {
                shortcutAdapter.splshCallback.splashAd.destroy();
            }
            shortcutAdapter.splshCallback = shortcutAdapter.new SplashCallback();
            shortcutAdapter.startApp(info);

        }
    }

    private void clearLoading() {
        // Removes a pending message 4 so the 60-second timeout cannot clear a later view. Setting
        // loadingAnimation to null marks that no loading view is up.
        uiHandler.removeMessages(4);
        if (rippleView != null) {
            rippleView.stopRipple();
        }
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }

        if (contentFrame != null) {
            contentFrame.removeAllViews();
        }
    }

    private void placeRippleView() {
        // Skips the ripple when splash is off, the platform is loaded, and either there is no
        // record or the app is already running.
        if (!sdkReady && GameUtil.isPlatformLoaded() &&
                (gameInfo == null || PlatSdk.getInstance().isAppRunning(gameInfo.getAppPackageName(), gameInfo.getUid()))) {
            return;
        }

        // The view is removed before it is re-added, because adding a view that already has a
        // parent throws.
        if (rippleView != null) {
            contentFrame.removeView(rippleView);
        }
        contentFrame.addView(rippleView);

        Bundle bundle = getIntent().getExtras();
        // The ripple starts at the "intx" extra, which is 0 when absent, and spreads to the screen
        // height in pixels.
        int startX = bundle.getInt("intx");


        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int scrhei = metrics.heightPixels;

        rippleView.startRipple(startX, scrhei);

    }

    @Override
    public Resources getResources() {
        // Every resource lookup in this activity, including each getIdentifier call, goes through
        // AssetContextHelper.
        return AssetContextHelper.getResources(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        int layoutId = getResources().getIdentifier("activty_start_app", "layout", getPackageName());
        if (layoutId > 0) {
            setContentView(layoutId);
        }

        prefValue = InitFactory.getPref("sl", 3);
        sdkReady = SplashAdManager.isSplashEnabled(prefValue, appContext);

        // circleImage is looked up here from the circle_img id.
        circleImage = (ImageView) findViewById(getResources().getIdentifier("circle_img", "id", getPackageName()));

        rippleView = new RippleView(this);

        shortcutAdapter = new AppShortcutGridAdapter(appContext);

        GameUtil.getIntance().setContext(this);
        int rpid = GameUtil.getIntance().getRpid();
        // A missing rpid is only logged and startup continues.
        if (rpid <= 0) {
            Log.d("ShortCutActivity", "onCreate: not exists rpid");
        }

        // Reset so the first onResume launches the game instead of finishing.
        firstResume = true;
        gameId = getIntent().getStringExtra("gameid");
        gameLib = getIntent().getStringExtra("gamelib");
        userId = getIntent().getIntExtra("user", 0);
        arm64 = getIntent().getBooleanExtra("arm64", false);
        Log.d("ShortCutActivity", "onCreate: mArm64 = " + arm64);
        GameUtil.getIntance().setActivity(this);

        AppConstants appConstants = AppConstants.getInstance();
        appConstants.init(appContext);
        gameInfo = appConstants.findAppForUser(gameId, userId, arm64);
        // If no 32-bit record exists for this user, the 64-bit record is tried and arm64 is
        // switched on when it is found.
        if (!arm64 && gameInfo == null) {
            gameInfo = appConstants.findAppForUser(gameId, userId, true);
            if (gameInfo != null) {
                arm64 = true;
            }
        }

        if (gameInfo != null) {
            gameInfo.setArm64(arm64);
        }

        // A record with a nonzero uid and expired free use gets a dialog instead of a launch.
        // onResume checks the same condition and returns early, so only the dialog acts.
        if (gameInfo != null && gameInfo.getUid() != 0 && !AdFreeChecker.getInstance().isFreeUseValid(this)) {

            String msg = StringResolver.getString(appContext, "free_timeout_dialog");
            String str = StringResolver.getString(appContext, "share_register_but");

            final Dialog myDialog = DialogHelper.createDialog(appContext, msg, true, null, str, new DialogHelper.DialogListener() {
                @Override
                public void onLeftClick(Dialog dialog) {
                }

                @Override
                public void onRightClick(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            if (myDialog != null && myDialog.isShowing()) {
                myDialog.dismiss();
            }
            if (myDialog != null) {
                myDialog.show();
                // The listener is attached after show. Any dismissal, including the right button,
                // finishes the activity.
                myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        } else {

            GameUtil.getIntance().setContext(appContext);

        }

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shortcutAdapter != null) {
            // Unregisters the adapter's receiver from this activity.
            unregisterReceiver(shortcutAdapter.receiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so onResume and placeRippleView read the new extras.
        setIntent(intent);
        prefValue = InitFactory.getPref("sl", 3);
        sdkReady = SplashAdManager.isSplashEnabled(prefValue, appContext);

        gameId = intent.getStringExtra("gameid");
        gameLib = intent.getStringExtra("gamelib");
        arm64 = intent.getBooleanExtra("arm64", false);

        firstResume = true;
        AppConstants appconstants = AppConstants.getInstance();
        appconstants.init(appContext);
        // The first lookup here ignores the user. The 64-bit fallback uses the static userId,
        // which a new intent does not change.
        gameInfo = appconstants.findApp(gameId, arm64);
        if (!arm64 && gameInfo == null) {
            gameInfo = appconstants.findAppForUser(gameId, userId, true);
            if (gameInfo != null) {
                arm64 = true;
            }
        }
        if (gameInfo != null) {
            gameInfo.setArm64(arm64);
        }
        Log.d("ShortCutActivity", "new gameLib = " + gameLib);

    }

    /**
     * Becomes false after a full onResume. A later resume whose "gameid" extra matches gameId then
     * finishes the activity, for example when the user comes back from the launched game.
     */
    private static boolean firstResume = true;

    @Override
    protected void onPause() {
        super.onPause();
        if (shortcutAdapter != null) {
            // The adapter's onPause returning true keeps onStop from tearing down.
            stopPending = !shortcutAdapter.onPause();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Same blocking condition as in onCreate; the free-use dialog handles the exit.
        if (gameInfo != null && gameInfo.getUid() != 0 && !AdFreeChecker.getInstance().isFreeUseValid(appContext)) {
            return;
        }

        boolean isAdResume = false;

        if (shortcutAdapter != null) {
            // True means this resume belongs to the adapter's ad flow, so the loading view is
            // kept.
            isAdResume = shortcutAdapter.onResume();
        }

        if (loadingAnimation != null && !isAdResume) {
            clearLoading();
        }

        Log.d("ShortCutActivity", "onResume 1 mGameLib = " + gameLib);
        String gameidNew = getIntent().getStringExtra("gameid");
        if (!firstResume && gameidNew != null && gameidNew.equals(gameId)) {
            Log.d("ShortCutActivity", "onResume finish ");
            finish();
            return;
        }

        GameUtil.getIntance().setActivity(ShortCutActivity.this);
        AppConstants appconstants = AppConstants.getInstance();
        appconstants.init(appContext);
        final String gameLib1 = gameLib;
        final int userId1 = userId;


        GaltenorAppInfo galtenorAppInfo = gameInfo;
        if (galtenorAppInfo != null) {
            String localPath = galtenorAppInfo.getPath();
            if (localPath != null) {
                // Reconciles paths: if the local file is missing, the config path is used and
                // saveChange is set. If the config file exists and differs, it wins and saveChange
                // is set. Otherwise the local path stays. Because each branch sets exist, message
                // 6 carries the path exactly when saveChange is set.
                String pathfromConfig = GameUtil.getIntance().getSavedPath(gameLib1);
                boolean saveChange = false;
                boolean exist = false;
                // 先判断localPath是否存在
                if (!new File(localPath).exists()) {
                    exist = true;
                    saveChange = true;
                    localPath = pathfromConfig;

                } else if (pathfromConfig != null && new File(pathfromConfig).exists() && !localPath.equals
                        (pathfromConfig)) {
                    exist = true;
                    saveChange = true;
                    localPath = pathfromConfig;
                } else {
                    pathfromConfig = localPath;
                    exist = true;
                }

                // For example, userId 2 and gameLib "abc" give
                // /data/data/<package>/gameplugins/2/abc/PluginInfo. userId 0 leaves out the "2/"
                // part.
                String pluginInfoPath = "/data/data/" + appContext.getPackageName() + "/gameplugins/"
                        + ((userId1 > 0) ? (userId1 + "/") : ("")) + gameLib1 + "/PluginInfo";


                // Launch goes on only if the chosen path exists and either the PluginInfo marker
                // exists or the game is 64-bit.
                if (localPath != null && new File(localPath).exists() && (new File(pluginInfoPath).exists() || arm64)) { //文件存在

                    boolean pluginLoadSuccess = true;
                    if (saveChange) {

                        // Saves the new path under "savepath" in the game config, then asks for
                        // the origin package version. A null result or an exception counts as a
                        // failed plugin load.
                        Map<String, Object> info = new HashMap<String, Object>();
                        info.put("savepath", localPath);
                        appconstants.saveGameConfig("", gameLib1, info, appconstants.getConfigName());

                        try {
                            final String orign_pkg_version  = AppInitManager.getInstance().getOriginPackageVersion(userId1,gameLib1,0);
                            if(orign_pkg_version==null){
                                pluginLoadSuccess = false;
                            }

                        } catch (Exception e) {
                            pluginLoadSuccess = false;
                        }

                    }

                    // 32-bit games with a changed path or a failed probe on an already loaded
                    // platform are reinstalled through message 1, which then starts the app
                    // through message 2.
                    if (!arm64 && (saveChange || !pluginLoadSuccess) && GameUtil.isPlatformLoaded()) {
                        uiHandler.removeMessages(1);
                        Message msg = uiHandler.obtainMessage(1);
                        msg.obj = localPath;
                        uiHandler.sendMessage(msg);
                        gameInfo.setPath(pathfromConfig);

                    } else {
                        gameInfo.setPath(pathfromConfig);

                        // The icon is resolved in this order: an image file at iconPath, iconPath
                        // read as a resource id, then the installed package's own icon. An
                        // iconPath equal to this package name counts as none.
                        if (gameInfo.getAppIcon() == null) {
                            String iconPath = gameInfo.getIconPath();
                            if (iconPath.equalsIgnoreCase(getPackageName())) {
                                iconPath = null;
                            }
                            Bitmap bitmap = null;
                            if (iconPath != null && (new File(iconPath).exists())) {
                                bitmap = BitmapFactory.decodeFile(iconPath);
                            }
                            if (bitmap == null) {
                                // iconPath 也可能是资源 id
                                try {
                                    int id = Integer.parseInt(iconPath);
                                    if (id > 0) {
                                        Drawable drawable = appContext.getResources().getDrawable(id);
                                        if (drawable != null) {
                                            bitmap = ((BitmapDrawable) drawable).getBitmap();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (bitmap == null) {
                                try {
                                    PackageInfo packageInfo = getPackageManager()
                                            .getPackageInfo(gameInfo.getAppPackageName(), 0);
                                    if (packageInfo != null) {

                                        gameInfo.setIcon(((BitmapDrawable) packageInfo.applicationInfo.loadIcon
                                                (getPackageManager()))
                                                .getBitmap());
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                gameInfo.setIcon(bitmap);
                            }

                        }

                        // For 32-bit games that are not running, or when splash is on, the loading
                        // view appears after 200 ms (message 3). A 60,000 ms timeout (message 4)
                        // clears it if it is still up.
                        if (!arm64 && (!PlatSdk.getInstance().isAppRunning(gameInfo.getAppPackageName(), gameInfo
                                .getUid()) || sdkReady)) {
                            uiHandler.removeMessages(4);
                            uiHandler.sendEmptyMessageDelayed(4, 1000 * 60);

                            uiHandler.removeMessages(3);
                            Message msg3 = uiHandler.obtainMessage(3);
                            msg3.obj = gameInfo;
                            uiHandler.sendMessageDelayed(msg3, 200);

                        }

                        // A loaded platform starts the app at once. Otherwise a single message 6
                        // loads the platform first, carrying localPath when the path changed and
                        // gameInfo otherwise.
                        if (GameUtil.isPlatformLoaded()) {
                            startGameApp(gameInfo);

                        } else {

                            if (!loadPending) {
                                loadPending = true;

                                uiHandler.removeMessages(6);
                                Message msg6 = uiHandler.obtainMessage(6);
                                msg6.obj = (saveChange || !exist) ? localPath : gameInfo;
                                uiHandler.sendMessageDelayed(msg6, 10);
                            }

                        }

                    }


                } else {
                    // The game files are gone: show the already_removed toast, if that string
                    // exists, and close.
                    try {
                        int id = getResources().getIdentifier("already_removed", "string", getPackageName());
                        if (id != 0) {
                            Toast.makeText(ShortCutActivity.this, getResources().getString(id), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    ShortCutActivity.this.finish();
                }
            }
        } else {
            try {
                int id = getResources().getIdentifier("already_removed", "string", getPackageName());
                if (id != 0) {
                    Toast.makeText(ShortCutActivity.this, getResources().getString(id), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
            ShortCutActivity.this.finish();
        }

        // Reached only when onResume did not return early or finish for a matching gameid.
        firstResume = false;
        Log.d("ShortCutActivity", "onResume 2");

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shortcutAdapter != null) {
            shortcutAdapter.onStart();
        }
    }

    @Override
    public void onStop() {
        if (shortcutAdapter != null) {
            shortcutAdapter.onStop();
        }

        // Clears the loading view and finishes 300 ms later. Message 5 is replaced so only one
        // finish is pending. When the adapter asked to stay, the flag is reset instead.
        if (stopPending) {
            clearLoading();
            uiHandler.removeMessages(5);
            uiHandler.sendEmptyMessageDelayed(5, 300);
        } else {
            stopPending = true;
        }
        super.onStop();

    }
}
