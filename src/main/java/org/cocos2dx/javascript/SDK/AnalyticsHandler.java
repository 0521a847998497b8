/*
 * Logs one info line per purchase; for example, currency EUR, price 1, type inapp and productId
 * coins_small give "purchase coins_small type:inapp price:1 EUR token:" followed by the purchase
 * token, so the purchase must not be null.
 */
package org.cocos2dx.javascript.SDK;

import android.util.Log;

import com.android.billingclient.api.Purchase;

public class AnalyticsHandler {

    public static void TrackPurchaseEvent(String currency, int price, String type, String productId, Purchase purchase) {
        Log.i("AnalyticsHandler", "purchase " + productId + " type:" + type + " price:" + price + " " + currency
                + " token:" + purchase.getPurchaseToken());
    }
}
