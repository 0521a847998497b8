// Stand-in for Google Play Billing (no reachable registry serves it): the members this app calls.
// No Play service runs here: the client is ready once it connects, the store lists the products in
// products.tsv beside this file, and no payment can be made, so a billing flow ends USER_CANCELED.
// The account owns no purchase unless a test puts one in owned or sets paying.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    /** The purchases the account owns. */
    static final List<Purchase> owned = new ArrayList<>();
    /** Whether the account pays in the billing flow. */
    static boolean paying;

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private PurchasesUpdatedListener listener;
    private boolean ready;

    /**
     * Ignores the context, and build checks nothing, while the library's builder throws when no
     * listener is set.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds at once on the caller's thread; the library connects asynchronously and may
     * fail or later disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> listed = new ArrayList<>();
        try (BufferedReader store = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = store.readLine()) != null; ) {
                String[] fields = line.split("\t");
                for (QueryProductDetailsParams.Product product : params.productList) {
                    if (product.productId.equals(fields[0])) {
                        listed.add(new ProductDetails(fields[0], fields[1], fields[2]));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        responseListener.onProductDetailsResponse(OK, listed);
    }

    /**
     * Reads only the first product and calls the listener before returning, always returning OK;
     * the library shows Play's purchase screen and reports later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned"), null);
                return OK;
            }
        }
        if (paying) {
            Purchase purchase = new Purchase(productId, UUID.randomUUID().toString());
            owned.add(purchase);
            listener.onPurchasesUpdated(OK, List.of(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no payment here"), null);
        }
        return OK;
    }

    /**
     * Ignores the product type and returns every owned purchase; the library returns only
     * purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(OK, new ArrayList<>(owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(answer(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        owned.remove(purchase);
        responseListener.onConsumeResponse(answer(purchase), params.purchaseToken);
    }

    private static Purchase ownedWithToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult answer(Purchase owned) {
        return owned != null ? OK
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "the account owns no purchase with this token");
    }
}
