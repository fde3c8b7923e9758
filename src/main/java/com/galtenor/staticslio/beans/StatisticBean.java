/*
 * A generic event row with nineteen data columns plus the rowId key: a protocol id, ten int keys,
 * two long keys, two string keys and four priKey ints, each filled by its own setter. The
 * constructor takes the product id from AdvStatisticsManager as it stands at that moment, and
 * setId keeps appId in step with id.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.AdvStatisticsManager;
import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.util.LogUtil;

/**
 * A generic event row (StatisticsBuilder). Its funId is the product id; its appId is the event's
 * protocol id without the immediate-upload bit, so the advert control key reads
 * "productId,protocol".
 */
public class StatisticBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    /**
     * This is the protocol id as given, flag bit included; rowId, not this column, is the primary
     * key.
     */
    @Column("id")
    private int id;
    @Column("intKey0")
    private int intKey0;
    @Column("intKey1")
    private int intKey1;
    @Column("intKey2")
    private int intKey2;
    @Column("intKey3")
    private int intKey3;
    @Column("intKey4")
    private int intKey4;
    @Column("intKey5")
    private int intKey5;
    @Column("intKey6")
    private int intKey6;
    @Column("intKey7")
    private int intKey7;
    @Column("intKey8")
    private int intKey8;
    @Column("intKey9")
    private int intKey9;
    @Column("longKey1")
    private long longKey1;
    @Column("longKey2")
    private long longKey2;
    @Column("stringKey1")
    private String stringKey1;
    @Column("stringKey2")
    private String stringKey2;
    @Column("priKey1")
    private int priKey1;
    @Column("priKey2")
    private int priKey2;
    @Column("priKey3")
    private int priKey3;
    @Column("priKey4")
    private int priKey4;

    public StatisticBean() {
        // The product id is read at construction, so a later change to
        // AdvStatisticsManager.productId does not affect beans already built.
        mFunId = AdvStatisticsManager.productId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        // The MODE_UPLOAD_IMMEDIATE bits are cleared, so a protocol sent with or without that flag
        // gives the same appId and therefore the same control key. The id field itself keeps the
        // flag.
        appId = String.valueOf(id & ~LogUtil.MODE_UPLOAD_IMMEDIATE);
    }

    /**
     * Like the setters below, this only stores the value; of these columns, only id has a getter.
     */
    public void setIntKey0(int value) {
        intKey0 = value;
    }

    public void setIntKey1(int value) {
        intKey1 = value;
    }

    public void setIntKey2(int value) {
        intKey2 = value;
    }

    public void setIntKey3(int value) {
        intKey3 = value;
    }

    public void setIntKey4(int value) {
        intKey4 = value;
    }

    public void setIntKey5(int value) {
        intKey5 = value;
    }

    public void setIntKey6(int value) {
        intKey6 = value;
    }

    public void setIntKey7(int value) {
        intKey7 = value;
    }

    public void setIntKey8(int value) {
        intKey8 = value;
    }

    public void setIntKey9(int value) {
        intKey9 = value;
    }

    public void setLongKey1(long value) {
        longKey1 = value;
    }

    public void setLongKey2(long value) {
        longKey2 = value;
    }

    public void setStringKey1(String value) {
        stringKey1 = value;
    }

    public void setStringKey2(String value) {
        stringKey2 = value;
    }

    public void setPriKey1(int value) {
        priKey1 = value;
    }

    public void setPriKey2(int value) {
        priKey2 = value;
    }

    public void setPriKey3(int value) {
        priKey3 = value;
    }

    public void setPriKey4(int value) {
        priKey4 = value;
    }
}
