/*
 * Keeps waiting records in arrival order; poll hands out the oldest one and removes it, and
 * several threads may add and poll without locking.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.beans.BaseBean;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO of the records waiting to be posted.
 */
public class PostQueue {
    private final ConcurrentLinkedQueue<BaseBean> queue = new ConcurrentLinkedQueue<BaseBean>();

    public void add(BaseBean bean) {
        // ConcurrentLinkedQueue rejects null with a NullPointerException, so a null bean is
        // dropped here instead.
        if (bean != null) {
            queue.add(bean);
        }
    }

    /**
     * The oldest record, or null when empty.
     */
    public BaseBean poll() {
        return queue.poll();
    }
}
