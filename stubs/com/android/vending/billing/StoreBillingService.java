/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It owns nothing and
 * completes no purchase; only a test's own call to setPurchasedForTest makes it answer "owned".
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

public final class StoreBillingService {

    static boolean purchased;

    /**
     * Whether the store says the product is owned.
     */
    public static boolean isPurchased(Context context, String sku) {
        return purchased;
    }

    /**
     * Asks the store to buy the product; true only when the purchase went through.
     */
    public static boolean purchase(Activity activity, String sku) {
        return false;
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
