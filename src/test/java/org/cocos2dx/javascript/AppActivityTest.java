/*
 * Robolectric tests that start AppActivity through its lifecycle and call the static SDK methods
 * as the game's JS would, then read the results back from the Android log. The bridge stub logs
 * every script that JS would get, and SDKManager and AnalyticsHandler log under their own tags. A
 * test can give the static billing account purchases, or let it pay, before making the calls it
 * checks.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.TestAccount;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The game's jobs, with AppActivity started as Android starts it and the calls made as the game's JS makes them. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Three one-time products. The tests expect the store to know only the first two. They also
     * expect consumptionType 0 to be consumed and 1 to be acknowledged.
     */
    private static final String PRODUCTS = "["
            + "{\"productId\":\"coins_small\",\"defaultPrice\":1,\"productType\":\"inapp\",\"consumptionType\":0},"
            + "{\"productId\":\"remove_ads\",\"defaultPrice\":3,\"productType\":\"inapp\",\"consumptionType\":1},"
            + "{\"productId\":\"unlisted\",\"defaultPrice\":9,\"productType\":\"inapp\",\"consumptionType\":0}]";
    /**
     * Prefix of every script that answers a GoodlePlay call; the AllProduct answer adds a third,
     * JSON-quoted argument.
     */
    private static final String GOODLE_PLAY = "foo.javaCb(\"goodlePlay\",\"";
    private static final String ALL_PRODUCT = GOODLE_PLAY + "AllProduct\",";

    private AppActivity activity;

    @Before
    public void start() {
        // Clears what the previous test left in the static account before this test's activity
        // starts.
        TestAccount.reset();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** What reached the game's JS. */
    private static List<String> js() {
        return log("Cocos2dxJavascriptJavaBridge");
    }

    /**
     * Unwraps the AllProduct answer: from
     * foo.javaCb("goodlePlay","AllProduct","{\"coins_small\":{...}}") it cuts the quoted literal
     * between the prefix and the final parenthesis. JSONTokener turns that literal back into the
     * plain string, which is then parsed as the product object.
     */
    private static JSONObject allProduct(String script) throws Exception {
        assertTrue(script, script.startsWith(ALL_PRODUCT) && script.endsWith(")"));
        String param = script.substring(ALL_PRODUCT.length(), script.length() - 1);
        return new JSONObject((String) new JSONTokener(param).nextValue());
    }

    @Test
    public void startInitsTheSdkAndConnectsBilling() {
        assertSame(activity, GoodBirdSDK.appActivity);
        // The stub connects at once, so the setup log line with result code 0 (OK) is already
        // there after setup().
        assertTrue(log("SDKManager:==>").contains("连接结果: 0"));
    }

    @Test
    public void openGooglePlayViewsTheAppsStorePage() {
        GoodBirdSDK.OpenGooglePlay("any");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.cocos2dx.javascript", intent.getDataString());
    }

    @Test
    public void deviceIdReachesJs() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        GoodBirdSDK.GetDeviceUniqueID();
        assertEquals(List.of("foo.javaCb(\"getDeviceUniqueID\",\"a1b2c3d4\")"), js());
    }

    @Test
    public void versionNameIsTheManifests() {
        assertEquals("1.0.0", GoodBirdSDK.getVersionName());
    }

    /**
     * The first call asks the store. coins_small then carries the store's formatted price and
     * currency next to the defaultPrice it was given, and unlisted is absent.
     */
    @Test
    public void allProductHoldsStorePricesOfListedProductsThenAnswersFromCache() throws Exception {
        SDKManager.GetAllProduct(PRODUCTS);
        JSONObject products = allProduct(js().get(0));
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject("coins_small");
        assertEquals("€0,99", coins.getString("price"));
        assertEquals("EUR", coins.getString("CurrencyCode"));
        assertEquals(1, coins.getInt("defaultPrice"));
        assertEquals(3, products.getJSONObject("remove_ads").getInt("defaultPrice"));

        // A second call, even with an empty list, gets the first answer again. The query-success
        // log appearing only once shows that the store was asked only once.
        SDKManager.GetAllProduct("[]");
        assertEquals(js().get(0), js().get(1));
        assertEquals(1, log("SDKManager:==>").stream().filter("查询商品成功"::equals).count());
    }

    @Test
    public void buyingAnswersIdErrForUnknownKeysAndBuyCancelUnpaid() {
        // Index 0 of js() is the AllProduct answer, so the buy answers sit at 1 and 2. A key the
        // store did not list gets idErr, and a listed one gets buyCancel because the account pays
        // only after pay().
        SDKManager.GetAllProduct(PRODUCTS);
        SDKManager.OpenGooglePlay("unlisted");
        SDKManager.OpenGooglePlay("coins_small");
        assertEquals(List.of(GOODLE_PLAY + "idErr\")", GOODLE_PLAY + "buyCancel\")"),
                js().subList(1, 3));
    }

    @Test
    public void ownedPurchasesAreConsumedOrAcknowledgedAndDelivered() {
        // Owned before the query, so GetAllProduct also delivers them: one buySuccess per product
        // in owned order, and one analytics line each.
        TestAccount.own("coins_small", "token-coins");
        TestAccount.own("remove_ads", "token-ads");
        SDKManager.GetAllProduct(PRODUCTS);
        assertEquals(List.of(GOODLE_PLAY + "buySuccess\",\"coins_small\")", GOODLE_PLAY + "buySuccess\",\"remove_ads\")"),
                js().subList(1, 3));
        List<String> events = log("AnalyticsHandler");
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("coins_small") && events.get(0).contains("token-coins"));

        // next start: the consumed coins are gone, the acknowledged purchase is delivered without a second acknowledgement
        ShadowLog.clear();
        // A new activity runs Init again, while the static account keeps what the first run left.
        Robolectric.buildActivity(AppActivity.class).setup();
        SDKManager.GetAllProduct(PRODUCTS);
        assertEquals(List.of(GOODLE_PLAY + "buySuccess\",\"remove_ads\")"), js().subList(1, js().size()));
        // Only purchases handled for the first time produce an analytics line.
        assertTrue(log("AnalyticsHandler").isEmpty());
    }

    @Test
    public void paidFlowIsDeliveredAndStoreErrorsGiveBuyFail() {
        SDKManager.GetAllProduct(PRODUCTS);
        // With pay(), the first flow adds remove_ads to the account. The second flow then meets
        // ITEM_ALREADY_OWNED, code 7, which JS gets as buyFail with "7".
        TestAccount.pay();
        SDKManager.OpenGooglePlay("remove_ads");
        SDKManager.OpenGooglePlay("remove_ads");
        assertEquals(List.of(GOODLE_PLAY + "buySuccess\",\"remove_ads\")",
                GOODLE_PLAY + "buyFail\",\"7\")"), js().subList(1, 3));
        assertFalse(log("AnalyticsHandler").isEmpty());
    }
}
