/*
 * Holds the result of one store query in two maps keyed by product id: the owned purchases and the
 * store listings. The package's query code fills it through addPurchase and addSkuDetails. Callers
 * then read single entries by product id, or use getOwnedSkus to get every owned id of one item
 * type.
 */
package com.galtenor.kxqp.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store query found: the purchases the user owns and the listings of the asked products.
 */
public class BillingInventory {
    private final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();
    private final Map<String, BillingSkuDetails> skuDetails = new HashMap<String, BillingSkuDetails>();

    /** The owned purchase of this product, or null. */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** The store's listing of this product, or null if the store did not list it. */
    public BillingSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addPurchase(BillingPurchase purchase) {
        // A second purchase with the same product id replaces the first, so each product has at
        // most one entry.
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(BillingSkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    List<String> getOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (BillingPurchase p : purchases.values()) {
            // The item type must match exactly, and a null itemType matches nothing. The list
            // order follows the HashMap and is not fixed, and an empty inventory gives an empty
            // list.
            if (p.getItemType().equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }
}
