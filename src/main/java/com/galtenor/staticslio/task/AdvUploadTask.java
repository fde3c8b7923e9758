/*
 * Passes all its arguments straight to UploadTask and adds no behavior, giving advert/statistic
 * uploads a task type of their own.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

/**
 * Every interval ms asks the listener to upload the advert/statistic rows of statIds
 * ("3000,4001"). The index-th task of a schedule starts index seconds later.
 */
public class AdvUploadTask extends UploadTask {

    public AdvUploadTask(Context context, long interval, String statIds, int index) {
        super(context, interval, statIds, index);
    }
}
