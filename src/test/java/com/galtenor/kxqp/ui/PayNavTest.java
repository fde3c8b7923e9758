/*
 * Runs PayNavActivity, the plan screen opened from the main menu, against StoreBillingService,
 * whose static calls set the setup and query answers, the listed prices and the recorded
 * purchases. setUp clears that static state before each test. upgrade taps the upgrade button,
 * replays the store purchase screen for the request it starts and feeds that screen's result back,
 * so tests can check both the request and what the screen then stores. Paid state is read back
 * from the extractInfo preferences, the billing_changed broadcast and AdFreeChecker, and the retry
 * tests advance the looper clock in 2 s steps.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StorePurchaseActivity;
import com.galtenor.kxqp.ui.privilege.AdFreeChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PayNavTest {
    /**
     * In these tests P1 is requested with the default, first plan (request code 10002) and P0
     * after tapping pay_nav_month (request code 10001).
     */
    static final String P0 = "com.galtenor.multiaccount.b64.product0";
    static final String P1 = "com.galtenor.multiaccount.b64.product1";
    /**
     * Passed as the targetActivity extra; the tests expect the screen to start this class when it
     * is done or on Back.
     */
    static final String MAIN = "com.galtenor.kxqp.ui.MainActivity";

    Application app;
    String pkg;

    @Before
    public void setUp() {
        // Prices, purchases and forced responses are static, so without this reset one test's
        // setup would carry into the next.
        StoreBillingService.reset();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    /** The Intent MainFragment's "advanced" menu item starts. */
    Intent menuIntent() {
        Intent intent = new Intent();
        // The same extras and flag as the menu's Intent, so the screen starts as it does from the
        // app.
        intent.putExtra("enterTab", 2);
        intent.setComponent(new ComponentName(pkg, "com.galtenor.kxqp.ui.PayNavActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    PayNavActivity open(Intent intent) {
        PayNavActivity act = Robolectric.buildActivity(PayNavActivity.class, intent).setup().get();
        // Idling for 0 ms runs only tasks already due, not delayed retries; retry tests advance
        // the clock themselves.
        idle(0);
        return act;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view(Activity act, String id) {
        return act.findViewById(act.getResources().getIdentifier(id, "id", pkg));
    }

    String text(Activity act, String id) {
        return ((TextView) view(act, id)).getText().toString();
    }

    String string(String name, Object... args) {
        return app.getString(app.getResources().getIdentifier(name, "string", pkg), args);
    }

    /** Google services installed, optionally with a signed-in Google account. */
    void googleServices(boolean account) {
        // Installing the services package passes the screen's first check; the account, of type
        // "com.google", passes the second, as upgradeChecksGoogleServicesAndAccount shows.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        if (account) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        }
    }

    boolean purchaseReceiverRegistered() {
        // The purchases-updated receiver is registered only once billing setup succeeds, so its
        // presence tells whether setup completed.
        return shadowOf(app).hasReceiverForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    }

    /** Taps "upgrade" and runs the store's purchase screen it opens; returns the request sent. */
    ShadowActivity.IntentForResult upgrade(PayNavActivity act) {
        view(act, "pay_now_bt").performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        // Null when the screen refused to start a purchase and showed a toast instead.
        if (request == null) return null;
        // The store screen is built from the same Intent and only created; its result code and
        // data are then read from its shadow and delivered to the plan screen.
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, request.intent).create().get();
        shadowOf(act).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        idle(0);
        return request;
    }

    /** The screen ignores taps on "upgrade" less than 2 s (wall clock) apart. */
    void waitOutDoubleTap() {
        try {
            // 2100 ms leaves a 100 ms margin over the 2 s window; idling the looper would not help
            // because the check uses real time.
            Thread.sleep(2100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    int savedBillingType() {
        // -1 means the key was never written, the state the tests treat as unpaid.
        return app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", -1);
    }

    Intent billingChanged() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast sent during the test is scanned, and the first with this package's
            // billing_changed action is returned.
            if ((pkg + ".action.billing_changed").equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void opensWithPlansAndDefaultPricesAndSetupRuns() {
        PayNavActivity act = open(menuIntent());

        assertTrue(((RadioButton) view(act, "pay_nav_rb1")).isChecked());
        // With no store listings the screen shows its default prices, US$1.99 for the annual plan
        // and US$3.99 for the monthly one.
        assertEquals(string("pay_nav_year_price", "US$1.99"), text(act, "annual_price"));
        assertEquals(string("pay_nav_month_price", "US$3.99"), text(act, "monthly_price"));
        assertTrue(purchaseReceiverRegistered());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(act.isFinishing());
        assertFalse(AdFreeChecker.getInstance().isAdFree(act));

        view(act, "pay_nav_month").performClick();
        assertTrue(((RadioButton) view(act, "pay_nav_rb2")).isChecked());
    }

    @Test
    public void storeListingsReplaceDefaultPrices() {
        StoreBillingService.putSkuDetails("subs", P0, "CA$4.99", 4990000L, "CAD");
        // 23,880,000 micros is 23.88 a year; divided over 12 months that is 1.99, which the annual
        // field shows as "$1.99", while P0's CAD listing shows as "CAD $4.99".
        StoreBillingService.putSkuDetails("subs", P1, "US$23.88", 23880000L, "USD");
        PayNavActivity act = open(menuIntent());

        assertEquals(string("pay_nav_month_price", "CAD $4.99"), text(act, "monthly_price"));
        assertEquals(string("pay_nav_year_price", "$1.99"), text(act, "annual_price"));
    }

    @Test
    public void upgradeReachesStoreAndUnpaidAnswerLeavesAppUnpaid() {
        googleServices(true);
        PayNavActivity act = open(menuIntent());

        ShadowActivity.IntentForResult request = upgrade(act);

        // The default plan sends request code 10002 with sku P1 and payload "product1".
        assertEquals(10002, request.requestCode);
        assertEquals(P1, request.intent.getStringExtra("sku"));
        assertEquals("product1", request.intent.getStringExtra("developerPayload"));
        // The store answered without a purchase, so nothing is stored, no broadcast goes out and
        // every AdFreeChecker check stays false.
        assertEquals(-1, savedBillingType());
        assertNull(billingChanged());
        assertFalse(act.isFinishing());
        AdFreeChecker checker = AdFreeChecker.getInstance();
        assertFalse(checker.isAdFree(app) || checker.hasPrivilege(app) || checker.isFreeUseValid(app));
        assertEquals(0, checker.getPrivilegeCount(app));
        assertTrue(AdFreeChecker.canShowAdvanced(app));
    }

    @Test
    public void recordedPurchaseFlipsPaidStateAndOpensTarget() {
        googleServices(true);
        PayNavActivity act = open(menuIntent().putExtra("targetActivity", MAIN));
        view(act, "pay_nav_month").performClick();
        // The purchase is recorded before upgrade so the store screen answers with it; the
        // returned order id must be the one saved as currOrder.
        String orderId = StoreBillingService.recordPurchase(pkg, "subs", P0);

        assertEquals(10001, upgrade(act).requestCode);

        // Billing type 1 follows the monthly P0 purchase, and the same value is carried in the
        // billing_changed broadcast.
        assertEquals(1, savedBillingType());
        assertEquals(1, billingChanged().getIntExtra("type", 0));
        assertEquals(orderId, app.getSharedPreferences("extractInfo", 0).getString("currOrder", null));
        AdFreeChecker checker = AdFreeChecker.getInstance();
        assertTrue(checker.isAdFree(app) && checker.hasPrivilege(app) && checker.isFreeUseValid(app));
        assertEquals(1, checker.getSavedPrivilege(app));
        assertFalse(AdFreeChecker.canShowAdvanced(app));

        // The target opens only after 2000 ms of looper time, after which the screen finishes.
        idle(2000);
        assertEquals(MAIN, shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void backReturnsToTargetAndRecordsPronav() {
        PayNavActivity act = open(menuIntent().putExtra("targetActivity", MAIN));
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(MAIN, shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Leaving through Back records pronav in the "hello" preferences, while the back button
        // without a target does not.
        assertTrue(app.getSharedPreferences("hello", 0).getBoolean("pronav", false));
        assertTrue(act.isFinishing());
    }

    @Test
    public void backButtonWithoutTargetOnlyCloses() {
        ActivityController<PayNavActivity> controller =
                Robolectric.buildActivity(PayNavActivity.class, menuIntent()).setup();
        idle(0);
        PayNavActivity act = controller.get();
        view(act, "pay_nav_back").performClick();

        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("hello", 0).getBoolean("pronav", false));
        assertTrue(act.isFinishing());
        // Destroying the activity must unregister the purchases receiver it registered during
        // setup.
        controller.pause().stop().destroy();
        assertFalse(purchaseReceiverRegistered());
    }

    @Test
    public void setupBillingUnavailableToastsWithoutRetry() {
        // With this setup answer the screen toasts at once and does not retry: even after the
        // answer becomes 0 and 4 s pass, no receiver is registered.
        StoreBillingService.setSetupResponse(3);
        open(menuIntent());

        assertEquals(string("billing_unavailable"), ShadowToast.getTextOfLatestToast());
        StoreBillingService.setSetupResponse(0);
        idle(4000);
        assertFalse(purchaseReceiverRegistered());
    }

    @Test
    public void setupServiceUnavailableRetriesThenAsksForNetwork() {
        StoreBillingService.setSetupResponse(2);
        open(menuIntent());
        // This answer is retried: no toast after the first 2 s, and the check_network toast after
        // 4 s, with no receiver registered.
        idle(2000);
        assertNull(ShadowToast.getLatestToast());
        idle(2000);
        assertEquals(string("check_network"), ShadowToast.getTextOfLatestToast());
        assertFalse(purchaseReceiverRegistered());
    }

    @Test
    public void setupRetrySucceedsOnceStoreAnswers() {
        StoreBillingService.setSetupResponse(6);
        open(menuIntent());
        assertFalse(purchaseReceiverRegistered());
        // After the answer becomes 0, the retry due 2 s later completes setup without any toast.
        StoreBillingService.setSetupResponse(0);
        idle(2000);
        assertTrue(purchaseReceiverRegistered());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void queryFailuresToastOrRetry() {
        StoreBillingService.setQueryResponse(4);
        open(menuIntent());
        // This query answer toasts at once on opening.
        assertEquals(string("billing_item_unavailable"), ShadowToast.getTextOfLatestToast());

        // The toast is cleared so the next checks see only toasts from the second screen.
        ShadowToast.reset();
        StoreBillingService.setQueryResponse(6);
        PayNavActivity act = open(menuIntent());
        idle(2000);
        assertNull(ShadowToast.getLatestToast());
        idle(2000);
        assertEquals(string("check_network"), ShadowToast.getTextOfLatestToast());
        // After the failed query retries, the default prices stay in place.
        assertEquals(string("pay_nav_year_price", "US$1.99"), text(act, "annual_price"));
    }

    @Test
    public void upgradeChecksGoogleServicesAndAccount() {
        // Without the services package the tap starts no request and toasts billing_unavailable.
        assertNull(upgrade(open(menuIntent())));
        assertEquals(string("billing_unavailable"), ShadowToast.getTextOfLatestToast());

        // With the services package but no account, the toast asks for a sign-in instead.
        googleServices(false);
        assertNull(upgrade(open(menuIntent())));
        assertEquals(string("login_google_first"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeErrorsAndForeignResultsLeaveAppUnpaid() {
        googleServices(true);
        PayNavActivity act = open(menuIntent());
        // A result before any request, with null data, must change nothing.
        act.onActivityResult(10002, Activity.RESULT_OK, null);
        view(act, "pay_now_bt").performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();

        // An unknown request code and an error code in the data both leave the app unpaid.
        act.onActivityResult(4711, Activity.RESULT_OK, new Intent());
        Intent error = new Intent().putExtra(StoreBillingService.RESPONSE_CODE, 6);
        act.onActivityResult(request.requestCode, Activity.RESULT_OK, error);
        assertEquals(-1, savedBillingType());

        // Without waiting, the second tap would fall inside the 2 s window and start no request.
        waitOutDoubleTap();
        view(act, "pay_now_bt").performClick();
        request = shadowOf(act).getNextStartedActivityForResult();
        // A success code with unparseable purchase data must not mark the app paid or send the
        // billing_changed broadcast.
        Intent garbled = new Intent().putExtra(StoreBillingService.RESPONSE_CODE, 0)
                .putExtra(StoreBillingService.INAPP_PURCHASE_DATA, "{not json");
        act.onActivityResult(request.requestCode, Activity.RESULT_OK, garbled);
        assertEquals(-1, savedBillingType());
        assertFalse(AdFreeChecker.getInstance().isAdFree(app));
        assertNull(billingChanged());
    }

    @Test
    public void ownedSubscriptionIsFoundAndUpgradeReplacesIt() {
        googleServices(true);
        // P0 is recorded and its purchase screen run once, so the screen finds an owned
        // subscription when it opens.
        StoreBillingService.recordPurchase(pkg, "subs", P0);
        Intent buy = StoreBillingService.connect(app).getBuyIntent(app, P0, "subs", null, "product0");
        Robolectric.buildActivity(StorePurchaseActivity.class, buy).create();

        PayNavActivity act = open(menuIntent());
        assertEquals(string("billing_item_already_owned"), ShadowToast.getTextOfLatestToast());

        // Asking for the owned monthly plan again starts no request and repeats the owned toast.
        view(act, "pay_nav_month").performClick();
        assertNull(upgrade(act));
        assertEquals(string("billing_item_already_owned"), ShadowToast.getTextOfLatestToast());

        waitOutDoubleTap();
        view(act, "pay_nav_year").performClick();
        // The yearly upgrade sends P0 in oldSkus, so it replaces the monthly plan, and billing
        // type 2 is stored.
        StoreBillingService.recordPurchase(pkg, "subs", P1);
        ShadowActivity.IntentForResult request = upgrade(act);
        ArrayList<String> old = request.intent.getStringArrayListExtra("oldSkus");
        assertEquals(P0, old.get(0));
        assertEquals(2, savedBillingType());

        ShadowToast.reset();
        // A purchases-updated broadcast makes the screen check again and show the owned toast.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle(0);
        assertEquals(string("billing_item_already_owned"), ShadowToast.getTextOfLatestToast());
        view(act, "pay_nav_month").performClick();
        waitOutDoubleTap();
        assertNull(upgrade(act));
        // Once the yearly plan is owned, the monthly plan is refused with already_had naming the
        // yearly plan.
        assertEquals(string("already_had", string("pay_nav_buy_year")), ShadowToast.getTextOfLatestToast());
    }
}
