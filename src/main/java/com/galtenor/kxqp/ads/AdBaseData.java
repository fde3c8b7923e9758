/*
 * Plain holder of three per-placement values, with getters, setters and a field-by-field copy.
 */
package com.galtenor.kxqp.ads;

/**
 * The "base data" of one ad placement: which ad source (network) serves it, whether its events
 * are uploaded, and the network's placement id. Factories, the ads they make and the banner
 * slots carry the same three values and copy them with {@link #cloneBaseData}.
 */
public class AdBaseData {
    /**
     * -1 marks that no source is set yet. The upload flag starts at 0 and the bid at null.
     */
    private int ad_source = -1;
    private int ad_flag_upload;
    private String ad_bid;

    public int getAd_source() {
        return ad_source;
    }

    public void setAd_source(int ad_source) {
        this.ad_source = ad_source;
    }

    public int getAd_flag_upload() {
        return ad_flag_upload;
    }

    public void setAd_flag_upload(int ad_flag_upload) {
        this.ad_flag_upload = ad_flag_upload;
    }

    public String getAd_bid() {
        return ad_bid;
    }

    public void setAd_bid(String ad_bid) {
        this.ad_bid = ad_bid;
    }

    /**
     * Copies source, upload flag and bid from src.
     */
    public void cloneBaseData(AdBaseData src) {
        // A null source leaves all three fields as they were.
        if (src == null) {
            return;
        }
        // Primitive values are copied, and the bid reference is shared; strings cannot change, so
        // the two objects stay independent.
        ad_source = src.ad_source;
        ad_flag_upload = src.ad_flag_upload;
        ad_bid = src.ad_bid;
    }
}
