/*
 * Starts a share to Google+ or Facebook, chosen by the "gpath" intent extra, by building that
 * platform's share class through reflection. When the activity result arrives, it passes the
 * result on to that share object and then closes itself. onCreate sets the shared reflection class
 * loader if it is unset, applies a transparent dialog style looked up by name, and calls
 * oneKeyShare. The share object and the saved state are kept in fields so that onActivityResult
 * can reach them later.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.kxqp.ui.TextShare;
import com.galtenor.kxqp.util.ReflectUtil;

/**
 * description：分享入口
 */

public class ShareActivity extends Activity {

    /**
     * Read from the "gpath" extra in onCreate. oneKeyShare uses it to choose which share object to
     * build, and onActivityResult checks it again to choose which object gets the result.
     */
    private String shareChannel;
    /**
     * Handed to the Facebook share constructor. It is null when the activity starts fresh.
     */
    private Bundle savedState;
    private Object facebookShare;
    private Object googlePlusShare;
    private Context hostContext;
    public static final int CHANNEL_MYAPPS = 0;
    public static final int CHANNEL_GOOGLE = 1;
    public static final int CHANNEL = 1;


    /**
     * 将结果回传给 google+ 或 facebook 的分享对象
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks compare case-insensitively against the same channel that oneKeyShare used,
        // so the result goes to the object built for that channel.
        if ("googleplus".equalsIgnoreCase(shareChannel)) {
            ReflectUtil.invokeMethod(
                    //传入参数类型
                    new Class[]{int.class, int.class, Intent.class}
                    //传入参数值
                    , new Object[]{requestCode, resultCode, data}
                    //反射类方法名
                    , "isFromGooglePlus"
                    //反射实例对象
                    , googlePlusShare
            );
        }

        if ("facebook".equalsIgnoreCase(shareChannel)) {
            ReflectUtil.invokeMethod(
                    //传入参数类型
                    new Class[]{int.class, int.class, Intent.class}
                    //传入参数值
                    , new Object[]{requestCode, resultCode, data}
                    //反射类方法名
                    , "onActivityResult"
                    //反射实例对象
                    , facebookShare
            );
        }

        // Closes this transparent activity once the result has been passed on. The isFinishing
        // check avoids calling finish a second time.
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        hostContext = this;
        // The loader is static and shared, so it is set only once and later activities reuse the
        // one already there.
        if (ReflectUtil.classLoader == null) {
            //使用应用的 ClassLoader 加载反射类
            ReflectUtil.classLoader = getApplicationContext().getClassLoader();
        }

        // The style is found by name at runtime. If it is missing, the id is 0.
        int themeIdIfDialog = getResources().getIdentifier("Dialog.transparent", "style", getPackageName());
        setTheme(themeIdIfDialog);
        shareChannel = getIntent().getStringExtra("gpath");


        oneKeyShare(shareChannel);

    }


    /**
     * 分享
     *
     * @param platform 平台类型
     */
    public void oneKeyShare(String platform) {

        // The text to share is read from a static field on TextShare at the moment of the call.
        String textshare = TextShare.textshare;
        if ("googleplus".equalsIgnoreCase(platform)) {
            googlePlusShare = ReflectUtil.newInstance(
                    //构造方法参数类型
                    new Class[]{Activity.class, String.class},
                    //构造方法参数值
                    new Object[]{this, textshare},
                    // 反射类名
                    "com.galtenor.kxqp.share.exec.ShareGooglePlus");

        } else if ("facebook".equalsIgnoreCase(platform)) {
            facebookShare = ReflectUtil.newInstance(
                    //方法参数类型
                    new Class[]{Activity.class, Bundle.class, String.class},
                    //方法参数值
                    new Object[]{this, savedState, textshare},
                    // 反射类名
                    "com.galtenor.kxqp.share.exec.ShareFacebook");

        }
    }
}
