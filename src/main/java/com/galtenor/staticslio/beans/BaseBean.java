/*
 * Fields shared by every stored record: the function id, app id, mState, mReTryCount and a few
 * source facts, each with a plain getter and setter. Subclasses set mFunId in their constructors
 * to mark their kind of record.
 */
package com.galtenor.staticslio.beans;

/**
 * Common part of every record the SDK stores and uploads. Table columns are declared with
 * {@code @Column} on each concrete bean; the fields here are kept by the stores as fixed columns.
 */
public class BaseBean {
    /**
     * mState takes one of these four values, and a new bean starts at STATE_NORMAL.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_POSTING = 1;
    public static final int STATE_POSTFAILED = 2;
    public static final int STATE_SUCCESS = 3;

    protected int mFunId;
    protected String appId;
    protected int mState = STATE_NORMAL;
    /**
     * mReTryCount starts at 0, and none of the setters check ranges.
     */
    protected int mReTryCount;
    protected String packageName;
    protected int xcode;
    protected String versionName;

    public int getmFunId() {
        return mFunId;
    }

    public void setmFunId(int funId) {
        mFunId = funId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int state) {
        mState = state;
    }

    public int getmReTryCount() {
        return mReTryCount;
    }

    public void setmReTryCount(int count) {
        mReTryCount = count;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getXcode() {
        return xcode;
    }

    public void setXcode(int xcode) {
        this.xcode = xcode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
