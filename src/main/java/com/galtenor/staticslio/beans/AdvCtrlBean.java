/*
 * Holds one advert control entry, whose fields are set only by the constructor and have only
 * getters. getKey joins funId and appId into the "funId,appId" form.
 */
package com.galtenor.staticslio.beans;

/**
 * Server control entry for advert/statistic data, keyed "funId,appId": which data is kept, the
 * table (statId) uploaded every uploadCycle ms, until validTime (epoch ms), and behaveFlag, the
 * counters that make a record go out at once.
 */
public class AdvCtrlBean {
    private int funId;
    private String appId;
    private int statId;
    private long uploadCycle;
    private long validTime;
    private int behaveFlag;

    public AdvCtrlBean(int funId, String appId, int statId, long uploadCycle, long validTime, int behaveFlag) {
        this.funId = funId;
        this.appId = appId;
        this.statId = statId;
        this.uploadCycle = uploadCycle;
        this.validTime = validTime;
        this.behaveFlag = behaveFlag;
    }

    public String getKey() {
        // For example, funId 1001 and appId "7" give "1001,7", and a null appId gives "1001,null".
        return funId + "," + appId;
    }

    public int getFunId() {
        return funId;
    }

    public String getAppId() {
        return appId;
    }

    public int getStatId() {
        return statId;
    }

    public long getUploadCycle() {
        return uploadCycle;
    }

    public long getValidTime() {
        return validTime;
    }

    public int getBehaveFlag() {
        return behaveFlag;
    }
}
