/*
 * An operation-point record whose pointId, showCnt and clickCnt map to columns of the same names,
 * with rowId as the primary key. New instances carry funId 3000.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Clicks and views of an operation point (funId 3000).
 */
public class OperationPointBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    @Column("pointId")
    private String pointId;
    @Column("showCnt")
    private int showCnt;
    @Column("clickCnt")
    private int clickCnt;

    public OperationPointBean() {
        mFunId = 3000;
    }
}
