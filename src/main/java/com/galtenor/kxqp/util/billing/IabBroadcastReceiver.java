/*
 * Passes every broadcast it receives on to one listener. The intent is not inspected, so which
 * broadcasts trigger it depends only on the filter the receiver is registered with.
 */
package com.galtenor.kxqp.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "com.android.vending.billing.PURCHASES_UPDATED" broadcast (purchases changed
 * outside the app) and tells the listener, which queries the inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface BillingBroadcastListener {
        void receivedBroadcast();
    }

    private final BillingBroadcastListener listener;

    public IabBroadcastReceiver(BillingBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the receiver does nothing.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
