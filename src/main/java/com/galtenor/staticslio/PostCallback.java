/*
 * In a non-main process, BehaveStatisticsManager calls onPost before the record is even stored.
 */
package com.galtenor.staticslio;

/**
 * Told when a record is handed over for posting.
 */
public interface PostCallback {
    void onPost();
}
