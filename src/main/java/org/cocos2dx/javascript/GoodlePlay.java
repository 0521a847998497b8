/*
 * Runs in-app purchases through the Google Play Billing client and reports each outcome to JS via
 * SDKManager.CallJs under one fixed key. The constructor builds the client and starts the
 * connection. GetAllProduct must then be called with the JS product config, because it fills
 * mapJsConfig, mapProduct and mapMyProduct, which OpenGooglePlay and handlePurchase read.
 * Purchases arrive from the purchases-updated listener after a launched flow, or from
 * queryPurchases after each product query. Both paths go through handlePurchase, which
 * acknowledges or consumes according to consumptionType. tryCount is shared state that bounds
 * retries while the client is not ready.
 */
package org.cocos2dx.javascript;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.SDK.AnalyticsHandler;

public class GoodlePlay {
    /**
     * Sent as the first argument of every CallJs call here, so JS can tell these callbacks apart.
     */
    String goodlePayKey = "goodlePlay";

    private BillingClient billingClient;
    private Activity activity;
    /**
     * Play product details keyed by product id. The product query fills it, and OpenGooglePlay
     * needs an entry here to launch a flow.
     */
    private Map<String, ProductDetails> mapProduct = new HashMap<String, ProductDetails>();
    /**
     * Price summaries keyed by product id. Once this map is non-empty, GetAllProduct answers from
     * it without querying Play again.
     */
    private Map<String, MyProduct> mapMyProduct = new HashMap<String, MyProduct>();

