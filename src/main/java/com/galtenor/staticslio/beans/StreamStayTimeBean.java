/*
 * Describes a stream-item stay-time event. It has the same layout as the page stay-time bean but
 * keys by streamId, and the constructor tags each instance with its own funId.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;

/**
 * Time spent on a stream item (funId 4002).
 */
public class StreamStayTimeBean extends BaseBean {
    @ID
    @Column("_id")
    private long rowId;
    @Column("streamId")
    private String streamId;
    @Column("stayTime")
    private long stayTime;

    public StreamStayTimeBean() {
        mFunId = 4002;
    }
}
