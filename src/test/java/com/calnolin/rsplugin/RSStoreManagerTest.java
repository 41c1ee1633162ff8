/*
 * Drives the store plug-in through the plug-in manager as the game would, then checks what reached
 * Unity. Each test starts the game activity, creates the plug-in by class name, sends it string
 * commands with JSON or plain data, and runs the main looper after each one. The stub billing
 * client's static state sets what the store answers: whether the service connects, the catalogue,
 * the purchase outcome and the owned purchases. The base class resets that state after every test.
 * Reads of callbacks move a shared cursor forward, so each assertion sees only what came after the
 * previous read.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RSStoreManagerTest extends UnityTestCase
{
    /**
     * Full class name of the plug-in, used both to create it and to address every message to it.
     */
    static final String STORE = "com.calnolin.rsplugin.RSStoreManager";

    /**
     * Runs the main looper after the call so that answers posted to it, such as the stub's
     * product-details responses, are in the log before the test reads it.
     */
    private void send(String method, String data)
    {
        manager().SendMessageToNative(STORE, method, data);
        idle();
    }

    /** Returns what the store answered while it opened. */
    private List<String> openStore() throws Exception
    {
        startGame();
        // Prices are in micros: 1500000 becomes the 1.5 that the loaded-products test expects.
        BillingClient.addTestProduct("coins_100", ProductType.INAPP, 1500000, "$1.50", "USD");
        BillingClient.addTestProduct("vip_month", ProductType.SUBS, 4250000, "$4.25", "USD");
        manager().CreateNativePlugin(STORE);
        // gems_9 is not in the catalogue, so the test expects it to be missing from the loaded
        // products rather than failing the whole load.
        send("kLoadProducts", "{\"products\":[\"coins_100\",\"gems_9\"],\"subProducts\":[\"vip_month\"]}");
        // The loaded-products test expects exactly two answers here: kCanPurchase from the
        // connection, then kProductsLoaded.
        return callbacks();
    }

    @Test
    public void connectionStateAnswersCanPurchase() throws Exception
    {
        startGame();
        // With the service unavailable, the stub's startConnection reports a disconnect straight
        // away instead of finishing setup.
        BillingClient.serviceAvailable = false;
        manager().CreateNativePlugin(STORE);
        send("kIsPurchasable", "");
        // The count of five covers creation and the one query together, so any change in how often
        // the store reports a failed connection breaks this assertion.
        assertEquals(Collections.nCopies(5, "kCanNotPurchase"), callbacks());

        BillingClient.serviceAvailable = true;
        // Reconnect and query together must give exactly two kCanPurchase once the service is
        // back.
        send("kReconnect", "");
        send("kIsPurchasable", "");
        assertEquals(Arrays.asList("kCanPurchase", "kCanPurchase"), callbacks());
    }

    @Test
    public void productsLoadOnceBothQueriesAnswered() throws Exception
    {
        List<String> answers = openStore();
        assertEquals(2, answers.size());
        assertEquals("kCanPurchase", answers.get(0));
        // The callback data after the method name is a JSON object keyed by product id, and each
        // value is itself a JSON string, so the prefix is stripped before parsing.
        JSONObject products = new JSONObject(answers.get(1).replaceFirst("^kProductsLoaded ", ""));
        // 1500000 micros divided by one million gives the price 1.5, while priceLocale keeps the
        // stub's formatted text.
        assertEquals("{\"productId\":\"coins_100\",\"price\":1.5,\"priceLocale\":\"$1.50\",\"localCurrency\":\"USD\"}", products.getString("coins_100"));
        assertEquals("{\"productId\":\"vip_month\",\"price\":4.25,\"priceLocale\":\"$4.25\",\"localCurrency\":\"USD\"}", products.getString("vip_month"));
        assertFalse(products.has("gems_9"));

        // The plug-in is recreated with billing down. The callbacks() read that follows drops
        // whatever the new instance sent when it was created, so the next read holds only the
        // load's answer.
        manager().DestroyNativePlugin(STORE);
        BillingClient.serviceAvailable = false;
        manager().CreateNativePlugin(STORE);
        callbacks();
        send("kLoadProducts", "{\"products\":[\"coins_100\"],\"subProducts\":[]}");
        // The stub answers the query with SERVICE_DISCONNECTED and an empty list, and only
        // kProductsNotLoaded is expected.
        assertEquals(Collections.singletonList("kProductsNotLoaded"), callbacks());

        // The failed answer is counted too, so a load after billing is back still answers.
        BillingClient.serviceAvailable = true;
        send("kReconnect", "");
        send("kLoadProducts", "{\"products\":[\"coins_100\"],\"subProducts\":[\"vip_month\"]}");
        answers = callbacks();
        assertEquals(2, answers.size());
        // Index 1 is checked because the reconnect's answer comes first.
        assertTrue(answers.get(1).startsWith("kProductsLoaded "));
    }

    @Test
    public void purchaseIsUnpaidUnlessTheStoreSaysOtherwise() throws Exception
    {
        openStore();
        // The outcome still has its reset value, USER_CANCELED, which the store reports as the
        // state canceled.
        send("kProductPurchase", "coins_100");
        assertEquals("canceled", callback("kProductNotPurchased").getString("state"));
        // gems_9 was never loaded, so the purchase sends no callback at all.
        send("kProductPurchase", "gems_9");
        assertEquals(Collections.emptyList(), callbacks());

        // A pending purchase is returned to the listener but not added to ownedPurchases, so it
        // cannot be restored or consumed later.
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        send("kProductPurchase", "coins_100");
        assertEquals(Collections.singletonList("kProductPurchasePending {\"productIdentifier\":\"coins_100\"}"), callbacks());

        // ITEM_ALREADY_OWNED while nothing is owned gives failed, not a purchase.
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.ITEM_ALREADY_OWNED, 0);
        send("kProductPurchase", "coins_100");
        assertEquals("failed", callback("kProductNotPurchased").getString("state"));

        BillingClient.setTestPurchaseOutcome(BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        send("kProductPurchase", "coins_100");
        // Only the PURCHASED outcome adds to ownedPurchases, so this is the purchase just made.
        Purchase purchase = BillingClient.ownedPurchases.get(0);
        JSONObject purchased = callback("kProductPurchased");
        assertEquals(purchase.getOrderId(), purchased.getString("transactionIdentifier"));
        assertEquals("coins_100", purchased.getString("productIdentifier"));
        assertEquals("", purchased.getString("signature"));
        // The receipt is the purchase's original JSON, Base64-encoded.
        assertEquals(purchase.getOriginalJson(), new String(Base64.decode(purchased.getString("receipt"), Base64.DEFAULT)));
        // The store acknowledged the purchase; the stub sets this flag only for a token found in
        // ownedPurchases.
        assertTrue(purchase.acknowledged);

        // ITEM_ALREADY_OWNED now finds the owned purchase, so the store reports it again with the
        // same order id.
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.ITEM_ALREADY_OWNED, 0);
        send("kProductPurchase", "coins_100");
        assertEquals(purchase.getOrderId(), callback("kProductPurchased").getString("transactionIdentifier"));
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.ERROR, 0);
        send("kProductPurchase", "coins_100");
        assertEquals("failed", callback("kProductNotPurchased").getString("state"));

        // Owned in-app purchases are reported again when products load.
        send("kLoadProducts", "{\"products\":[\"coins_100\"],\"subProducts\":[]}");
        assertEquals(purchase.getOrderId(), callback("kProductPurchased").getString("transactionIdentifier"));
    }

    @Test
    public void restoreNeedsAnOwnedSubscription() throws Exception
    {
        openStore();
        // Nothing is owned yet, so the stub's query answers OK with no subscriptions; the error
        // text is then the empty debug message of an OK result.
        send("RestorePurchase", "");
        assertEquals(Collections.singletonList("kProductNotRestored {\"error\":\"\"}"), callbacks());

        // A restore whose query fails answers too, and the next purchase is no restore.
        BillingClient.serviceAvailable = false;
        send("kReconnect", "");
        // Discards the reconnect's answer.
        callbacks();
        send("RestorePurchase", "");
        // -1 is SERVICE_DISCONNECTED; the error carries the stub's debug message for that code.
        assertEquals(Collections.singletonList("kProductNotRestored {\"error\":\"response code -1\"}"), callbacks());
        BillingClient.serviceAvailable = true;
        send("kReconnect", "");
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        send("kProductPurchase", "coins_100");
        assertEquals("coins_100", callback("kProductPurchased").getString("productIdentifier"));
        // The empty read shows that the failed restore left no kProductRestored to be sent with
        // this purchase.
        assertEquals(Collections.emptyList(), callbacks());

        // The outcome is still PURCHASED, so the subscription becomes owned.
        send("kProductPurchase", "vip_month");
        callbacks();
        send("RestorePurchase", "");
        // callback() reads forward, so kProductPurchased must come before kProductRestored for
        // both assertions to pass.
        assertEquals("vip_month", callback("kProductPurchased").getString("productIdentifier"));
        assertEquals("{\"state\":\"restored\"}", callback("kProductRestored").toString());
    }

    @Test
    public void completePurchaseConsumesIt() throws Exception
    {
        openStore();
        BillingClient.setTestPurchaseOutcome(BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        send("kProductPurchase", "coins_100");
        // An order id matching no owned purchase consumes nothing.
        send("kCompletePurchase", "GPA.unknown");
        assertEquals(1, BillingClient.ownedPurchases.size());
        // The command takes an order id while the stub consumes by purchase token, so the store
        // must find the token for that order id.
        send("kCompletePurchase", BillingClient.ownedPurchases.get(0).getOrderId());
        assertEquals(Collections.emptyList(), BillingClient.ownedPurchases);
    }
}
