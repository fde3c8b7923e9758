/*
 * Takes no arguments, so listeners must reread the app set themselves.
 */
package com.galtenor.kxqp.platforms;

/**
 * Told when the apps shown in a grid have changed (an app was added or removed).
 */
public interface DataChangeListener {
    void onDataChanged();
}
