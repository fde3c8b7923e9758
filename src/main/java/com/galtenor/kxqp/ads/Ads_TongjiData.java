/*
 * Snapshot of an ad's source, upload flag and bid taken at construction, plus the ad type,
 * printable through toString.
 */
package com.galtenor.kxqp.ads;

/**
 * Statistics ("tongji") data an ad hands to its callback: the source that delivered it and the
 * placement it was requested for.
 */
public class Ads_TongjiData {
    public int supplier;
    public int adType;
    public int flag;
    public String bid;

    public Ads_TongjiData(AdBaseData ad, int adType) {
        // Values are copied once when the object is built, so later changes to the ad do not show
        // up here.
        this.supplier = ad.getAd_source();
        this.flag = ad.getAd_flag_upload();
        this.bid = ad.getAd_bid();
        this.adType = adType;
    }

    @Override
    public String toString() {
        return "Ads_TongjiData{supplier=" + supplier + ", adType=" + adType + ", flag=" + flag + ", bid=" + bid + "}";
    }
}
