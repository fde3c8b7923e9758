/*
 * Wraps StoreBillingService in one object with a connect-then-use lifecycle. startSetup must
 * succeed before any query or purchase, since both throw IllegalStateException while service is
 * null, and dispose ends the helper for good. Work is posted to a Handler, so callbacks run later
 * and never inside the call that started them. asyncOperation names the running query or purchase.
 * A purchase stays open until handleActivityResult, or a failure to open the store screen, closes
 * it, and no inventory query can start before then.
 */
package com.galtenor.kxqp.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the store's billing service for PayNavActivity: connects (startSetup), asks for the owned
 * purchases and product listings (queryInventoryAsync), opens the store's purchase screen
 * (launch...PurchaseFlow) and reads its answer (handleActivityResult). Answers reach the listeners
 * on the main thread. One operation at a time: a second one throws AsyncInProgressException.
 */
public class BillingHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Store response codes (PayNavActivity also tests 2, 3 and 4). */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;
    /** The helper's own code: the store's answer could not be read. */
    public static final int ERROR_BAD_RESPONSE = -1002;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    /** Callback for consuming a purchase; the app sells only subscriptions and consumes nothing. */
    public interface BillingCallback {
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Holds the application context, so the helper keeps no activity alive.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setup reports RESULT_OK, and null again after dispose; checkSetupDone tests it.
     */
    private StoreBillingService service;
    private boolean disposed;
    /**
     * Name of the running operation, or null when none is running.
     */
    private String asyncOperation;
    /**
     * The request code, item type and listener of the open purchase are matched and consumed by
     * handleActivityResult.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private PurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's licence key in the store, for checking the store's signatures.
     *                        The app ships a placeholder, so signatures are not checked here; the
     *                        caller judges each purchase (PayNavActivity.verifyPurchase).
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Connects to the store and asks whether it sells subscriptions to this app. */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If dispose runs between post and run, nothing connects and the listener is never
                // called.
                if (disposed) return;
                StoreBillingService store = StoreBillingService.connect(context);
                int response = store.isBillingSupported(context.getPackageName(), ITEM_TYPE_SUBS);
                // Any answer other than RESULT_OK leaves service null, so later queries throw; the
                // listener still gets the store's code.
                service = response == RESULT_OK ? store : null;
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(response, "Billing setup"));
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryListener listener)
            throws AsyncInProgressException {
        checkSetupDone();
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the listener runs, so the listener may start the next
                // operation.
                flagEndAsync();
                if (disposed) return;
                BillingInventory inventory = new BillingInventory();
                // Subscriptions are queried only when the in-app query succeeded. The listener
                // sees the first failing code, together with whatever the inventory held by then.
                int response = queryType(ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus, inventory);
                if (response == RESULT_OK) {
                    response = queryType(ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus, inventory);
                }
                if (listener != null) {
                    listener.onQueryInventoryFinished(new BillingResult(response, "Inventory refresh"), inventory);
                }
            }
        });
    }

    private int queryType(String itemType, boolean querySkuDetails, List<String> moreSkus,
                          BillingInventory inventory) {
        String packageName = context.getPackageName();
        List<String> data = new ArrayList<String>();
        // Owned purchases come back as JSON strings added to data.
        int response = service.getPurchases(packageName, itemType, data);
        if (response != RESULT_OK) return response;
        try {
            for (String purchaseData : data) {
                inventory.addPurchase(new BillingPurchase(itemType, purchaseData));
            }
            if (!querySkuDetails) return RESULT_OK;
            // The LinkedHashSet merges owned and extra skus without duplicates and keeps their
            // order: owned [a] plus extra [a, b] asks for [a, b].
            Set<String> skus = new LinkedHashSet<String>(inventory.getOwnedSkus(itemType));
            if (moreSkus != null) skus.addAll(moreSkus);
            // No skus to ask about counts as success, and no details call is made.
            if (skus.isEmpty()) return RESULT_OK;
            // The purchase list is reused as the output list of the details call.
            data.clear();
            response = service.getSkuDetails(packageName, itemType, new ArrayList<String>(skus), data);
            if (response != RESULT_OK) return response;
            for (String details : data) {
                inventory.addSkuDetails(new BillingSkuDetails(details));
            }
        } catch (JSONException e) {
            // Unparsable JSON from the store reports ERROR_BAD_RESPONSE; purchases added before it
            // stay in the inventory.
            return ERROR_BAD_RESPONSE;
        }
        return RESULT_OK;
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               PurchaseFinishedListener listener, String extraData)
            throws AsyncInProgressException {
        // A subscription bought here replaces nothing, so oldSkus is null.
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, null, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for sku; oldSkus are the subscriptions it replaces. The answer
     * comes to the activity's onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, PurchaseFinishedListener listener, String extraData)
            throws AsyncInProgressException {
        checkSetupDone();
        flagStartAsync("launchPurchaseFlow");
        // Stored before the store screen starts, so handleActivityResult can match the answer.
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseListener = listener;
        try {
            act.startActivityForResult(service.getBuyIntent(context, sku, itemType, oldSkus, extraData), requestCode);
        } catch (RuntimeException e) {
            purchaseListener = null;
            flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Purchase screen failed: " + e), null);
            }
        }
    }

    /** Reads the purchase screen's answer. Returns false if the result is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no open purchase, is left to the activity's own handling.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // The listener is taken out first, so a repeated result for the same code returns false.
        purchaseListener = null;
        flagEndAsync();
        int response = data == null ? ERROR_BAD_RESPONSE
                : data.getIntExtra(StoreBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
        // A cancelled screen turns a missing or OK response into RESULT_USER_CANCELED:
        // RESULT_CANCELED with no data gives 1, while a store error code such as 6 is kept.
        if (resultCode != Activity.RESULT_OK && (data == null || response == RESULT_OK)) {
            response = RESULT_USER_CANCELED;
        }
        BillingPurchase purchase = null;
        if (response == RESULT_OK) {
            String purchaseData = data.getStringExtra(StoreBillingService.INAPP_PURCHASE_DATA);
            try {
                purchase = purchaseData == null ? null : new BillingPurchase(purchaseItemType, purchaseData);
            } catch (JSONException e) {
                purchase = null;
            }
            // An OK answer without readable purchase data becomes ERROR_BAD_RESPONSE with a null
            // purchase.
            if (purchase == null) response = ERROR_BAD_RESPONSE;
        }
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase"), purchase);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        service = null;
        purchaseListener = null;
        asyncOperation = null;
        // Pending posted work is dropped, so its listeners are never called.
        handler.removeCallbacksAndMessages(null);
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingHelper was disposed of.");
    }

    private void checkSetupDone() {
        checkNotDisposed();
        if (service == null) throw new IllegalStateException("Billing setup has not succeeded.");
    }

    private void flagStartAsync(String operation) throws AsyncInProgressException {
        // With "refresh inventory" pending, launchPurchaseFlow fails with a message naming both
        // operations, before any purchase state is set.
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }
}
