package com.galtenor.staticslio.task;

import android.content.Context;

/**
 * Every interval ms asks the listener to upload the advert/statistic rows of statIds
 * ("3000,4001"). The index-th task of a schedule starts index seconds later.
 */
public class AdvUploadTask extends ScheduledTask {
    public interface Listener {
        void onUpload(String statIds);
    }

    private final String statIds;
    private Listener listener;

    public AdvUploadTask(Context context, long interval, String statIds, int index) {
        super(context, interval + index * UploadTask.STAGGER, interval);
        this.statIds = statIds;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void doRun() {
        if (listener != null) {
            listener.onUpload(statIds);
        }
    }
}
