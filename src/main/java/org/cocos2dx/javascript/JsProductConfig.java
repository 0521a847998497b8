/*
 * Gson target for one entry of the product array JS passes to GetAllProduct; each field is read
 * from the JSON key of the same name.
 */
package org.cocos2dx.javascript;

import com.google.gson.annotations.SerializedName;

class JsProductConfig
{
    @SerializedName(value = "productId")
    String productId;

    @SerializedName(value = "defaultPrice")
    int defaultPrice;

    @SerializedName(value = "productType")
    String productType;

    @SerializedName(value = "consumptionType")
    /**
     * 1是永久性，需要确认
     * 其他是消耗性，能多次购买
     */
    int consumptionType;
}