    // 存储从JS传入的商品配置
    private Map<String, JsProductConfig> mapJsConfig = new HashMap<String, JsProductConfig>();
    /**
     * If building the client throws, the exception is logged and billingClient stays null.
     * ConnectToGooglePlay and queryPurchases check for that case.
     */
    public GoodlePlay(Activity activity) {
        SDKManager.testLog("GoodlePlay 构造函数开始");
        this.activity = activity;
        try {
            // Receives billing flow results. OK results send each purchase through handlePurchase;
            // a cancel sends buyCancel, and any other code sends buyFail with the numeric code as
            // text.
            PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                SDKManager.testLog("PurchasesUpdatedListener 回调，结果码: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK result with a null or empty list does nothing and sends no message to
                    // JS.
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase :  purchases) {
                            handlePurchase(purchase);
                        }
                    }
                } else if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.USER_CANCELED) {
                    SDKManager.testLog("用户取消购买");
                    SDKManager.CallJs(goodlePayKey, "buyCancel");
                } else {
                    SDKManager.testLog("购买失败，错误码: " + billingResult.getResponseCode() + ", 调试信息: " + billingResult.getDebugMessage());
                    SDKManager.CallJs(goodlePayKey, "buyFail", String.valueOf(billingResult.getResponseCode()));
                }
            };

            SDKManager.testLog("开始创建 BillingClient");
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            SDKManager.testLog("BillingClient 创建完成，开始连接");
            // Setup finishes asynchronously, so the client may not be ready when GetAllProduct
            // first runs; that method retries until isReady is true.
            ConnectToGooglePlay();
        } catch (Exception e) {
            SDKManager.testLog("GoodlePlay 初始化异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    void ConnectToGooglePlay() {
        SDKManager.testLog("开始连接到 Google Play");

        if (billingClient == null) {
            SDKManager.testLog("BillingClient 为 null，无法连接");
            return;
        }

        // On disconnect, the listener calls this method again straight away to restart the
        // connection.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                SDKManager.testLog("断开连接了,正在尝试重新连接....");
                ConnectToGooglePlay();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                SDKManager.testLog("连接结果: " + billingResult.getResponseCode());
                // A failed setup is only logged; callers see it only as isReady being false.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SDKManager.testLog("BillingClient准备好了。您可以在这里查询购买事项。");
                } else {
                    SDKManager.testLog("连接失败，错误码: " + billingResult.getResponseCode() + ", 调试信息: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    public void GetAllProduct(String json) {
        SDKManager.testLog("查询：" + json);
        // Cached results short-circuit the call: the json argument is ignored and the stored price
        // map is sent again.
        if (!mapMyProduct.isEmpty()) {
            Gson gson = new Gson();
            String jsonStr = gson.toJson(mapMyProduct);
            SDKManager.testLog(jsonStr);
            SDKManager.CallJs(goodlePayKey, "AllProduct", jsonStr);
            return;
        }

        // While the client is not ready, the call reschedules itself after 3 seconds. tryCount
        // reaches 5 on the fifth call, so four delayed retries run before JS receives an empty
        // "{}" AllProduct.
        if (!billingClient.isReady()) {
            tryCount++;
            SDKManager.testLog("GooglePlay 还未初始化，重试次数: " + tryCount);
            if (tryCount < 5) {
                // 使用延时重试
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        GetAllProduct(json);
                    }
                }, 3, TimeUnit.SECONDS);
                scheduler.shutdown();
            } else {
                SDKManager.testLog("重试次数已达上限，查询商品失败");
                SDKManager.CallJs(goodlePayKey, "AllProduct", "{}");
            }
            return;
        }
        // Reset once the client is ready, so a later not-ready period gets a fresh count.
        tryCount = 0;

        // 解析传入的JSON配置
        Map<String, Integer> defaultPriceMap = new HashMap<String, Integer>();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();

        Gson gson = new Gson();
        // Expects a JSON array of objects with productId, defaultPrice, productType and
        // consumptionType. Each entry becomes one query product and is kept in mapJsConfig so
        // handlePurchase can find its consumption type.
        JsProductConfig[] configs = gson.fromJson(json, JsProductConfig[].class);

        for (int i = 0; i < configs.length; i++) {
            JsProductConfig config = configs[i];
            defaultPriceMap.put(config.productId, config.defaultPrice);
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(config.productId)
                    .setProductType(config.productType)
                    .build();
            productList.add(product);

            // 保存配置信息到mapJsConfig
            mapJsConfig.put(config.productId, config);
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The callback runs asynchronously. Each returned product is stored in mapProduct and
        // summarized in mapMyProduct with Play's formatted price, currency code and the config's
        // defaultPrice, looked up by id. queryPurchases then runs so owned purchases are
        // processed.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            SDKManager.testLog("查询商品成功");
            SDKManager.testLog(billingResult.toString());

            // process returned productDetailsList
            for (ProductDetails productDetails : productDetailsList) {
                String productId = productDetails.getProductId();
                String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                String priceCurrencyCode=productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                int defaultPrice = defaultPriceMap.get(productId);

                mapProduct.put(productId, productDetails);
                mapMyProduct.put(productId, new MyProduct(formattedPrice,priceCurrencyCode, defaultPrice));
            }
            // The whole map is sent, including entries from earlier queries, for example
            // {"p1":{"price":"$0.99","CurrencyCode":"USD","defaultPrice":1}}.
            String jsonStr = gson.toJson(mapMyProduct);
            SDKManager.CallJs(goodlePayKey, "AllProduct", jsonStr);

            // 在查询完成后同步购买状态
            queryPurchases();
        });
    }

    /**
     * productKey must be an id already returned by the product query. An unknown id sends idErr,
     * and an unready client sends buyFail with not_ready, before any flow starts.
     */
    public void OpenGooglePlay(String productKey) {
        SDKManager.testLog("OpenGooglePlay "+productKey);
        if (!mapProduct.containsKey(productKey))
        {
            SDKManager.testLog("没有对应的key"+productKey);
            SDKManager.CallJs(goodlePayKey, "idErr");
            return;
        }

        // 检查BillingClient是否可用
        if (!billingClient.isReady()) {
            SDKManager.testLog("BillingClient 未就绪，无法启动购买");
            SDKManager.CallJs(goodlePayKey, "buyFail", "not_ready");
            return;
        }

        ProductDetails productDetails = mapProduct.get(productKey);
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Only a failed launch is reported here; the result of a launched flow arrives later
        // through the purchases-updated listener.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            SDKManager.testLog("启动购买流程失败，错误码: " + billingResult.getResponseCode());
            SDKManager.CallJs(goodlePayKey, "buyFail", String.valueOf(billingResult.getResponseCode()));
        }
    }

    /**
     * Only the first product id of a purchase is used to find its config. A purchase whose id
     * GetAllProduct never received is logged and dropped without telling JS.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            String productId = purchase.getProducts().get(0);
            JsProductConfig jsProductConfig = mapJsConfig.get(productId);

            if (jsProductConfig == null) {
                SDKManager.testLog("找不到商品配置: " + productId);
                return;
            }

            // consumptionType 1 means acknowledge and keep the purchase; any other value consumes
            // it so it can be bought again.
            if (jsProductConfig.consumptionType ==1) {
                // 永久性商品，需要确认
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                            SDKManager.testLog("交易处理成功");
                            SDKManager.CallJs(goodlePayKey, "buySuccess", productId);
                            SDKManager.testLog("token:"+purchase.getPurchaseToken());
                            // Analytics uses the config's defaultPrice with a fixed USD currency
                            // rather than the Play price. It is skipped when mapMyProduct has no
                            // entry for the id.
                            MyProduct myProduct = mapMyProduct.get(productId);
                            if(myProduct!=null){
                                // 追踪内购事件
                                AnalyticsHandler.TrackPurchaseEvent("USD", myProduct.defaultPrice, "inapp", productId,purchase);
                            }
                        } else {
                            SDKManager.testLog("确认购买失败: " + billingResult.getResponseCode());
                            SDKManager.CallJs(goodlePayKey, "buyFail", String.valueOf(billingResult.getResponseCode()));
                        }
                    }}
                    ;
                // Only PURCHASED purchases are acknowledged. An already acknowledged purchase
                // sends buySuccess again without analytics, which is what happens when
                // queryPurchases returns a product the user already owns.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // With a null client nothing is acknowledged and JS hears nothing for this
                        // purchase.
                        if (billingClient != null) {
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }
                    } else {
                        SDKManager.testLog("已确认商品：" + productId);
                        SDKManager.CallJs(goodlePayKey, "buySuccess", productId);
                    }
                }
            } else {
                // 消耗性商品
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // On OK, this branch sends buySuccess and tracks the same analytics event as the
                // acknowledge branch; on failure it sends buyFail with the code.
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                            SDKManager.testLog("交易处理成功");
                            SDKManager.CallJs(goodlePayKey, "buySuccess", productId);
                            SDKManager.testLog("token:"+purchase.getPurchaseToken());
                            MyProduct myProduct = mapMyProduct.get(productId);

                            if(myProduct!=null){
                                // 追踪内购事件
                                AnalyticsHandler.TrackPurchaseEvent("USD", myProduct.defaultPrice, "inapp", productId,purchase);
                            }
                        } else {
                            SDKManager.testLog("消费商品失败: " + billingResult.getResponseCode());
                            SDKManager.CallJs(goodlePayKey, "buyFail", String.valueOf(billingResult.getResponseCode()));
                        }
                    }
                };
                // With a null client the purchase is not consumed and no message goes to JS.
                if (billingClient != null) {
                    billingClient.consumeAsync(consumeParams, consumeResponseListener);
                }
            }
        } else {
            SDKManager.testLog("购买商品列表为空");
        }
    }

    /**
     * Shared by GetAllProduct's retry chain and reset only once the client is ready.
     */
    int tryCount=0;
    /**
     * Sends every INAPP purchase Play returns through handlePurchase, so unacknowledged or
     * unconsumed purchases get finished. A null or unready client makes it return at once, and a
     * failed query is only logged.
     */
    public void queryPurchases() {
        if (billingClient == null || !billingClient.isReady()) {
            SDKManager.testLog("BillingClient 未就绪，无法查询购买记录");
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null && purchases.size() > 0) {
                    SDKManager.testLog("发现 " + purchases.size() + " 个待处理购买");
                    for (int i = 0; i < purchases.size(); i++) {
                        handlePurchase(purchases.get(i));
                    }
                } else {
                    SDKManager.testLog("没有待处理的购买记录");
                }
            } else {
                SDKManager.testLog("查询购买记录失败: " + billingResult.getResponseCode());
            }
        });
    }
}
