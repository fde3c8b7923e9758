/*
 * An advert counter record: its ten count fields each map to a column of the same name, and rowId
 * is the primary key. New instances start with funId 1001.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Advert behaviour counters (funIds 1001-1999); the control's behaveFlag bits name them.
 */
public class AdvData extends BaseBean {
    /** Values of mState for an advert event handed to uploadBean: shown, clicked. */
    public static int ADV_DISPLAY = 4;
    public static int ADV_CLICK = 5;

    /**
     * This is the store's row id, not a counter.
     */
    @ID
    @Column("_id")
    private long rowId;
    @Column("showCnt")
    private int showCnt;
    @Column("clickCnt")
    private int clickCnt;
    @Column("askCnt")
    private int askCnt;
    @Column("askSuccCnt")
    private int askSuccCnt;
    @Column("downCnt")
    private int downCnt;
    @Column("downSuccCnt")
    private int downSuccCnt;
    @Column("installCnt")
    private int installCnt;
    @Column("installSuccCnt")
    private int installSuccCnt;
    @Column("launchCnt")
    private int launchCnt;
    @Column("deleteCnt")
    private int deleteCnt;

    public AdvData() {
        mFunId = 1001;
    }
}
