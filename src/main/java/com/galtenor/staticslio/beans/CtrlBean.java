/*
 * Pairs funID with intervalTime; both are set once by the constructor and only read through the
 * getters.
 */
package com.galtenor.staticslio.beans;

/**
 * Server control entry: records of funID are uploaded every intervalTime ms (0: never scheduled).
 */
public class CtrlBean {
    private int funID;
    private long intervalTime;

    public CtrlBean(int funID, long intervalTime) {
        this.funID = funID;
        this.intervalTime = intervalTime;
    }

    public int getFunID() {
        return funID;
    }

    public long getIntervalTime() {
        return intervalTime;
    }
}
