/*
 * Keeps one process-wide scheduler on a two-thread executor, runs ScheduledTask instances once or
 * at a fixed rate, and remembers the futures of upload tasks so they can be cancelled as a group.
 * schedule, both cancel methods and the instance part of shutdown lock the same object, so the
 * future lists and the executor swap never race. After shutdown the next getInstance builds a
 * fresh scheduler.
 */
package com.galtenor.staticslio.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the control fetches and the upload tasks. cancelCtrlTasks/cancelAdvTasks cancel only the
 * upload tasks made from the control entries, never the fetches.
 */
public class TaskScheduler {
    private static TaskScheduler sInstance;
    private ScheduledExecutorService executor;
    /**
     * One-shot futures stay in these lists after they finish, until a cancel or shutdown clears
     * them.
     */
    private final List<Future<?>> uploadFutures = new ArrayList<Future<?>>();
    private final List<Future<?>> advUploadFutures = new ArrayList<Future<?>>();

    private TaskScheduler() {
        executor = new ScheduledThreadPoolExecutor(2);
    }

    public static synchronized TaskScheduler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TaskScheduler();
        }
        return sInstance;
    }

    public synchronized void schedule(ScheduledTask task) {
        // After shutdown a holder of this scheduler still gets a working one.
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(2);
        }
        // period > 0 runs at a fixed rate after initialDelay; period 0 runs once, e.g. an
        // UploadTask with interval 0 and index 2 runs once after 2000 ms.
        Future<?> future = task.period > 0
                ? executor.scheduleAtFixedRate(task, task.initialDelay, task.period, TimeUnit.MILLISECONDS)
                : executor.schedule(task, task.initialDelay, TimeUnit.MILLISECONDS);
        // AdvUploadTask is tested first, so a task that is also an UploadTask lands only in
        // advUploadFutures; futures of other tasks are kept nowhere and can be stopped only by
        // shutdown.
        if (task instanceof AdvUploadTask) {
            advUploadFutures.add(future);
        } else if (task instanceof UploadTask) {
            uploadFutures.add(future);
        }
    }

    public synchronized void cancelCtrlTasks() {
        cancel(uploadFutures);
    }

    public synchronized void cancelAdvTasks() {
        cancel(advUploadFutures);
    }

    private static void cancel(List<Future<?>> futures) {
        for (Future<?> f : futures) {
            // false lets a run already in progress finish; it only stops later runs.
            f.cancel(false);
        }
        futures.clear();
    }

    public static synchronized void shutdown() {
        if (sInstance != null) {
            // Taking the instance lock waits out a schedule or cancel in progress before the
            // executor is stopped.
            synchronized (sInstance) {
                // shutdownNow interrupts running tasks and drops queued ones.
                sInstance.executor.shutdownNow();
                sInstance.uploadFutures.clear();
                sInstance.advUploadFutures.clear();
            }
            sInstance = null;
        }
    }
}
