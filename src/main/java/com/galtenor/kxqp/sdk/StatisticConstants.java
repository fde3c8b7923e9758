package com.galtenor.kxqp.sdk;

/**
 * Codes for statistic beans. MODE_UPLOAD_IMMEDIATE is bit 30, added to an id by
 * StatisticsBuilder.setId to request immediate upload.
 */
public class StatisticConstants {

    /**
     * 立即上传标志位
     */
    public static final int MODE_UPLOAD_IMMEDIATE = 0x40000000;

    /**
     * 统计类型：开屏
     */
    public static final int SPLASH_TYPE = 1;
    /**
     * 统计类型：广告位
     */
    public static final int BANNER_TYPE = 2;

    /**
     * 统计协议：开屏和广告位
     */
    public static final int SPLASH_BANNER_PROTOCOL = 101;

    /**
     * 统计协议：应用打开协议
     */

    public static final int APP_PACKAGENAME_PROTOCOL = 102;


    public static final int ADD_APPLICATION_TYPE = 1;  // 添加应用


    public static final int OPEN_APPLICATION_TYPE = 2; //打开应用
}
