/*
 * Drives the stub billing account from tests, from inside its package so it can reach
 * package-private members; that account is static and outlives activities, so each test resets it
 * first.
 */
package com.android.billingclient.api;

/** The tests' hand on the Billing stand-in's account: only tests own purchases or pay. */
public class TestAccount {

    public static void reset() {
        BillingClient.owned.clear();
        BillingClient.paying = false;
    }

    public static void own(String productId, String purchaseToken) {
        BillingClient.owned.add(new Purchase(productId, purchaseToken));
    }

    public static void pay() {
        BillingClient.paying = true;
    }
}
