/*
 * Base of every task TaskScheduler runs: the constructor fixes the delay and the period, and run
 * wraps the subclass's doRun so that a failure is logged instead of leaving the executor.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import com.galtenor.staticslio.util.LogUtil;

/**
 * A task TaskScheduler runs after initialDelay ms and then every period ms (once if period is 0).
 */
public abstract class ScheduledTask implements Runnable {
    protected final Context context;
    public final long initialDelay;
    public final long period;

    protected ScheduledTask(Context context, long initialDelay, long period) {
        this.context = context;
        // Negative values become 0, so a negative period still means a single run; e.g. (-5, -1)
        // gives delay 0 and period 0.
        this.initialDelay = Math.max(0, initialDelay);
        this.period = Math.max(0, period);
    }

    @Override
    public final void run() {
        // An exception leaving a periodic task would cancel its later runs.
        try {
            doRun();
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    protected abstract void doRun();
}
