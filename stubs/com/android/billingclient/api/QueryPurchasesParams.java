// Stand-in for Google Play Billing (no reachable registry serves it): the members this app calls.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    String productType;

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
