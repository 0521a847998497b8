// Stand-in for Google Play Billing (no reachable registry serves it): the members this app calls.
package com.android.billingclient.api;

import java.util.List;

/**
 * build() returns this object unchecked, unlike Play Billing, whose build() rejects an empty
 * product list.
 */
public class BillingFlowParams {

    public static final class ProductDetailsParams {
        ProductDetails productDetails;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            this.productDetails = productDetails;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }

    List<ProductDetailsParams> productDetailsParamsList;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
