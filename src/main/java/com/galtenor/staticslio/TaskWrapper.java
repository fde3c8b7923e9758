/*
 * Wraps one settable task so it can be run later; if the task is null, run does nothing.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.util.LogUtil;

/**
 * Runs a task on the executor and logs what it throws, so the worker thread survives.
 */
public class TaskWrapper implements Runnable {
    private Runnable task;

    public void setTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }
        try {
            task.run();
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }
}
