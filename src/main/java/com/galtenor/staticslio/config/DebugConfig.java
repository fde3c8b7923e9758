package com.galtenor.staticslio.config;

/**
 * Debug keys sent with the control requests while StatisticsManager.sDebugMode is on.
 */
public class DebugConfig {
    /** User key for the basic control request (setBasicDebugMode). */
    public static String basicKey;
    /** User key for the advert control request (setAdvDebugMode). */
    public static String advKey;
}
