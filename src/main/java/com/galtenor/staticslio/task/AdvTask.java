/*
 * Adds only the advDebugKey static to AdvCtrlTask; scheduling and fetching behave exactly as in
 * the parent class.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

/**
 * The periodic advert control fetch StatisticsManager schedules.
 */
public class AdvTask extends AdvCtrlTask {
    /** Product key sent with the advert control request in debug mode. */
    public static String advDebugKey;

    public AdvTask(Context context, long initialDelay, long period) {
        super(context, initialDelay, period);
    }
}
