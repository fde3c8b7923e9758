/*
 * Shows a subscription page offering a yearly plan (product1) and a monthly plan (product0), and
 * runs the purchase through BillingHelper, finding every view and string by resource name.
 * onCreate builds the views, creates the helper and calls queryInventoryWithReceiver. Its setup
 * callback registers a purchases-updated receiver and starts an inventory query. inventoryListener
 * then fills the price labels and sets alreadyOwned, ownedProductCode and hasSubscription, which
 * launchPurchase reads to choose between a new purchase, an upgrade and a toast. Retries, deferred
 * analytics uploads and the delayed jump after a purchase all run as numbered messages on
 * messageHandler, and order id and billing type are shared through the extractInfo preferences.
 */
package com.galtenor.kxqp.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.UploadstaticData;
import com.galtenor.kxqp.util.billing.BillingHelper;
import com.galtenor.kxqp.util.billing.BillingInventory;
import com.galtenor.kxqp.util.billing.BillingPurchase;
import com.galtenor.kxqp.util.billing.BillingResult;
import com.galtenor.kxqp.util.billing.BillingSkuDetails;
import com.galtenor.kxqp.util.billing.IabBroadcastReceiver;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every tagged view and as the listener IabBroadcastReceiver calls
 * back, so both taps and store broadcasts land in this one instance.
 */
