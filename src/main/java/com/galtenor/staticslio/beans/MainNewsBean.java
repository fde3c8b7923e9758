/*
 * A news record whose newsId, showCnt and clickCnt map to columns of the same names, with rowId as
 * the primary key. New instances carry funId 4000.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Views and clicks of a main-screen news item (funId 4000).
 */
public class MainNewsBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    @Column("newsId")
    private String newsId;
    @Column("showCnt")
    private int showCnt;
    @Column("clickCnt")
    private int clickCnt;

    public MainNewsBean() {
        mFunId = 4000;
    }
}
