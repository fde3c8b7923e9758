/*
 * Stand-in for the Google Play Store's in-app billing service (package com.android.vending), which
 * cannot be had here. BillingHelper looks it up with connect(..) and asks it what it would ask the
 * store: is billing supported, which purchases does the user own, what are the product listings, and
 * the Intent of the store's purchase screen (StorePurchaseActivity, also a stand-in).
 * It answers unpaid: no purchases and no product listings, and its purchase screen completes nothing.
 * Only a test's own call to recordPurchase(..) puts a purchase in its record; setSetupResponse,
 * setQueryResponse and putSkuDetails let a test give the store's other answers.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreBillingService {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static StoreBillingService instance = new StoreBillingService();

    private int setupResponse = 0;
    private int queryResponse = 0;
    /** "package|type|sku" -> purchase data (JSON) of what the user owns. */
    private final Map<String, String> purchases = new LinkedHashMap<String, String>();
    /** "package|type|sku" -> purchase recorded by a test, handed over by the next purchase screen for it. */
    private final Map<String, String> recorded = new LinkedHashMap<String, String>();
    /** "type|sku" -> listing (JSON). */
    private final Map<String, String> listings = new LinkedHashMap<String, String>();
    private int orders;

    public static synchronized StoreBillingService connect(Context context) {
        return instance;
    }

    /**
     * Ignores both arguments and gives one fixed answer, unlike the Play billing service, which
     * answers per item type and may support in-app items but not subscriptions.
     */
    public synchronized int isBillingSupported(String packageName, String itemType) {
        return setupResponse;
    }

    public synchronized int getPurchases(String packageName, String itemType, List<String> out) {
        if (queryResponse != 0) return queryResponse;
        String prefix = packageName + "|" + itemType + "|";
        for (Map.Entry<String, String> e : purchases.entrySet()) {
            // Only purchase data is returned, with no signatures, whereas the Play billing service
            // returns a signature list alongside the data list.
            if (e.getKey().startsWith(prefix)) out.add(e.getValue());
        }
        return 0;
    }

    public synchronized int getSkuDetails(String packageName, String itemType, List<String> skus, List<String> out) {
        if (queryResponse != 0) return queryResponse;
        for (String sku : skus) {
            String listing = listings.get(itemType + "|" + sku);
            if (listing != null) out.add(listing);
        }
        return 0;
    }

    public Intent getBuyIntent(Context context, String sku, String itemType, List<String> oldSkus,
                               String developerPayload) {
        // Returns a plain Intent for the local activity and never refuses a product already owned,
        // unlike the Play billing service, which returns a PendingIntent in a Bundle, or response
        // 7 for an owned item.
        Intent intent = new Intent(context, StorePurchaseActivity.class);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("sku", sku);
        intent.putExtra("itemType", itemType);
        intent.putExtra("developerPayload", developerPayload);
        intent.putStringArrayListExtra("oldSkus", oldSkus == null ? null : new ArrayList<String>(oldSkus));
        return intent;
    }

    /** The purchase screen's answer: the purchase a test recorded for this product (now owned, replacing
     *  oldSkus), or null when nothing was paid. */
    synchronized String completePurchase(String packageName, String itemType, String sku,
                                         List<String> oldSkus, String developerPayload) {
        String key = packageName + "|" + itemType + "|" + sku;
        String data = recorded.remove(key);
        if (data == null) return null;
        try {
            data = new JSONObject(data).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            return null;
        }
        if (oldSkus != null) {
            for (String old : oldSkus) purchases.remove(packageName + "|" + itemType + "|" + old);
        }
        purchases.put(key, data);
        return data;
    }

    // ---- calls for tests ----

    public static synchronized void reset() {
        instance = new StoreBillingService();
    }

    /** A test pays for sku: the next purchase screen for it completes. Returns the order id. */
    public static synchronized String recordPurchase(String packageName, String itemType, String sku) {
        StoreBillingService s = instance;
        String orderId = "GPA.0000-" + (++s.orders);
        try {
            s.recorded.put(packageName + "|" + itemType + "|" + sku, new JSONObject()
                    .put("orderId", orderId).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orderId)
                    .put("autoRenewing", "subs".equals(itemType)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return orderId;
    }

    public static synchronized void putSkuDetails(String itemType, String sku, String price, long micros,
                                                  String currencyCode) {
        try {
            instance.listings.put(itemType + "|" + sku, new JSONObject().put("productId", sku)
                    .put("type", itemType).put("price", price).put("price_amount_micros", micros)
                    .put("price_currency_code", currencyCode).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's answer to setup (e.g. 2 service unavailable, 3 billing unavailable). */
    public static synchronized void setSetupResponse(int response) {
        instance.setupResponse = response;
    }

    /** The store's answer to queries (e.g. 2, 4 item unavailable, 6 error). */
    public static synchronized void setQueryResponse(int response) {
        instance.queryResponse = response;
    }
}
