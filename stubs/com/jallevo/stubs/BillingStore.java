/*
 * Stand-in for the billing store, which these machines lack. It answers every purchase unpaid: it knows
 * a product as paid only when a test's own call records it with setPurchasedForTest; no app path does.
 */
package com.jallevo.stubs;

import java.util.ArrayList;
import java.util.Arrays;

public class BillingStore {

    private static final ArrayList<String> purchased = new ArrayList<String>();

    public static void setPurchasedForTest(String... productIds) {
        purchased.clear();
        purchased.addAll(Arrays.asList(productIds));
    }

    public static boolean isPaid(String productId) {
        return purchased.contains(productId);
    }

    public static String[] getPurchases() {
        return purchased.toArray(new String[0]);
    }
}
