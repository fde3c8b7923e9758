/*
 * Turns the billing type saved by the purchase flow into every paid check the app makes. All
 * queries go through getSavedPrivilege, so ads, privileged features, clone launches and the
 * advanced menu item all switch together on one stored value.
 */
package com.galtenor.kxqp.ui.privilege;

import android.content.Context;

/**
 * The paid state of the app. It comes only from what the purchase flow recorded:
 * PayNavActivity.saveBillingType writes "gameCenterBillingType" (1 = monthly, 2 = yearly) into the
 * "extractInfo" preferences and broadcasts "<package>.action.billing_changed". Nothing else grants it:
 * the server's trial grant (ShareUtil) is out of the build, so no trial is ever recorded.
 */
public class AdFreeChecker {
    private static final AdFreeChecker INSTANCE = new AdFreeChecker();

    public static AdFreeChecker getInstance() {
        return INSTANCE;
    }

    /** The privilege level the purchase flow saved: the billing type, 0 when nothing was bought. */
    public int getSavedPrivilege(Context context) {
        // MODE_MULTI_PROCESS lets other processes see the value the purchase flow writes; a
        // missing key reads as -1.
        int type = context.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS)
                .getInt("gameCenterBillingType", -1);
        // Zero and negative values fold to 0, so -1 (never bought) and 0 both mean no privilege,
        // while 2 stays 2.
        return type > 0 ? type : 0;
    }

    /** The privilege level in force (>0 adds the privilege tile). */
    public int getPrivilegeCount(Context context) {
        return getSavedPrivilege(context);
    }

    /** Privileged features (lock, badge, settings item) are unlocked. */
    public boolean hasPrivilege(Context context) {
        return getPrivilegeCount(context) > 0;
    }

    /** The user has paid: ads and the banner are hidden. */
    public boolean isAdFree(Context context) {
        return getPrivilegeCount(context) > 0;
    }

    /** Clones of users other than 0 may be launched: only while a subscription is recorded. */
    public boolean isFreeUseValid(Context context) {
        return getPrivilegeCount(context) > 0;
    }

    /** The "advanced" (subscription) menu item shows while nothing has been bought. */
    public static boolean canShowAdvanced(Context context) {
        // The exact opposite of hasPrivilege: with a saved type of 1 the item hides, and with
        // nothing saved it shows.
        return INSTANCE.getSavedPrivilege(context) <= 0;
    }
}
