/*
 * Per-product price summary that Gson writes into the AllProduct payload: Play's formatted price
 * under price, its currency under CurrencyCode, and the configured defaultPrice.
 */
package org.cocos2dx.javascript;

import com.google.gson.annotations.SerializedName;

class MyProduct {
    @SerializedName(value = "price")
    private String price;
    @SerializedName(value = "CurrencyCode")
    private String CurrencyCode;
    @SerializedName(value = "defaultPrice")
    int defaultPrice;

    MyProduct(String price, String currencyCode, int defaultPrice) {
        this.price = price;
        CurrencyCode=currencyCode;
        this.defaultPrice = defaultPrice;
    }
}
