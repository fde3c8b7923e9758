/*
 * Describes a stream-item event with show and click counts. AdvDataImpl writes the new row id into
 * the @ID field on insert, and the constructor fixes mFunId before the bean is stored.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Views and clicks of a stream item (funId 4001).
 */
public class StreamBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    @Column("streamId")
    private String streamId;
    @Column("showCnt")
    private int showCnt;
    @Column("clickCnt")
    private int clickCnt;

    public StreamBean() {
        mFunId = 4001;
    }
}
