/*
 * Parses one product listing's JSON into fixed fields, of which only the product id is required.
 * getPricePrefix combines the formatted price with the currency code to label dollar prices that
 * are not US dollars.
 */
package com.galtenor.kxqp.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing in the store: its formatted price (e.g. "US$3.99"), the price in micros
 * and the ISO currency code.
 */
public class BillingSkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;

    BillingSkuDetails(String skuDetailsJson) throws JSONException {
        JSONObject o = new JSONObject(skuDetailsJson);
        // A missing "productId" throws JSONException. The absent price fields become "" or 0
        // instead.
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.priceAmountMicros = o.optLong("price_amount_micros");
        this.currencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * The screen shows every dollar price with a bare "$" (it strips "US$", "CA$", "A$" ...), so the
     * prefix names which dollar it is: the currency code and a space for dollars other than the US
     * dollar, nothing for US dollars and for prices that carry their own symbol.
     */
    public String getPricePrefix() {
        // The regex needs a "$" before the first digit. "CA$4.99" with "CAD" gives "CAD ", and
        // "US$3.99" with "USD" gives "". "€3,99" gives "" because it has no "$", and an absent
        // code, read as "", also gives "".
        if (price.matches("^\\D*\\$.*") && currencyCode.length() > 0 && !"USD".equals(currencyCode)) {
            return currencyCode + " ";
        }
        return "";
    }
}
