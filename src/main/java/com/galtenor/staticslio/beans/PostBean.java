/*
 * Builds one regular record whose key is unique across the processes of the app.
 */
package com.galtenor.staticslio.beans;

import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One regular (behave) record, funId below 1000. mData is its form-encoded content, mKey its
 * key in the store (carried by the upload broadcast's "id" extra).
 */
public class PostBean extends BaseBean {
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** Least network type (DeviceUtil) the record may be sent on. */
    public int mNetwork;
    /** Set once a pass gave up on the record; it stays in the store for a later pass. */
    public boolean mIsOld;
    public String mKey;
    public String mData;
    public long mTime;

    /**
     * Leaves mKey, mData and mTime unset, so they can be filled field by field.
     */
    public PostBean() {
    }

    public PostBean(int funId, String data) {
        mFunId = funId;
        mData = data;
        mTime = System.currentTimeMillis();
        // The key is made of funId, the pid, the creation time and a process-wide counter. For
        // example, funId 12, pid 345, time 900 and counter 7 give "12-345-900-7"; the counter
        // keeps apart two beans built in the same millisecond.
        mKey = funId + "-" + Process.myPid() + "-" + mTime + "-" + SEQ.incrementAndGet();
    }
}
