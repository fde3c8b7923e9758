/*
 * Parses one purchase's JSON data into fixed fields. The item type is not read from the JSON but
 * given by the caller, and BillingInventory.getOwnedSkus filters on it.
 */
package com.galtenor.kxqp.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (its purchase data is a JSON object).
 */
public class BillingPurchase {
    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final boolean autoRenewing;

    BillingPurchase(String itemType, String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        this.itemType = itemType;
        // A missing "productId" makes getString throw JSONException, so the whole constructor
        // fails. The other three fields fall back to "" and false when absent.
        this.sku = o.getString("productId");
        this.orderId = o.optString("orderId");
        this.developerPayload = o.optString("developerPayload");
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
