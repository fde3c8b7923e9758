/*
 * Works out which runtime permissions a target package still lacks and guides the user to grant
 * them, using one shared instance whose fields hold the state of the flow in progress.
 * showPermissionNoticeDialog is the entry point. It picks a permission list for the package and
 * drops the granted entries. It then either calls the caller's callback at once, or stores the
 * callback, package, missing list and user id and opens one of two dialogs. The guide dialog's
 * confirm requests the permissions and marks them as asked in the permission_config preferences,
 * while the jump dialog's confirm opens the system settings page. executeCallBack repeats the
 * check with the stored state, and a later check that finds nothing missing may stop the GMS
 * package for the stored user.
 */
package com.galtenor.kxqp.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.proxy.ApplicationProxyHelper;
import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.swipe.util.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionUtil {
    /** 记录需要询问的权限列表 */
    private static String[] pendingPermissions = new String[]{};
    /** 记录需要询问的权限的包名 */
    private String pkgName;
    /** 回调 */
    private static PermissionCallback callBack;
    /** 需要停止GMS的用户ID */
    private int userId;
    /** 是否需要停止GMS */
    private boolean needStopGms;
    /**
     * The one dialog this instance manages: showPermissionDialog replaces it, showDialog and
     * dismissDialog act on it, and both of those set it to null when show or dismiss throws.
     */
    private Dialog dialog = null;
    /** 默认请求的权限列表 */
    public static final String[] defaultPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 文件存储与读取权限
            Manifest.permission.ACCESS_FINE_LOCATION, //地理位置权限
            Manifest.permission.READ_PHONE_STATE //读写电话状态权限
    };
    /** 读取存储权限 */
    public static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** 摄像头、麦克风权限 */
    public static final String[] cameraAudioPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /** 全部权限列表 */
    public static final String[] allPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_SMS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
    };
    /** WhatsApp请求的权限列表 */
    public static final String[] whatsappPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
    };
    /** Clash of Clans请求的权限列表 */
    public static final String[] clashPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO
    };
    /** 权限名称 */
    public static final String[][] permissionNames = {
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_name_folder"},
            {Manifest.permission.ACCESS_FINE_LOCATION, "permission_name_location"},
            {Manifest.permission.READ_CALENDAR, "permission_name_calendar"},
            {Manifest.permission.READ_PHONE_STATE, "permission_name_phone"},
            {Manifest.permission.CAMERA, "permission_name_camera"},
            {Manifest.permission.READ_SMS, "permission_name_messages"},
            {Manifest.permission.BODY_SENSORS, "permission_name_sensor"},
            {Manifest.permission.READ_CONTACTS, "permission_name_contacts"},
            {Manifest.permission.RECORD_AUDIO, "permission_name_recorder"},
    };
    /** 特定的包名 */
    private static final String[] specialPackages = new String[] {
            "com.whatsapp", //WhatsApp
            "com.supercell.clashofclans" //Clash of Clans
    };
    /**
     * A subset of specialPackages. Only packages listed here get first-start tracking, the
     * never-remind checkbox and the shortcut that skips all dialogs once that box was ticked.
     */
    private static final String[] clashPackages = new String[] {
            "com.supercell.clashofclans" //Clash of Clans
    };
    /** 位置和电话状态权限，拒绝后需要停止GMS */
    public static final String[] locationPhonePermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * 构造函数私有
     * 
     */
    private PermissionUtil() {
    }

    /**
     * Created lazily by getInstance. pkgName, userId, needStopGms and dialog live on this object,
     * while pendingPermissions and callBack are static, so all of them act as process-wide state.
     */
    private static PermissionUtil instance;

    /**
     * 权限申请结果回调
     * 
     */
    public static class PermissionCallback {
        /**
         * 用户继续授权
         */
        public void clickSure() {

        }

        /**
         * 用户取消授权
         */
        public void clickCancel() {

        }
    }

    /**
     * Returns the shared instance and creates it on the first call. A second flow started before
     * the first one finishes overwrites the stored package, user, list and callback of the first.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    /**
     * 如需要：停止GMS
     * @param context
     */
    private void stopGmsIfNeeded(Context context) {
        // The flag is read before the current call reassigns it, so it reflects the missing list
        // of an earlier call. It is cleared first, so each setting of the flag causes at most one
        // stop attempt.
        if (needStopGms) {
            needStopGms = false;
            try {
                // Each entry of the user's app map is a HashMap whose "pkg" value is the package
                // name. Every entry that matches the GMS package is stopped for the stored userId
                // field.
                SparseArray<HashMap<String, Object>> apps = AppInitManager.getInstance().getAppsOfUser(userId);
                String packageName;
                for (int i = 0; i < apps.size(); i++) {
                    packageName = apps.get(apps.keyAt(i)).get("pkg").toString();
                    Log.d("PermissionUtil", "checkToStopGms: packageName = " + packageName);
                    if ("com.google.android.gms".equals(packageName)) {
                        Log.d("PermissionUtil", "checkToStopGms: stop");
                        PlatSdk.getInstance().stopApp(context, packageName, userId);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing "pkg" value that makes toString throw, is only
                // printed, and the flag stays cleared.
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示权限询问框
     * @param activity 上下文
     * @param pkg 包名
     * @param callBack 回调
     * @return 结果
     */
    public int showPermissionNoticeDialog(Activity activity, String pkg,
        int userId, PermissionCallback callBack) {
        Log.d("PermissionUtil", "showPermissionNoticeDialog: activity = " + activity +
                " callBack = " + callBack + " pak = " + pkg);
        //判断回调是否存在，不存在直接返回
        if (callBack == null) {
            // Return codes: 100 means no dialog was opened (the callback was already run, or none
            // was given), 101 means the guide dialog, and 102 means the jump dialog. For 101 and
            // 102 the result arrives later through the callbacks.
            return 100;
        }
        //判断上下文、包名是否存在，不存在直接回调点击确定
        if (activity == null || TextUtils.isEmpty(pkg)) {
            callBack.clickSure();
            return 100;
        }
        //判断是否存在未获取的权限
        String[] permissions = PermissionUtil.getInstance().getMissingPermissions(activity, pkg);
        Log.d("PermissionUtil", "showPermissionNoticeDialog: permissions = " + permissions);
        if (permissions == null || permissions.length == 0) {
            // On this path the userId argument is not stored, so the stop uses the user id saved
            // by the last call that opened a dialog.
            stopGmsIfNeeded(activity);//停止GMS
            callBack.clickSure();//已经全部授权，直接返回用户点击了确定按钮
            return 100;
        }
        //判断是否权限中是否包含需要停GMS的权限
        if (PermissionUtil.getInstance().containsLocationOrPhone(permissions)) {
            needStopGms = true;//拒绝则停止GMS
        } else {
            needStopGms = false;//不停止GMS
        }
        //判断是否在特殊包名中
        boolean inList = isInPackageList(pkg);
        //判断是否勾选了不再提示
        if (inList && isSpecialPackage(pkg)
                && ApplicationProxyHelper.getBoolean(activity, "permission_config", "key_never_mind_" +
                pkg, false)) {
            callBack.clickSure();
        } else {//弹出权限询问框
            // These are stored before either dialog is built: the dialog text reads
            // pendingPermissions and pkgName, the never-remind key uses pkgName, and
            // executeCallBack later reads pkgName, userId and callBack.
            PermissionUtil.callBack = callBack;
            PermissionUtil.this.pkgName = pkg;
            PermissionUtil.pendingPermissions = permissions;
            PermissionUtil.this.userId = userId;
            // The jump dialog is used for every specialPackages entry. Other packages get it only
            // when some missing permission was asked before, is still denied and no longer gets a
            // rationale, because the system then answers a new request without showing a prompt.
            if (inList || hasPermanentlyDenied(activity, permissions)) {
                //特殊包名或存在被拒绝且不再提示的权限
                PermissionUtil.getInstance().showJumpDialog(activity, new PermissionCallback() {
                    @Override
                    public void clickCancel() {
                        // Cancelling the jump dialog still reports clickSure to the stored
                        // callback and then clears it. The null check makes a cancel after the
                        // callback was cleared do nothing.
                        if (PermissionUtil.callBack != null) {
                            PermissionUtil.callBack.clickSure();
                            PermissionUtil.callBack = null;
                            pendingPermissions = new String[]{};
                        }
                    }

                    @Override
                    public void clickSure() {
                        try {
                            // Opens the system details page of the host app
                            // (activity.getPackageName), not of pkg, because every grant check
                            // here uses the host's own context.
                            Intent i = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            // The stored callback is not cleared here, so a later executeCallBack
                            // call can run the check again after the user returns from settings.
                            activity.startActivityForResult(i, 1001);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return 102;
            } else {
                //没有被拒绝且不再提示的权限
                PermissionUtil.getInstance().showGuideDialog(activity, new PermissionCallback() {
                    @Override
                    public void clickSure() {
                        // Shows the system prompt for every missing permission and records each
                        // one as asked, which hasPermanentlyDenied relies on later. The stored
                        // callback is not called here. It is reached only through executeCallBack
                        // or a cancel path.
                        PermissionUtil.this.requestPermissionsAndMark(activity, permissions, 1001);
                    }

                    @Override
                    public void clickCancel() {
                        if (PermissionUtil.callBack != null) {
                            // For the STORAGE pseudo-package, cancelling reports clickCancel. For
                            // real packages, cancelling reports clickSure, the same as in the jump
                            // dialog.
                            if ("STORAGE".equals(pkg)) {
                                PermissionUtil.callBack.clickCancel();
                            } else {
                                PermissionUtil.callBack.clickSure();
                            }
                            PermissionUtil.callBack = null;
                            pendingPermissions = new String[]{};
                        }
                    }
                });
            }
            return 101;
        }
        // Reached only after the never-remind shortcut above has already called clickSure.
        return 100;
    }

    /**
     * 处理权限申请
     * @param context 上下文
     * @param pkg 包名
     * @param callBack 用于回调权限查询、申请的结果
     * @return 结果
     */
    public int handlePermissionRequest(Context context, String pkg, int userId,
        final PermissionCallback callBack) {
        // Only an Activity is passed on, since it can show dialogs and request permissions. Any
        // other context gets 100, and its callback is never called.
        if (context instanceof Activity) {
            return PermissionUtil.getInstance().showPermissionNoticeDialog((Activity)context, pkg,
                    userId, callBack);
        }
        return 100;
    }

    /**
     * 申请权限并标记为已询问过
     * @param activity
     * @param permissions 权限列表
     */
    public void requestPermissionsAndMark(Activity activity, String[] permissions, int requestCode) {
        // requestPermissions returns before the user answers, so the permissions are marked as
        // asked whatever the answer turns out to be.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        PermissionUtil.getInstance().markPermissionsAsAsked(activity, permissions);
    }

    /**
     * 显示权限申请引导框
     * @param context 上下文
     * @param callBack 回调
     */
    public void showGuideDialog(Context context, final PermissionCallback callBack) {
        Log.d("PermissionUtil", "showGuideDialog: ");
        if (context== null) {
            return;
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // All texts are looked up by name in the host package's resources. A missing name gives id
        // 0, and getString then throws.
        String title = context.getString(resources.getIdentifier(
            "permission_dialog_title", "string", packageName));//标题
        int messageId = resources.getIdentifier("permission_dialog_message1",
                "string", packageName);
        // getAppLabel returns an empty string for a package that is not installed, which includes
        // the STORAGE pseudo-package. The host's app_name string is then used instead.
        String appName = getAppLabel(context, pkgName);//app名
        String message;//信息
        if (TextUtils.isEmpty(appName)) {
            int appNameId = resources.getIdentifier("app_name", "string", packageName);
            appName = resources.getString(appNameId);
            //信息
            message = String.format(resources.getString(messageId), appName,
                    buildPermissionMessage(context, pendingPermissions));
        } else {
            //信息
            message = String.format(resources.getString(messageId), appName,
                    buildPermissionMessage(context, pendingPermissions));
        }
        // isSound is false, so the cancel button is shown. STORAGE gets the alternate cancel1 text
        // instead of the usual cancel text.
        showPermissionDialog(context, title, message, false,
            context.getString(resources.getIdentifier(
                "permission_dialog_btn_i_know", "string", packageName)),
            //STORAGE为特殊字段
            "STORAGE".equals(pkgName) ? context.getString(resources.getIdentifier(
                "permission_dialog_btn_cancel1", "string", packageName)) :
                context.getString(resources.getIdentifier(
                    "permission_dialog_btn_cancel", "string", packageName)),
            callBack);
    }

    /**
     * 显示权限申请引导框
     * @param context 上下文
     * @param title 标题
     * @param message 信息
     * @param isSound 非特殊包名时是否隐藏取消按钮
     * @param sureText 确定按钮文字
     * @param cancelText 取消按钮文字
     * @param callBack 回调
     */
    public void showPermissionDialog(final Context context, String title, String message, boolean isSound,
        String sureText, String cancelText, final PermissionCallback callBack) {
        // Only one dialog is kept in the field, so any earlier one is dismissed before the new one
        // replaces it.
        dismissDialog();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        boolean isShowNeverMind = false;
        boolean isSpecialPackage = isSpecialPackage(pkgName);
        // The first dialog for a clashPackages entry stores key_first_start_ as false and hides
        // the checkbox. Every later dialog for that package shows it.
        if (isSpecialPackage) {
            boolean firstStart = ApplicationProxyHelper.getBoolean(context,
                    "permission_config", "key_first_start_" + pkgName, true);
            if (firstStart) {
                ApplicationProxyHelper.putBoolean(context, "permission_config",
                    "key_first_start_" + pkgName, false);
                isShowNeverMind = false;
            } else {
                isShowNeverMind = true;
            }
        }
        // The layout is inflated by name. Its ids come from getIdentifier or StringResolver.getId,
        // and an id of 0 leaves that part of the view unchanged.
        ViewGroup rootView = (ViewGroup) StringResolver.inflateLayout(context, "permission_guide_dialog");
        View view = rootView.findViewById(resources.getIdentifier(
                "ll_dialog", "id", packageName));
        int backgroundDrawable = resources.getIdentifier("dr_border_dialog",
                "drawable", packageName);
        // The border is applied only when the drawable exists. setBackground needs API 16, so
        // older versions use setBackgroundDrawable.
        if (backgroundDrawable != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(resources.getDrawable(backgroundDrawable));
            } else {
                view.setBackgroundDrawable(resources.getDrawable(backgroundDrawable));
            }
        }
        int titleId = StringResolver.getId(context, "tx_title");
        if (titleId != 0) {
            TextView titleTextView = (TextView) rootView.findViewById(titleId);
            titleTextView.setText(title);
        }
        TextView messageTextView;
        int messageId = StringResolver.getId(context, "tx_message");
        if (messageId != 0) {
            messageTextView = (TextView) rootView.findViewById(messageId);
            messageTextView.setText(message);
        }
        int sureBtnId = StringResolver.getId(context, "bt_sure");
        if (sureBtnId != 0) {
            TextView confirm = (TextView) rootView.findViewById(sureBtnId);
            confirm.setText(sureText);
            // Confirm runs the callback first and then dismisses the dialog. The dismiss fires the
            // listener that saves the never-remind choice.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.clickSure();
                    }
                    dismissDialog();
                }
            });
            confirm.setText(sureText);
        }
        int cancelBtnId = StringResolver.getId(context, "bt_cancel");
        if (cancelBtnId != 0) {
            TextView btnCancel = (TextView) rootView.findViewById(cancelBtnId);
            // The cancel button is hidden only for a non-special package when isSound is true.
            // Both callers in this class pass false.
            if (!isSpecialPackage && isSound) {
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setText(cancelText);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callBack != null) {
                            callBack.clickCancel();
                        }
                        dismissDialog();
                    }
                });
            }
        }
        // The root is made transparent so that only the bordered ll_dialog box shows over the
        // full-screen window.
        rootView.setBackgroundColor(resources.getColor(resources.getIdentifier(
                "transparent", "color", packageName)));
        int theme = context.getResources().getIdentifier("pop_custom_dialog_theme", "style",
                packageName);
        // The theme is found by name. If the style is missing, id 0 makes Dialog fall back to the
        // default theme.
        dialog = new Dialog(context, theme);
        int neverMindId = StringResolver.getId(context, "ll_check_box_never_remind");
        if (neverMindId != 0) {
            View neverRemind = rootView.findViewById(neverMindId);
            // The row appears only when isShowNeverMind is true, which means a later dialog for a
            // clashPackages entry.
            if (neverRemind != null && isShowNeverMind) {
                neverRemind.setVisibility(View.VISIBLE);
                int checkBoxId = StringResolver.getId(context, "check_box_never_remind");
                if (checkBoxId != 0) {
                    final CheckBox checkBox = (CheckBox) rootView.findViewById(checkBoxId);
                    if (checkBox != null) {
                        neverRemind.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        });
                        // The choice is saved on dismiss, so either button stores it.
                        // key_never_mind_ plus pkgName is the key that showPermissionNoticeDialog
                        // checks to skip the dialogs.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (checkBox.isChecked()) {
                                    ApplicationProxyHelper.putBoolean(context,
                                            "permission_config", "key_never_mind_" + pkgName, true);
                                }
                            }
                        });
                    }
                }
            }
        }
        dialog.setContentView(rootView);
        // Not cancelable, so Back and touches outside do nothing. Only the two buttons close the
        // dialog.
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = (WindowManager) rootView.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // The window takes the full display width and height, so the transparent root covers the
        // whole screen.
        lp.width = m.getDefaultDisplay().getWidth();
        lp.height = m.getDefaultDisplay().getHeight();
        dialogWindow.setAttributes(lp);
        showDialog();
    }

    /**
     * 是否要询问权限，true表示需要询问,false表示被拒绝且勾选了不再提示
     * 当用户弹出权限第一次弹出权限询问框，同意、拒绝均返回true；
     * 当用户拒绝并勾选不再提示后，第二次以后都返回false
     * @return
     */
    public boolean shouldShowRationale(Activity context, String permission) {
        // Android returns false both before the first request and after a denial with "don't ask
        // again". That is why hasPermanentlyDenied also checks the asked flag.
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
    }

    /**
     * 部分权限被拒绝且不再提示
     * @param activity
     * @param permissions
     * @return
     */
    public boolean hasPermanentlyDenied(Activity activity, String... permissions) {
        boolean permanentlyDenied = false;
        // Before Android M there are no runtime prompts, so nothing counts as permanently denied
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                boolean granted = isPermissionGranted(activity, permission);
                boolean wasDenied = wasPermissionAsked(activity, permission);
                boolean shouldShowRequestPermissionRationale = shouldShowRationale(activity, permission);
                // Example: camera was requested once (flag true), is still not granted and gets no
                // rationale, so it counts as permanently denied. The same camera never requested
                // has flag false and does not count. The loop stops at the first match.
                if (!granted && wasDenied && !shouldShowRequestPermissionRationale) {
                    permanentlyDenied = true;
                    break;
                }
            }
        }
        return permanentlyDenied;
    }

    /**
     * 包含GPS位置、手机状态权限
     * @param permissions
     * @return
     */
    public boolean containsLocationOrPhone(String... permissions) {
        // Returns true as soon as any entry is fine location or phone state. An empty array gives
        // false.
        for (String permission : permissions) {
            for (String locatPhonePermission : locationPhonePermissions) {
                if (locatPhonePermission.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取包名对应的未授权权限
     * @param pkg
     * @return
     */
    public String[] getMissingPermissions(Context context, String pkg) {
        // This local allPermissions hides the static field of the same name. It holds the list for
        // pkg from getPermissionsForPackage, not the full list.
        String[] allPermissions = getPermissionsForPackage(pkg);
        String[] permissions = filterDeniedPermissions(context, allPermissions);
        return permissions;
    }

    /**
     * 过滤已经授过权限
     * @param permissions
     * @return
     */
    public String[] filterDeniedPermissions(Context context, String... permissions) {
        // Below M, permissions are granted at install time. The method returns an empty array, and
        // callers treat that as everything granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }
        List<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        // The denied permissions keep the order they had in the input list.
        String[] denied = new String[deniedPermissions.size()];
        for (int i = 0; i < deniedPermissions.size(); i ++) {
            denied[i] = deniedPermissions.get(i);
        }
        return denied;
    }

    /**
     * 获取权限名称
     * @param permission
     * @return
     */
    private String getPermissionNameKey(String permission) {
        // A permission that is not in permissionNames gets an empty key. buildPermissionMessage
        // then cannot find a string for it and leaves it out.
        String name = "";
        for (int i = 0; i < permissionNames.length; i++) {
            if (permissionNames[i][0].equals(permission)) {
                name = permissionNames[i][1];
                break;
            }
        }
        return name;
    }

    /**
     * 获取权限列表
     * @param pkg
     * @return
     */
    public String[] getPermissionsForPackage(String pkg) {
        // Unknown packages, null included, get defaultPermissions, and STORAGE asks for storage
        // only. The shared static arrays are returned as they are, not copied.
        String[] permissions = defaultPermissions;
        if ("com.whatsapp".equals(pkg)) {
            permissions = whatsappPermissions;
        } else if ("com.supercell.clashofclans".equals(pkg)) {
            permissions = clashPermissions;
        } else if ("STORAGE".equals(pkg)) {
            permissions = storagePermissions;
        }
        return permissions;
    }

    public void showDialog() {
        try {
            // Shows the dialog only when one exists and is not already visible.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            // A failed show is logged, and the reference is dropped so that later showDialog calls
            // do nothing.
            Log.e("PermissionUtil", "showDialog()", e);
            dialog = null;
        }
    }

    /**
     * 显示跳转权限引导框
     * @param context 上下文
     * @param callBack 回调
     */
    public void showJumpDialog(Context context, final PermissionCallback callBack) {
        // Built like the guide dialog, except that it uses the message2 text and the jump button
        // label, whose confirm opens system settings.
        Log.d("PermissionUtil", "showGuideJumpDialog: ");
        if (context== null) {
            return;
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String title = context.getString(resources.getIdentifier(
            "permission_dialog_title", "string", packageName));//标题
        int messageId = resources.getIdentifier(
            "permission_dialog_message2", "string", packageName);
        String appName = getAppLabel(context, pkgName);//app名
        String message;//信息
        if (TextUtils.isEmpty(appName)) {
            int appNameId = resources.getIdentifier("app_name", "string", packageName);
            appName = resources.getString(appNameId);
            //信息
            message = String.format(resources.getString(messageId), appName, buildPermissionMessage(context, pendingPermissions));
        } else {
            //信息
            message = String.format(resources.getString(messageId), appName, buildPermissionMessage(context, pendingPermissions));
        }
        showPermissionDialog(context, title, message, false,
            context.getString(resources.getIdentifier(
                    "permission_dialog_btn_jump", "string", packageName)),
            //STORAGE为特殊字段
            "STORAGE".equals(pkgName) ? context.getString(resources.getIdentifier(
                "permission_dialog_btn_cancel1", "string", packageName)) :
                context.getString(resources.getIdentifier(
                    "permission_dialog_btn_cancel", "string", packageName)),
            callBack);
    }

    /**
     * 获取app名
     * @param context
     * @param packageName
     * @return
     */
    private String getAppLabel(Context context, String packageName) {
        // Returns an empty string when the package is not found, so callers fall back to the
        // host's app_name.
        String appName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo info = packageInfo.applicationInfo;
            appName = info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 构建展示的权限名称列表
     * @param context
     * @param permissions
     * @return
     */
    private String buildPermissionMessage(Context context, String... permissions) {
        // Example: [storage, location] yields "• <folder name>\n\n• <location name>". Permissions
        // without a name string are left out.
        String[] nameKey = new String[permissions.length];
        for (int i = 0; i < permissions.length; i ++) {
            nameKey[i] = getPermissionNameKey(permissions[i]);
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String[] names = new String[permissions.length];
        for (int i = 0; i < nameKey.length; i ++) {
            int identifier = resources.getIdentifier(nameKey[i], "string", packageName);
            if (identifier > 0) {
                names[i] = resources.getString(identifier);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (!TextUtils.isEmpty(names[i])) {
                // A blank line follows every entry except the one in the last array position.
                if (i != names.length - 1) {
                    builder.append("\u2022 ").append(names[i]).append("\n\n");
                } else {
                    builder.append("\u2022 ").append(names[i]);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Each permission is stored as its own boolean key in permission_config. Keys that are already
     * true are not written again.
     */
    public void markPermissionsAsAsked(Context context, String[] permissions) {
        for (String permission : permissions) {
            boolean wasAsked = wasPermissionAsked(context, permission);
            if (!wasAsked) {
                ApplicationProxyHelper.putBoolean(context, "permission_config", permission, true);
            }
        }
    }

    /**
     * False until markPermissionsAsAsked has run for this permission. Nothing in this class resets
     * it.
     */
    public boolean wasPermissionAsked(Context context, String permission) {
        return ApplicationProxyHelper.getBoolean(context, "permission_config", permission, false);
    }

    /**
     * Checks the grant of the host app's own process, not of the target package.
     */
    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否需要特殊处理
     * @param pkg
     * @return
     */
    public boolean isInPackageList(String pkg) {
        // Membership in specialPackages always routes a package with missing permissions to the
        // jump dialog instead of the guide dialog.
        boolean inList = false;
        for (String p : specialPackages) {
            if (p.equals(pkg)) {
                inList = true;
                break;
            }
        }
        return inList;
    }

    /**
     * 是否可特殊处理
     * @param pkg
     * @return
     */
    public boolean isSpecialPackage(String pkg) {
        boolean isSpecial = false;
        for (String p : clashPackages) {
            if (p.equals(pkg)) {
                isSpecial = true;
                break;
            }
        }
        return isSpecial;
    }

    /**
     * The reference is cleared only when the dialog was showing. Dismissing fires the never-remind
     * listener if one was set.
     */
    public void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            Log.e("PermissionUtil", "dismissDialog()", e);
            dialog = null;
        }
    }

    /**
     * 执行回调
     * @param context 上下文
     * @return 结果
     */
    public int executeCallBack(Activity context) {
        Log.d("PermissionUtil", "executeCallBack: activity = " + context +
                " mCallBack = " + callBack);
        // Re-runs the whole check with the stored package, user and callback. Without a stored
        // callback, for example after a cancel cleared it, the method returns 100 and does
        // nothing.
        if (PermissionUtil.callBack != null) {
            //重新进行权限判断
            return showPermissionNoticeDialog(context, pkgName, userId, callBack);
        }
        return 100;
    }
}
