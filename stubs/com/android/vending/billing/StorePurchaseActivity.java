/*
 * Stand-in for the Google Play Store's purchase screen, which cannot be had here. Opened by
 * StoreBillingService.getBuyIntent(..); it shows nothing and answers at once: "user canceled"
 * (response 1) unless a test recorded a purchase of the asked product with
 * StoreBillingService.recordPurchase(..), in which case it hands that purchase over (response 0).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String data = StoreBillingService.connect(this).completePurchase(in.getStringExtra("packageName"),
                in.getStringExtra("itemType"), in.getStringExtra("sku"),
                in.getStringArrayListExtra("oldSkus"), in.getStringExtra("developerPayload"));
        Intent result = new Intent();
        // Answers at once and sends no INAPP_DATA_SIGNATURE, unlike the Play Store, which shows a
        // purchase dialog and signs the purchase data.
        result.putExtra(StoreBillingService.RESPONSE_CODE, data == null ? 1 : 0);
        if (data != null) {
            result.putExtra(StoreBillingService.INAPP_PURCHASE_DATA, data);
        }
        setResult(data == null ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }
}