public class PayNavActivity extends Activity implements View.OnClickListener,
        IabBroadcastReceiver.BillingBroadcastListener {

    private ImageView backButton;
    private RadioButton yearRadio;
    private RadioButton monthRadio;
    private Button payButton;
    private TextView yearText;
    private TextView monthText;

    private LinearLayout infoLayout;
    private ImageView checkIcon, checkIcon1, checkIcon2, checkIcon3;

    private ImageView animImage;
    private Animation scaleAnimation;
    private RadioGroup planRadioGroup;
    private TextView monthlyPriceView,annualPriceView;

    private BillingHelper billingHelper;

    private String packageName;
    private Context context;
    /**
     * Set by inventoryListener when a product0 or product1 purchase exists and passes
     * verifyPurchase; launchPurchase uses it to choose between starting a new subscription and
     * handling an upgrade or duplicate.
     */
    boolean alreadyOwned = false;
    /**
     * 10001 means product0 and 10002 means product1; it stays 0 until an owned purchase is found,
     * and launchPurchase compares it with the requested type.
     */
    private int ownedProductCode = 0;
    boolean hasSubscription = false;
    /**
     * True only when the owned monthly or yearly purchase is auto-renewing; infiniteGasSku says
     * which, and is empty otherwise.
     */
    boolean infiniteGas = false;
    String infiniteGasSku = "";

    String lastOrderSku = "";
    String pendingOrderId = "";
    String pendingOrderToken = "";

    /**
     * Time of the previous launchPurchase call; taps less than two seconds after it are dropped.
     */
    private long lastQueryTime = 0;
    /**
     * Counts consecutive failed setup or query attempts, is shared by both retry paths and is
     * reset to 0 on any success, so at most three tries run before the check_network toast.
     */
    private int queryAttempts = 0;

    /**
     * Static, so it outlives this instance; onCreate overwrites it with the launching intent's
     * targetActivity extra, and the navigation paths fall back to it when the current intent has
     * none.
     */
    private static String defaultTargetActivity = null;

    private SharedPreferences prefs;
    /**
     * Re-read from the intent extras on every onResume; entranceId is null when the entrance extra
     * is missing (-1) and otherwise its decimal text, and both go into the analytics uploads.
     */
    int entrance;
    String entranceId;
    int enterTab;

    /**
     * Runs the delayed work on the main thread: 1 repeats setup plus query, 2 repeats only the
     * query, 3 opens the target activity and finishes, and 4 to 6 send deferred analytics events
     * with arg1 as the tab and obj as the entrance id.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    queryInventoryWithReceiver();
                    break;
                case 2:
                    queryInventory();
                    break;
                case 3:
                {
                    // The current intent's extra wins; the static default is used only when the
                    // intent carries none.
                    String targetActivity = getIntent().getStringExtra("targetActivity");
                    if (targetActivity == null) {
                        targetActivity = defaultTargetActivity;
                    }
                    if (targetActivity != null) {
                        try {
                            Intent targetActivityIntent = new Intent();
                            // The component is built from this app's own package, so only a class
                            // inside this app can be opened; any failure to start it is swallowed
                            // and the page still finishes.
                            ComponentName componentName = new ComponentName(context.getPackageName(),
                                    targetActivity);
                            targetActivityIntent.setComponent(componentName);
                            targetActivityIntent.setPackage(context.getPackageName());
                            context.startActivity(targetActivityIntent);
                        } catch (Exception e) {
                        }
                    }
                    // Runs even when no target is known, so a successful purchase always closes
                    // the page two seconds later.
                    finish();
                }
                break;
                // Deferred form of the page-view upload in onResume; cases 5 and 6 are the
                // deferred yearly and monthly button uploads from onClick and differ only in the
                // sixth argument.
                case 4:
                    //pay_page_c000统计上报
                    UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000", "1", null
                            , msg.arg1 + "", (String) msg.obj, null, null);
                    break;
                case 5:
                    //pay_page_c000_bu统计上报
                    UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000_bu", "1", "1"
                            , msg.arg1 + "", (String) msg.obj, null, null);
                    break;
                case 6:
                    //pay_page_c000_bu统计上报
                    UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000_bu", "1", "2"
                            , msg.arg1 + "", (String) msg.obj, null, null);
                    break;
            }
        }
    };

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
            // Incremented on every result and reset to 0 below on success, so only consecutive
            // failures count toward the limit of three.
            queryAttempts++;

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d("PayNavActivity", "Failed to query: " + result.getResponse());
                int identifier = 0;
                int resultCode = result.getResponse();
                // Codes 3 and 4 map to fixed messages; identifier stays 0 when the string is
                // missing from resources, and then no toast appears.
                if (resultCode == 3) {
                    identifier = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                } else if (resultCode == 4) {
                    identifier = context.getResources().getIdentifier("billing_item_unavailable", "string", packageName);
                }
                // For codes 2 and 6, the first two failures schedule a plain query retry two
                // seconds later as message 2, and removing any pending message 2 first keeps only
                // one retry queued. For example, counts 1 and 2 retry, and count 3 shows
                // check_network instead.
                if (resultCode == 2 || resultCode == 6) {
                    if(queryAttempts < 3) {
                        //重试更新
                       messageHandler.removeMessages(2);
                       Message msg=messageHandler.obtainMessage(2);
                       messageHandler.sendMessageDelayed(msg,2000);
                    } else {
                        //显示 检查网络
                        identifier = context.getResources().getIdentifier("check_network", "string", packageName);
                    }

                }
                if (identifier != 0) {
                    Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
                }

                // A failed query returns here, leaving prices and ownership fields as they were.
                return;
            } else {
                queryAttempts = 0;
            }

            // product0 is looked up first, so when both subscriptions are present the owned code
            // becomes 10001.
            BillingPurchase subPurchase = null;
            subPurchase =
                    inventory.getPurchase("com.galtenor.multiaccount.b64.product0");
            if (subPurchase == null) {
                subPurchase =
                        inventory.getPurchase("com.galtenor.multiaccount.b64.product1");
            }
            BillingSkuDetails monthly = inventory.getSkuDetails("com.galtenor.multiaccount.b64.product0");
            BillingSkuDetails yearly = inventory.getSkuDetails("com.galtenor.multiaccount.b64.product1");
            // Ownership needs a non-null purchase that verifyPurchase accepts; ownedProductCode is
            // only changed inside this branch.
            alreadyOwned = subPurchase != null && verifyPurchase(subPurchase);
            if (alreadyOwned) {
                if ("com.galtenor.multiaccount.b64.product0"
                        .equals(subPurchase.getSku())) {
                    ownedProductCode = 10001;
                } else if ("com.galtenor.multiaccount.b64.product1"
                        .equals(subPurchase.getSku())) {
                    ownedProductCode = 10002;
                }
                int identifier = context.getResources().getIdentifier("billing_item_already_owned",
                        "string", packageName);
                if (identifier != 0) {
                    Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
                }
                //订单与已记录的不同时记录并上报
                SharedPreferences preference = getSharedPreferences("extractInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS);
                // Same preference file and key that purchaseListener writes.
                String currOrder = preference.getString("currOrder", null);
                String orderId = subPurchase.getOrderId();
                // The stored order is replaced and j005 uploaded only when a non-empty stored
                // order differs from the inventory's order id. When nothing has been stored yet,
                // nothing is written here.
                if (currOrder != null && currOrder.length() > 0 && orderId != null && orderId.length() > 0
                        && !orderId.equals(currOrder)) {
                    preference.edit().putString("currOrder", orderId).commit();
                    if ("com.galtenor.multiaccount.b64.product0".equals(subPurchase.getSku())) {
                        UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product0"
                                , "j005", "1", null, null, orderId, null, null);
                    } else if ("com.galtenor.multiaccount.b64.product1".equals(subPurchase.getSku())) {
                        UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product1"
                                , "j005", "1", null, null, orderId, null, null);
                    }
                }
            }
            if (monthly != null) {
                int monthIdentifier = context.getResources().getIdentifier("pay_nav_month_price",
                        "string", context.getPackageName());
                float monthPrice = monthly.getPriceAmountMicros() / 1000000f;

                // The label uses the store's formatted price string. replaceFirst turns any
                // leading non-digit text that ends in a dollar sign into a bare dollar, so
                // "US$3.99" becomes "$3.99", while a price with no dollar sign passes through
                // unchanged.
                monthlyPriceView.setText(String.format(context.getResources().getString(monthIdentifier),
                        monthly.getPricePrefix() + monthly.getPrice().replaceFirst("^\\D*\\$","\\$")));
                monthlyPriceView.setVisibility(View.VISIBLE);
            }
            if (yearly != null) {
                int yearIdentifier = context.getResources().getIdentifier("pay_nav_year_price",
                        "string", context.getPackageName());
                // The yearly label shows a per-month figure: the micros amount is turned into
                // currency units, then divided by 12.
                float yearPrice = yearly.getPriceAmountMicros() / 1000000f;
                yearPrice = yearPrice / 12;
                // Adding 0.005 before two-decimal formatting rounds up at the half cent. For
                // example, 29,990,000 micros gives 29.99 / 12 = 2.49916, plus 0.005 is 2.50416,
                // which formats as "2.50".
                String yearPriceStr = String.format("%.2f",yearPrice + 0.005f);
                // Keeps only the digits and dots of the store price, so "$29.99" becomes "29.99";
                // it is later searched for in the original string.
                String returnStr = yearly.getPrice().replaceAll("[^0-9\\.]","");
                String yearBefore = yearly.getPrice();
                // #,###.00 groups thousands and keeps two decimals, for example 1234.5 becomes
                // "1,234.50", so both numbers are written the way the store writes them.
                DecimalFormat df = new DecimalFormat("#,###.00");
                try {
                    String sourcePrice = df.format(Double.valueOf(returnStr));
                    yearPriceStr = df.format(Double.valueOf(yearPriceStr));
                    // Swaps the yearly amount inside the store string for the monthly figure and
                    // keeps the currency text, so "$29.99" becomes "$2.50". If parsing throws, the
                    // plain "2.50" from the format step is used.
                    yearPriceStr = yearBefore.replaceAll(sourcePrice,yearPriceStr);
                } catch (Exception e) {

                }

                annualPriceView.setText(String.format(context.getResources().getString(yearIdentifier),
                        yearly.getPricePrefix() + yearPriceStr.replaceFirst("^\\D*\\$","\\$")));
                annualPriceView.setVisibility(View.VISIBLE);
            }

            // Both SKUs are read on their own here. Auto-renew status prefers a renewing monthly
            // purchase and otherwise falls back to a renewing yearly one.
            BillingPurchase monthlyPurchase = inventory.getPurchase("com.galtenor.multiaccount.b64.product0");
            BillingPurchase yearlyPurchase = inventory.getPurchase("com.galtenor.multiaccount.b64.product1");
            if (monthlyPurchase != null && monthlyPurchase.isAutoRenewing()) {
                infiniteGasSku = "infinite_gas_monthly";
                infiniteGas = true;
            } else if (yearlyPurchase != null && yearlyPurchase.isAutoRenewing()) {
                infiniteGasSku = "infinite_gas_yearly";
                infiniteGas = true;
            } else {
                infiniteGasSku = "";
                infiniteGas = false;
            }

            if (!alreadyOwned) {

            }

            // Do we have the premium upgrade?
            hasSubscription = (monthlyPurchase != null && verifyPurchase(monthlyPurchase))
                    || (yearlyPurchase != null && verifyPurchase(yearlyPurchase));
            // subscriptionState is only ever set to 4, here and in purchaseListener; this class
            // never lowers it.
            if (hasSubscription) {
                subscriptionState = 4;
            }

            // 这里检查我们是否拥有消耗品
            BillingPurchase purchase3;
            // Only when no verified gas purchase is present do refreshState and setLoading(false)
            // run.
            purchase3 = inventory.getPurchase("gas");
            if (purchase3 != null && verifyPurchase(purchase3)) {

            } else {
                refreshState();
                setLoading(false);
            }

        }
    };

    int subscriptionState;
    /**
     * Created and registered only after setup succeeds and unregistered in onDestroy; it stays
     * null if setup never succeeds.
     */
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Called by BillingHelper when a launched purchase flow ends, after onActivityResult has
     * handed the result to the helper.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener =
            new BillingHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
                    // if we were disposed of in the meantime, quit.
                    if (billingHelper == null) return;

                    // Failed or rejected purchases only log and clear loading; ownership fields
                    // and preferences are left unchanged.
                    if (result.isFailure()) {
                        logBillingError("Error purchasing: " +
                                result.getResponse());
                        setLoading(false);
                    } else if (!verifyPurchase(purchase)) {
                        logBillingError("Error purchasing. " +
                                "Authenticity verification failed.");
                        setLoading(false);
                    } else if (purchase.getSku().equals("com.galtenor.multiaccount.b64.product0")
                            || purchase.getSku().equals(
                            "com.galtenor.multiaccount.b64.product1")) {

                        // subscription purchased/renewed
                        hasSubscription = true;
                        // Stores the bought SKU itself in infiniteGasSku, while the inventory path
                        // stores fixed names.
                        infiniteGas = purchase.isAutoRenewing();
                        infiniteGasSku = purchase.getSku();
                        subscriptionState = 4;
                        refreshState();
                        // Billing type 1 means product0 and 2 means product1; saveBillingType
                        // broadcasts only when this differs from the stored value.
                        saveBillingType("com.galtenor.multiaccount.b64.product0".equals(purchase
                                .getSku()) ? 1 : 2);
                        setLoading(false);

                        //延迟跳转到目标页面
                        messageHandler.removeMessages(3);
                        // Removing any pending message 3 first keeps a single navigation queued,
                        // and it runs two seconds after the purchase.
                        Message message = messageHandler.obtainMessage(3);
                        messageHandler.sendMessageDelayed(message, 2000);
                        //购买成功时上报
                        String orderId = purchase.getOrderId();
                        // Uploads j005 with the order id of the bought product; the fifth argument
                        // is "1" here, while the button-press upload in onClick passes "0".
                        if ("com.galtenor.multiaccount.b64.product0".equals(purchase.getSku())) {
                            UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product0"
                                    , "j005", "1", null, null, orderId, null, null);
                        } else if ("com.galtenor.multiaccount.b64.product1".equals(purchase.getSku())) {
                            UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product1"
                                    , "j005", "1", null, null, orderId, null, null);
                        }
                        //记录当前订单
                        SharedPreferences preference = getSharedPreferences("extractInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS);
                        // Same currOrder key that the inventory listener compares against.
                        String currOrder = preference.getString("currOrder", null);
                        // Saves the order id whenever it is non-empty and differs from the saved
                        // one, or nothing is saved yet. This is the only place in this class that
                        // can fill an empty currOrder.
                        if ((currOrder == null || currOrder.length() == 0 || !currOrder.equals(orderId))
                                && orderId != null && orderId.length() > 0) {
                            preference.edit().putString("currOrder", orderId).commit();
                        }
                    }
                }
            };

    BillingHelper.BillingCallback consumeListener =
            new BillingHelper.BillingCallback() {
            };

    /**
     * Reads the developer payload of a purchase; every purchase is accepted.
     */
    boolean verifyPurchase(BillingPurchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    public void refreshState() {
    }

    void setLoading(boolean loading) {
    }

    @Override
    public void receivedBroadcast() {
        // By the time a broadcast arrives, setup and receiver registration have already succeeded,
        // so a plain query is enough.
        queryInventory();
    }

    /**
     * 显示错误信息！
     * logs an error with billing/helper
     */
    void logBillingError(String error) {
        Log.e("PayNavActivity", "**** Billing Error: " + error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flows started by launchPurchase come back here. After onDestroy the helper is
        // null and the result is dropped; otherwise the helper gets first claim, and only results
        // it does not handle reach the superclass.
        if (billingHelper == null) return;

        // 帮助类未处理结果时交给父类
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View view) {
        // Dispatch is by the String tags set in initViews: payNavBack, pay_year_tv, pay_month_tv
        // and upgradeVip.
        String tag = (String) view.getTag();
        if ("payNavBack".equals(tag)) {
            String targetActivity = getIntent().getStringExtra("targetActivity");
            if (targetActivity == null) {
                targetActivity = defaultTargetActivity;
            }
            // Only the two known entry screens are reopened. markProNavShown runs before the
            // start, so the flag is set even if starting the activity fails.
            if (targetActivity != null &&
                    ("com.galtenor.kxqp.ui.StartActivity".equals(targetActivity) ||
                            "com.galtenor.kxqp.ui.MainActivity".equals(targetActivity))) {
                try {
                    markProNavShown();
                    Intent targetActivityIntent = new Intent();
                    ComponentName componentName = new ComponentName(context.getPackageName(),
                            targetActivity);
                    targetActivityIntent.setComponent(componentName);
                    targetActivityIntent.setPackage(context.getPackageName());
                    // The back-key path in onKeyDown starts the same component without this flag
                    // and without setPackage.
                    targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(targetActivityIntent);
                } catch (Exception e) {
                }
            }
            // Runs whether or not a target was opened.
            finish();
        } else if ("pay_year_tv".endsWith(tag)) {
            yearRadio.setChecked(true);
        } else if ("pay_month_tv".equals(tag)) {
            monthRadio.setChecked(true);
        } else if ("upgradeVip".equals(tag)) {
            // The yearly radio is tested first; initViews checks it by default, so a tap with no
            // change of plan buys product1.
            if (yearRadio.isChecked()) {
                // Uploads at once only when the stored tJSdkInitTime is more than 30 seconds from
                // now; otherwise message 5 defers it by 25 seconds. A missing key defaults to now,
                // so the difference is 0 and the upload is deferred. For example, an init 10
                // seconds ago gives 10000 ≤ 30000, so it is deferred.
                if (prefs != null && Math.abs(System.currentTimeMillis() - prefs.getLong("tJSdkInitTime", System.currentTimeMillis()))
                        > 30000) {
                    //购买按钮上报
                    UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000_bu"
                            , "1", "1", enterTab + "", entranceId, null, null);
                } else {
                    //控制统计上报时机
                    messageHandler.removeMessages(5);
                    // removeMessages(5) just before this means a second tap within 25 seconds
                    // replaces the first pending event, so only one yearly button event is queued.
                    Message message = new Message();
                    message.what = 5;
                    message.arg1 = enterTab;
                    message.obj = entranceId;
                    messageHandler.sendMessageDelayed(message, 25000);
                }
                //按下按钮一刹那上报
                UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product1"
                        , "j005", "0");
                // The j005 press event above is sent even when launchPurchase then ignores a
                // repeat tap or only shows a toast.
                launchPurchase(10002);
            } else if (monthRadio.isChecked()) {
                if (prefs != null && Math.abs(System.currentTimeMillis() - prefs.getLong("tJSdkInitTime", System.currentTimeMillis()))
                        > 30000) {
                    //购买按钮上报
                    UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000_bu"
                            , "1", "2", enterTab + "", entranceId, null, null);
                } else {
                    //控制统计上报时机
                    messageHandler.removeMessages(6);
                    // Same deferral as the yearly branch, using message 6 and "2" as the sixth
                    // argument.
                    Message message = new Message();
                    message.what = 6;
                    message.arg1 = enterTab;
                    message.obj = entranceId;
                    messageHandler.sendMessageDelayed(message, 25000);
                }
                //按下按钮一刹那上报
                UploadstaticData.uploadDataForBase(context, "524", "com.galtenor.multiaccount.b64.product0"
                        , "j005", "0");
                // 10001 makes launchPurchase use product0.
                launchPurchase(10001);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every callback uses this activity as context for resources, toasts and preferences.
        context = this;
        //获取包名
        packageName = this.getPackageName();
        //加载布局
        int layoutId = getResources().getIdentifier(
                "pay_nav_activity","layout", packageName);
        // getIdentifier returns 0 when the name is absent, and then setContentView is skipped.
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        //获取目标Activity
        if (getIntent() != null) {
            // Overwrites the static default on every creation, with null when the extra is
            // missing.
            defaultTargetActivity = getIntent().getStringExtra("targetActivity");
        }
        //初始化控件
        initViews();

        // Must exist before queryInventoryWithReceiver, which returns at once when the helper is
        // null.
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        //异步调用查询数据
        queryInventoryWithReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if setup succeeded, so the null check skips unregistering
        // otherwise.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (billingHelper != null) {
            billingHelper.dispose();
            // The listeners and query methods test for this null to return early once the activity
            // is gone.
            billingHelper = null;
        }
    }



    /**
     * Every view and drawable is found by resource name in this package, so each lookup needs that
     * name in the pay_nav_activity layout or resources.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(getResources().getIdentifier("pay_nav_back","id", packageName));
        int resBackNormalId = getResources().getIdentifier("button_back_normal","drawable", packageName);
        backButton.setImageResource(resBackNormalId);
        backButton.setOnClickListener(this);
        backButton.setTag("payNavBack");
        yearRadio = (RadioButton) findViewById(getResources().getIdentifier("pay_nav_rb1","id", packageName));
        monthRadio = (RadioButton) findViewById(getResources().getIdentifier("pay_nav_rb2","id", packageName));
        // Yearly starts selected, and it is also the branch onClick tests first.
        yearRadio.setChecked(true);
        payButton = (Button) findViewById(getResources().getIdentifier("pay_now_bt","id", packageName));
        payButton.setOnClickListener(this);
        // These tags are the keys onClick dispatches on.
        payButton.setTag("upgradeVip");
        yearText = (TextView) findViewById(getResources().getIdentifier("pay_nav_year","id", packageName));
        yearText.setOnClickListener(this);
        yearText.setTag("pay_year_tv");
        monthText = (TextView) findViewById(getResources().getIdentifier("pay_nav_month","id", packageName));
        monthText.setOnClickListener(this);
        monthText.setTag("pay_month_tv");

        infoLayout = (LinearLayout) findViewById(getResources().getIdentifier("pay_nav_info_ll","id", packageName));
        checkIcon = (ImageView) findViewById(getResources().getIdentifier("pay_checked","id", packageName));
        checkIcon1 = (ImageView) findViewById(getResources().getIdentifier("pay_checked1","id", packageName));
        checkIcon2 = (ImageView) findViewById(getResources().getIdentifier("pay_checked2","id", packageName));
        checkIcon3 = (ImageView) findViewById(getResources().getIdentifier("pay_checked3","id", packageName));
        int resToolTickId = getResources().getIdentifier("tick","drawable", packageName);
        checkIcon.setImageResource(resToolTickId);
        checkIcon1.setImageResource(resToolTickId);
        checkIcon2.setImageResource(resToolTickId);
        checkIcon3.setImageResource(resToolTickId);
        animImage = (ImageView) findViewById(getResources().getIdentifier("anim_img","id", packageName));
        int resPriceOffId = getResources().getIdentifier("priceoff","drawable", packageName);
        animImage.setImageResource(resPriceOffId);
        annualPriceView = (TextView) findViewById(getResources().getIdentifier("annual_price","id", packageName));
        int yearIdentifier = context.getResources().getIdentifier("pay_nav_year_price",
                "string", context.getPackageName());
        // These starting prices stay until inventoryListener fills the same format strings with
        // store prices.
        annualPriceView.setText(String.format(context.getResources().getString(yearIdentifier),
                "US$1.99"));
        monthlyPriceView = (TextView) findViewById(getResources().getIdentifier("monthly_price","id", packageName));
        int monthIdentifier = context.getResources().getIdentifier("pay_nav_month_price",
                "string", context.getPackageName());
        monthlyPriceView.setText(String.format(context.getResources().getString(monthIdentifier),
                "US$3.99"));

        planRadioGroup = (RadioGroup) findViewById(getResources().getIdentifier("pay_nav_radiogroup","id", packageName));
        // Selecting yearly grows the priceoff badge from nothing to full size with an overshoot;
        // selecting monthly shrinks it to nothing with an anticipate curve.
        planRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (i == yearRadio.getId()) {
                    animImage.clearAnimation();
                    scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,
                            0.5f);
                    scaleAnimation.setInterpolator(new OvershootInterpolator(3.0f));
                    scaleAnimation.setDuration(300);
                    // setFillAfter keeps the final scale, so after the monthly animation the badge
                    // stays at size 0 until yearly is chosen again.
                    scaleAnimation.setFillAfter(true);
                    animImage.setAnimation(scaleAnimation);
                } else if (i == monthRadio.getId()) {
                    animImage.clearAnimation();
                    scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,
                            0.5f);
                    scaleAnimation.setInterpolator(new AnticipateInterpolator(3.0f));
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setFillAfter(true);
                    animImage.setAnimation(scaleAnimation);
                }
            }
        });
    }

    private void queryInventory() {
        // Have we been disposed of in the meantime? If so, quit.
        if (billingHelper == null) return;

        // Used by handler retries and store broadcasts, after setup has already succeeded. Any
        // exception, including another async call still running, is only logged and the query is
        // skipped.
        try {
            List<String> skuList = new ArrayList<String>();
            skuList.add("com.galtenor.multiaccount.b64.product0");
            skuList.add("com.galtenor.multiaccount.b64.product1");
            billingHelper.queryInventoryAsync(
                    true, null, skuList, inventoryListener);
        } catch (Exception ex) {

            Log.d("PayNavActivity", "Error querying inventory. Another async operation in progress.");
        }
    }

    private void queryInventoryWithReceiver() {
        // Have we been disposed of in the meantime? If so, quit.
        if (billingHelper == null) return;
        // Counted before setup starts. Success resets it to 0, and failures with code 2 or 6
        // repost message 1 until three attempts have failed.
        queryAttempts++;
        BillingHelper.SetupFinishedListener serviceConnectedListener =
                new BillingHelper.SetupFinishedListener() {

                    @Override
                    public void onSetupFinished(BillingResult result) {
                        if (result.isSuccess()) {

                            queryAttempts = 0;
                            // Have we been disposed of in the meantime? If so, quit.
                            if (billingHelper == null) return;

                            // Register for purchase update broadcasts once setup has finished.
                            broadcastReceiver = new IabBroadcastReceiver(PayNavActivity.this);
                            IntentFilter iabIntentFilter = new IntentFilter(
                                    "com.android.vending.billing.PURCHASES_UPDATED");
                            // Registered only after setup succeeds, so each broadcast reaches
                            // queryInventory with a helper that is ready.
                            registerReceiver(broadcastReceiver, iabIntentFilter);

                            try {
                                List<String> skuList = new ArrayList<String>();
                                skuList.add("com.galtenor.multiaccount.b64.product0");
                                skuList.add("com.galtenor.multiaccount.b64.product1");
                                billingHelper.queryInventoryAsync(
                                        true, null, skuList,
                                        inventoryListener);
                            } catch (BillingHelper.AsyncInProgressException e) {
                                Log.d("PayNavActivity",
                                        "Error querying inventory. Another async operation in progress.");
                            }
                        } else {

                            Log.d("PayNavActivity", "setting error: " + result.getResponse() + ", msg = " + result.getMessage());
                            int resultCode = result.getResponse();
                            int identifier = 0;
                            // With code 3, the login prompt appears only when Google Play services
                            // can be launched and no com.google account exists. If the services
                            // package is absent or a lookup throws, billing_unavailable is shown
                            // instead.
                            if (resultCode == 3) {
                                //有谷歌服务但没有账户时提示登录
                                boolean needLogin = true;
                                try {
                                    if (context.getPackageManager().getLaunchIntentForPackage("com.google.android.gms") != null) {
                                        AccountManager accountManager = AccountManager.get(context);
                                        Account[] accounts = accountManager.getAccountsByType("com.google");
                                        if (accounts != null && accounts.length != 0) {
                                            needLogin = false;
                                        }
                                    } else {
                                        needLogin = false;
                                    }
                                } catch (Exception e) {
                                    needLogin = false;
                                }
                                if (needLogin) {
                                    identifier = context.getResources().getIdentifier("login_google_first", "string", packageName);
                                    // Falls back to billing_unavailable when login_google_first is
                                    // not among the resources.
                                    if(identifier == 0) {
                                        //老版本没有字段时 显示此字段
                                        identifier = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                                    }
                                } else {
                                    identifier = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
                                }
                            } else if (resultCode == 2 || resultCode == 6) {
                                // Same three-attempt limit as the query path, but message 1
                                // repeats the whole setup.
                                if(queryAttempts < 3) {
                                    //重试更新
                                    messageHandler.removeMessages(1);
                                    Message msg=messageHandler.obtainMessage(1);
                                    messageHandler.sendMessageDelayed(msg,2000);
                                } else {
                                    //显示 检查网络
                                    identifier = context.getResources().getIdentifier("check_network", "string", packageName);
                                }
                            }
                            if (identifier != 0) {
                                Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };

        billingHelper.startSetup(serviceConnectedListener);

    }

    void saveBillingType(int type) {
        SharedPreferences preference = getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS);
        // Writes gameCenterBillingType and broadcasts only when the stored value (default -1)
        // differs, so buying the same plan again sends nothing.
        if(preference.getInt("gameCenterBillingType", -1) != type) {
            preference.edit().putInt("gameCenterBillingType", type).commit();
            Log.d("dev", "commit:" + preference.getInt("gameCenterBillingType", -1));
            // The action is this app's package name plus ".action.billing_changed"; for a package
            // a.b it is a.b.action.billing_changed, with the type as an extra.
            Intent intent = new Intent(context.getPackageName() + ".action.billing_changed");
            intent.putExtra("type", type);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 调用支付接口
     */
    private void launchPurchase(int type) {
        //两次点击间隔小于2秒时忽略
        boolean noGms = true, noAccount = false;
        // Every call reaches this point, so lastQueryTime is updated below even when the tap is
        // then dropped.
        long curTimeMillis = System.currentTimeMillis();
        long time = lastQueryTime;
        lastQueryTime = curTimeMillis;
        // Because the time is saved before the check, tapping every second keeps being ignored;
        // the first call compares with 0 and always goes through.
        if(Math.abs(lastQueryTime - time) < 2000){
            return;
        }
        // getPackageInfo throws when Google Play services is not installed; the catch then leaves
        // noGms true. With services present, noAccount records whether no com.google account
        // exists.
        try {
            if (context.getPackageManager().getPackageInfo("com.google.android.gms", 0) != null) {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts == null || accounts.length == 0) {
                    noAccount = true;
                }
                noGms = false;
            } else {
                // 无google服务
                noGms = true;
            }
        } catch (Exception e) {
        }
        // A missing account is reported before missing services; a purchase flow starts only with
        // services, an account and no owned subscription.
        if (noAccount) {
            int identifier = context.getResources().getIdentifier("login_google_first", "string", packageName);
            if(identifier == 0) {
                //老版本没有字段时 显示此字段
                identifier = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
            }
            if (identifier != 0) {
                Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
            }
        } else if (noGms){
            int identifier = context.getResources().getIdentifier("billing_unavailable", "string", packageName);
            Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
        } else if (!alreadyOwned) {
            // launch the subscription purchase UI flow.
            // We will be notified of completion via
            // purchaseListener
            try {
                String skuValue;
                String skuValue2;
                // 10001 maps to product0 and any other type to product1; skuValue2 is "product0"
                // or "product1" by the same rule.
                if (type == 10001) {
                    skuValue = "com.galtenor.multiaccount.b64.product0";
                } else {
                    skuValue = "com.galtenor.multiaccount.b64.product1";
                }
                skuValue2 = "product" + ((type == 10001) ? 0 : 1);
                billingHelper.launchSubscriptionPurchaseFlow(this, skuValue, type,
                        purchaseListener, skuValue2);
            } catch (Exception ex) {

                Log.d("PayNavActivity", "launchSubscriptionPurchaseFlow exception ");
                ex.printStackTrace();
            }

        } else if (type != ownedProductCode) {
            //有新订阅
            if (type == 10001) {
                //已经有更高级别
                int identifier = context.getResources().getIdentifier(
                        "already_had", "string", packageName);
                // Owning yearly and asking for monthly shows already_had filled with the
                // pay_nav_buy_year text; no flow is started.
                if (identifier != 0) {
                    Toast.makeText(context,
                            String.format(context.getResources().getString(identifier)
                                    ,context.getResources().getString(context.getResources().
                                            getIdentifier("pay_nav_buy_year","string", packageName))),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // 升级订阅, 替换现有订阅
                List<String> oldSkus = new ArrayList<String>();
                // Owning monthly and asking for yearly starts a subs flow that names product0 as
                // the subscription being replaced.
                oldSkus.add("com.galtenor.multiaccount.b64.product0");
                try {
                    // type is never 10001 in this branch, so product1 is always chosen.
                    String skuValue = (type == 10001) ?
                            "com.galtenor.multiaccount.b64.product0"
                            : "com.galtenor.multiaccount.b64.product1";
                    String skuValue2 = "product" + ((type == 10001) ? 0 : 1);
                    billingHelper.launchPurchaseFlow(this, skuValue,
                            "subs", oldSkus,
                            type,
                            purchaseListener, skuValue2);
                } catch (Exception ex) {

                    Log.d("PayNavActivity", "launchPurchaseFlow exception ");
                }
            }
        } else {
            // 已经有这个订阅
            int identifier = context.getResources().getIdentifier(
                    "billing_item_already_owned", "string", packageName);
            // Asking again for the plan already owned only shows billing_item_already_owned.
            if (identifier != 0) {
                Toast.makeText(context, context.getResources().getString(identifier), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * 记录pronav标记
     */
    private void markProNavShown() {
        SharedPreferences preference = getSharedPreferences("hello",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS);
        // Sets pronav in the hello preferences once; if it is already true, nothing is committed.
        if (!preference.getBoolean("pronav", false)) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("pronav", true);
            editor.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key does the same as the back button: it reopens StartActivity or MainActivity
        // when that is the target, sets pronav, then finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String targetActivity = getIntent().getStringExtra("targetActivity");
            if (targetActivity == null) {
                targetActivity = defaultTargetActivity;
            }
            if (targetActivity != null &&
                    ("com.galtenor.kxqp.ui.StartActivity".equals(targetActivity) ||
                            "com.galtenor.kxqp.ui.MainActivity".equals(targetActivity))) {
                try {
                    markProNavShown();
                    Intent targetActivityIntent = new Intent();
                    ComponentName componentName = new ComponentName(context.getPackageName(),
                            targetActivity);
                    targetActivityIntent.setComponent(componentName);
                    context.startActivity(targetActivityIntent);
                } catch (Exception e) {
                }
            }
            finish();
        }

        // The key event still goes to the superclass after finish has been called.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are read again on every resume, so the onClick uploads use values from the
        // current intent.
        enterTab = getIntent().getIntExtra("enterTab",-1);
        entrance = getIntent().getIntExtra("entrance",-1);
        if(entrance == -1) {
            entranceId = null;
        } else {
            entranceId = entrance+"";
        }
        prefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : Context.MODE_MULTI_PROCESS);
        // Uploads the page view now when init time is more than 30 seconds from now, otherwise
        // message 4 defers it by 25 seconds; a missing key counts as now and is deferred.
        if(Math.abs(System.currentTimeMillis() - prefs.getLong("tJSdkInitTime", System.currentTimeMillis()))
                > 30000) {
            //pay_page_c000标签上报
            UploadstaticData.uploadDataForBase(context, "460", null, "pay_page_c000", "1", null
                    , null, entranceId, null, null);
        } else {
            //控制统计上报时机
            messageHandler.removeMessages(4);
            // removeMessages(4) just before this means repeated resumes within 25 seconds leave
            // one deferred page event.
            Message message = new Message();
            message.what = 4;
            message.arg1 = enterTab;
            message.obj = entranceId;
            messageHandler.sendMessageDelayed(message,25000);
        }
    }
}
