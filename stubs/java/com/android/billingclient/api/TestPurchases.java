/* Stand-in for the Google Play Billing client (not served here); only the members the project calls. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * TEST-ONLY switch of the stand-in billing client. Empty (the default) means unpaid: no
 * purchases, and the purchase flow ends USER_CANCELED. A test may fill {@link #purchases} to make
 * the client answer paid (queryPurchasesAsync returns them and the purchase flow delivers them
 * with OK), and must call {@link #clear()} afterwards. The app's code must never touch this class.
 */
public final class TestPurchases {
    public static final List<Purchase> purchases = new ArrayList<>();

    private TestPurchases() {
    }

    public static void clear() {
        purchases.clear();
    }

    static boolean isPaid() {
        return !purchases.isEmpty();
    }
}
