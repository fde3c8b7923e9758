/*
 * One periodic upload job for a group of function ids; each run hands funIds to the listener set
 * last, or does nothing when none is set.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

/**
 * Every interval ms asks the listener to upload the records of funIds ("460,483"). The index-th
 * task of a schedule starts index seconds later, so groups do not fire together.
 */
public class UploadTask extends ScheduledTask {
    public interface Listener {
        void onUpload(String funIds);
    }

    static final long STAGGER = 1000L;
    private final String funIds;
    private Listener listener;

    public UploadTask(Context context, long interval, String funIds, int index) {
        // E.g. interval 60000 and index 2 give a first run at 62000 ms and then one every 60000
        // ms.
        super(context, interval + index * STAGGER, interval);
        this.funIds = funIds;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void doRun() {
        if (listener != null) {
            listener.onUpload(funIds);
        }
    }
}
