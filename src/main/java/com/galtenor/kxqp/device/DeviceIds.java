package com.galtenor.kxqp.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceIds {
    public static String priceYearly = "68.00";
    public static String priceQuarterly = "12.80";
    public static String priceMonthly = "6.80";
    public static String priceLabelYearly = "￥168";
    public static String priceLabelMonthly = "￥16.8";
    private static String signType = "RSA2";
    private static String signAlgorithm = "SHA256WithRSA";
    /**
     * 62 characters in order: ten digits, then lowercase, then uppercase letters.
     */
    private static char[] charTable = ("0123456789abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
    private static long lastCheckTime = 0;
    private static boolean DA = false;
    private static String dInfo = "";
    public static String imei = null;

    public static String getAndroidId(Context context) {
        String strAndroidId = null;
        if (context != null) {
            // Returns null when context is null.
            strAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return strAndroidId;
    }

    /**
     * 获取IMEI号，Android O及以上取不到IMEI时取MEID
     */
    public static String getImei(Context context) {
        String imei = null;
        // Any exception, such as a null context or a missing phone-state permission, is printed
        // and swallowed, so callers get null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = tm.getDeviceId();
            } else {
                imei = tm.getImei();
                // From Android O, an empty IMEI falls back to the MEID.
                if (TextUtils.isEmpty(imei)) {
                    imei = tm.getMeid();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return imei;
    }
}
