// Stand-in for Google Play Billing (no reachable registry serves it): the members this app calls.
// A product here has one one-time offer, which it answers itself.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String formattedPrice;
    private final String priceCurrencyCode;

    ProductDetails(String productId, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Returns the product itself; the library returns a separate offer object.
     */
    public ProductDetails getOneTimePurchaseOfferDetails() {
        return this;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
