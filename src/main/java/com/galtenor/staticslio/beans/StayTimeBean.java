/*
 * Describes a page stay-time event: AdvDataImpl turns its @Column fields into table columns with
 * an autoincrement _id, and the constructor tags every instance with its funId.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Time spent on a page (funId 3001).
 */
public class StayTimeBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    @Column("pageId")
    private String pageId;
    @Column("stayTime")
    private long stayTime;

    public StayTimeBean() {
        mFunId = 3001;
    }
}
