/*
 * Wraps startup of the statistics SDK. initBasicInfo passes the process, authority, channel and
 * control values to StatisticsManager, then sets the product id from manifest meta-data when
 * present, and records the init time in "extractInfo". The instance holds the application context
 * and is rebuilt when called with a different one.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galtenor.staticslio.StatisticsManager;

/**
 * Starts the statistics SDK in the main process (KXQPApplication loads it by name). The product
 * id of the app's own event rows comes from manifest meta-data "statistics_product_id".
 */
public class StaticSdk {
    private static final String META_PRODUCT_ID = "statistics_product_id";
    private static StaticSdk instance;
    private final Context context;

    private StaticSdk(Context context) {
        // The application context is kept so that a passed activity is not retained; if it is
        // null, the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StaticSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new StaticSdk(context);
        }
        return instance;
    }

    public void initBasicInfo(String mainProcessName, String authority, String channel, int isNewControl) {
        StatisticsManager.initBasicInfo(mainProcessName, authority, channel, isNewControl);
        StatisticsManager manager = StatisticsManager.getInstance(context);
        // A null manager skips both the product id and the init time stamp.
        if (manager == null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(META_PRODUCT_ID)) {
                // getInt reads the value only when the meta-data is stored as an integer.
                manager.setProductId(info.metaData.getInt(META_PRODUCT_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // PayNavActivity holds back its page statistics for 30 s after this time.
        context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS).edit().putLong("tJSdkInitTime", System.currentTimeMillis()).commit();
    }
}
