/*
 * Connects a Unity game to the Play Billing library. Unity sends string commands to
 * InvokeNativeMethod, which drives the BillingClient, and the asynchronous billing listeners send
 * their results back through InvokeNativeCallback, usually as JSON. The calls must come in order:
 * init starts the connection, a load command fills the product cache, and only product ids found
 * in that cache can be bought. Bought items are kept by order id and acknowledged, then consumed
 * later when Unity sends the complete command with that order id. A restore sets a shared flag,
 * and the next purchase response that reaches a restore branch reports the outcome and clears it.
 */
package com.calnolin.rsplugin;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSStoreManager extends RSPlugin implements PurchasesUpdatedListener, PurchasesResponseListener, ProductDetailsResponseListener, BillingClientStateListener, AcknowledgePurchaseResponseListener
{
    String kRSStoreManager =  "RSStoreManager";

    /**
     * Command names that Unity passes as the method argument of InvokeNativeMethod. They are
     * matched with equals, so only an exact string selects a branch.
     */
    String kRSS_Native_LoadProducts         = "kLoadProducts";
    String kRSS_Native_IsPurchasable        = "kIsPurchasable";
    String kRSS_Native_Purchase             = "kProductPurchase";
    String kRSS_Native_RestorePurchase      = "RestorePurchase";
    String kRSS_Native_CompletePurchase     = "kCompletePurchase";
    String kRSS_Native_Reconnect     = "kReconnect";

    /**
     * Callback names sent to Unity through InvokeNativeCallback. Some carry a JSON payload and
     * some are sent alone.
     */
    String kRSS_Native_CanPurchase          = "kCanPurchase";
    String kRSS_Native_CanNotPurchase       = "kCanNotPurchase";
    String kRSS_Native_ProductsLoaded       = "kProductsLoaded";
    String kRSS_Native_ProductsNotLoaded    = "kProductsNotLoaded";
    String kRSS_Native_ProductPurchased     = "kProductPurchased";
    String kRSS_Native_ProductPurchasePending     = "kProductPurchasePending";
    String kRSS_Native_ProductNotPurchased  = "kProductNotPurchased";
    String kRSS_Native_ProductRestored      = "kProductRestored";
    String kRSS_Native_ProductNotRestored   = "kProductNotRestored";

    /**
     * Built once in SetUpInappBilling and reused on every reconnect. It stays null until init
     * runs, and every command except reconnect calls it.
     */
    BillingClient billingClient = null;
    /**
     * Maps product id to its details. Only onProductDetailsResponse fills it, and the shown code
     * never removes entries, so a later load adds to the products already cached.
     */
    Map<String, ProductDetails> skuDetailsList = new HashMap<String, ProductDetails>();
    /**
     * Keyed by order id, not product id. The complete command therefore needs the value that was
     * sent to Unity as "transactionIdentifier".
     */
    Map<String, Purchase> purchasedItems = new HashMap<String, Purchase>();
    /**
     * Holds the product id from the last purchase command, even when that id was not in the cache.
     * The ITEM_ALREADY_OWNED branch uses it to pick the matching stored purchase.
     */
    String purchasingPack = "";

    /**
     * Counts the detail responses received, while productTypesInitiated counts the queries sent.
     * Neither is ever reset. For example, a first load with subscriptions sends 2 queries, and the
     * report fires once the count also reaches 2; a second load of in-app items only raises both
     * counters to 3.
     */
    int productTypesCount = 0;
    int productTypesInitiated = 0;

    @Override
    public void Destroy() {

    }


    @Override
    public void init() {
        // Starts the billing connection. The product, purchase and restore commands all need the
        // client built here.
        SetUpInappBilling();
    }

    @Override
    public String FetchDataFromNative(String src, String param) {
        // Returns no data directly. All billing results reach Unity only through callbacks.
        return "";
    }

    /**
     * Set by the restore command. It is shared by every purchase response, including the in-app
     * query started after products load, so whichever response reaches a restore branch first
     * reports the outcome.
     */
    boolean isRestoringSubscription = false;

    /**
     * Counts disconnects since the last successful setup. Values 1 to 3 still retry and 4 stops,
     * so a dropped connection gets up to three automatic retries.
     */
    int reconnectCount = 0;
    void SetUpInappBilling(){
        if(reconnectCount>3)return;
        // The client is created only once. enablePendingPurchases lets PENDING purchases reach the
        // listeners, where they are reported as kRSS_Native_ProductPurchasePending.
        if(billingClient == null){
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // The connection result arrives at onBillingSetupFinished or at
        // onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void InvokeNativeMethod(String method, String param) {
        // Only parsing the load command can throw JSONException. The exception is caught and
        // printed, so a malformed param sends no callback at all.
        try {
            if (method.equals(kRSS_Native_Reconnect)) {
                // Resetting the counter allows a manual reconnect even after the automatic retries
                // have run out.
                reconnectCount=0;
                SetUpInappBilling();
            }
            else
                if (method.equals(kRSS_Native_LoadProducts)) {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

                    // The param is expected in the form {"products":["a"],"subProducts":["s"]}.
                    // Both keys are required, because getJSONArray throws when one is missing, and
                    // then no query is sent and neither counter changes.
                    JSONObject data = new JSONObject(param);
                    JSONArray jsonArray = data.getJSONArray("products");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(jsonArray.getString(i))
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build());
                    }

                    List<QueryProductDetailsParams.Product> subproductList = new ArrayList<>();
                    jsonArray = data.getJSONArray("subProducts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        subproductList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(jsonArray.getString(i))
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build());
                    }

                    // The in-app query is always sent, but the subscription query is sent only
                    // when subProducts is not empty. Each load therefore raises the sent count by
                    // 1 or 2.
                    productTypesInitiated++;
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);

                    if (subproductList.size() > 0) {
                        productTypesInitiated++;
                        QueryProductDetailsParams subproductQueryParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(subproductList)
                                        .build();
                        billingClient.queryProductDetailsAsync(subproductQueryParams, this);
                    }
                }
                else if (method.equals(kRSS_Native_IsPurchasable)) {
                    // Only CONNECTED allows purchases. Connecting, closed and disconnected states
                    // all report kRSS_Native_CanNotPurchase.
                    switch(billingClient.getConnectionState()){
                        case BillingClient.ConnectionState.CONNECTED:
                            InvokeNativeCallback(kRSS_Native_CanPurchase);
                            break;
                        case BillingClient.ConnectionState.CONNECTING:
                        case BillingClient.ConnectionState.CLOSED:
                        case BillingClient.ConnectionState.DISCONNECTED:
                            InvokeNativeCallback(kRSS_Native_CanNotPurchase);
                            break;
                    }

                }
                else if (method.equals(kRSS_Native_Purchase)) {
                    // An id missing from skuDetailsList launches no flow and sends no callback.
                    // The outcome of a launched flow arrives at onPurchasesUpdated.
                    purchasingPack = param;
                    if(skuDetailsList.containsKey(param)){
                        ProductDetails productDetails = skuDetailsList.get(param);
                        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
                            // A subscription flow needs an offer token, and the code takes it from
                            // the first offer listed for the product.
                            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    new ArrayList<>();
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            billingClient.launchBillingFlow(UnityPlayer.currentActivity,billingFlowParams);
                        }else{
                            // One-time products are launched without an offer token.
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    new ArrayList<>();
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                            .setProductDetails(productDetails)
                                            .build()
                            );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            billingClient.launchBillingFlow(UnityPlayer.currentActivity,billingFlowParams);
                        }

                    }
                }
                else if (method.equals(kRSS_Native_RestorePurchase)) {
                    // Restore queries only owned subscriptions. The result arrives at
                    // onQueryPurchasesResponse, which reads the flag set here.
                    isRestoringSubscription = true;
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            this);
                }
                else if (method.equals(kRSS_Native_CompletePurchase)) {
                    // The param must be an order id. An unknown id does nothing. Consuming a
                    // purchase lets the same in-app product be bought again.
                    if(purchasedItems.containsKey(param)){
                        Purchase purchase = purchasedItems.get(param);
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // The entry is removed whether the consume succeeds or fails. After a
                        // failure it can only come back if a later purchase query reports it
                        // again.
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                    // Handle the success of the consume operation.
                                    purchasedItems.remove(purchase.getOrderId());
                                }else{
                                    purchasedItems.remove(purchase.getOrderId());
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, listener);
                    }
                }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }

    @Override
    public void onBillingServiceDisconnected() {
        // Unity is told purchases are unavailable before each retry. Once the counter passes 3,
        // SetUpInappBilling returns without connecting.
        InvokeNativeCallback(kRSS_Native_CanNotPurchase);
        reconnectCount++;
        SetUpInappBilling();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Resetting the counter gives a later disconnect three fresh retries.
        reconnectCount=0;
        InvokeNativeCallback(kRSS_Native_CanPurchase);
    }


    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        try {
            // The response is counted before its code is checked. A failed response still moves
            // toward completion, but it sends kRSS_Native_ProductsNotLoaded instead.
            productTypesCount++;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                JSONObject products = new JSONObject();
                // The payload starts from every cached product, so each report also includes
                // products from earlier responses. For example, after the in-app response caches
                // A, the subscription response reports both A and its own S.
                for (String key : skuDetailsList.keySet()) {
                    ProductDetails skuDetails = skuDetailsList.get(key);
                    JSONObject product = new JSONObject();
                    product.put("productId", skuDetails.getProductId());
                    if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        // Prices arrive in micros and are divided by one million. For example,
                        // 1990000 becomes 1.99.
                        product.put("price", skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000F);
                        product.put("priceLocale", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        product.put("localCurrency", skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    }else{
                        // A subscription's price comes from the first pricing phase of its first
                        // offer.
                        product.put("price", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000F);
                        product.put("priceLocale", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        product.put("localCurrency", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                    }

                    products.put(skuDetails.getProductId(), product);
                }

                for (ProductDetails skuDetails : list) {
                    // The new details are cached here, so a purchase command can use them as soon
                    // as this runs. Entries with the same id replace the earlier ones in both the
                    // cache and the payload.
                    skuDetailsList.put(skuDetails.getProductId(), skuDetails);
                    JSONObject product = new JSONObject();
                    product.put("productId", skuDetails.getProductId());
                    if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        product.put("price", skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000F);
                        product.put("priceLocale", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        product.put("localCurrency", skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    }else{
                        product.put("price", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000F);
                        product.put("priceLocale", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        product.put("localCurrency", skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                    }
                    products.put(skuDetails.getProductId(), product);
                }
                // Products are reported only when every sent query has answered. The following
                // in-app purchase query returns owned items to onQueryPurchasesResponse.
                if (productTypesCount == productTypesInitiated) {
                    InvokeNativeCallback(kRSS_Native_ProductsLoaded, products);
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            this);
                }
            } else {
                InvokeNativeCallback(kRSS_Native_ProductsNotLoaded);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        try {
            // A non-OK response sends nothing unless a restore is waiting.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list != null) {
                    boolean processed = false;
                    for (Purchase purchase : list) {
                        // A bought item is stored under its order id, reported with its receipt
                        // and signature, and then acknowledged. The acknowledge result goes to
                        // onAcknowledgePurchaseResponse, which does nothing.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchasedItems.put(purchase.getOrderId(), purchase);
                            JSONObject purchased = new JSONObject();
                            // The receipt is the purchase's original JSON in Base64. The DEFAULT
                            // flag inserts line breaks into the encoded text.
                            purchased.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT));
                            purchased.put("transactionIdentifier", purchase.getOrderId());
                            purchased.put("productIdentifier", purchase.getProducts().get(0));
                            purchased.put("signature", purchase.getSignature());
                            InvokeNativeCallback(kRSS_Native_ProductPurchased, purchased);
                            // Restored is reported once, for the first bought item. Clearing the
                            // flag here stops later items from repeating it.
                            if(isRestoringSubscription) {
                                isRestoringSubscription = false;
                                JSONObject restorePurchase = new JSONObject();
                                restorePurchase.put("state", "restored");
                                InvokeNativeCallback(kRSS_Native_ProductRestored, restorePurchase);
                            }
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

                            processed = true;
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            JSONObject purchased = new JSONObject();
                            purchased.put("productIdentifier",purchase.getProducts().get(0));
                            InvokeNativeCallback(kRSS_Native_ProductPurchasePending, purchased);
                            processed = true;
                        } else {
                            JSONObject error = new JSONObject();
                            error.put("state", "canceled");
                            error.put("error", billingResult.getDebugMessage());
                            InvokeNativeCallback(kRSS_Native_ProductNotPurchased, error);
                            processed = true;
                        }


                    }
                    // All three branches set processed, so this fires only when the list is empty
                    // during a restore.
                    if(!processed && isRestoringSubscription) {
                        isRestoringSubscription = false;
                        JSONObject error = new JSONObject();
                        error.put("error", billingResult.getDebugMessage());
                        InvokeNativeCallback(kRSS_Native_ProductNotRestored, error);
                    }
                }
            } else if (isRestoringSubscription) {
                isRestoringSubscription = false;
                JSONObject error = new JSONObject();
                error.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotRestored, error);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                if (list != null) {
                    boolean processed = false;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchasedItems.put(purchase.getOrderId(), purchase);
                            JSONObject purchased = new JSONObject();
                            purchased.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT));
                            purchased.put("transactionIdentifier", purchase.getOrderId());
                            purchased.put("productIdentifier", purchase.getProducts().get(0));
                            purchased.put("signature", purchase.getSignature());
                            InvokeNativeCallback(kRSS_Native_ProductPurchased, purchased);
                            if(isRestoringSubscription) {
                                isRestoringSubscription = false;
                                JSONObject restorePurchase = new JSONObject();
                                restorePurchase.put("state", "restored");
                                InvokeNativeCallback(kRSS_Native_ProductRestored, restorePurchase);
                            }
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

                            processed = true;
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            JSONObject purchased = new JSONObject();
                            purchased.put("productIdentifier",purchase.getProducts().get(0));
                            InvokeNativeCallback(kRSS_Native_ProductPurchasePending, purchased);
                            processed = true;
                        } else {
                            JSONObject error = new JSONObject();
                            error.put("state", "canceled");
                            error.put("error", billingResult.getDebugMessage());
                            InvokeNativeCallback(kRSS_Native_ProductNotPurchased, error);
                            processed = true;
                        }
                    }
                    if(!processed && isRestoringSubscription) {
                        isRestoringSubscription = false;
                        JSONObject error = new JSONObject();
                        error.put("error", billingResult.getDebugMessage());
                        InvokeNativeCallback(kRSS_Native_ProductNotRestored, error);
                    }
                }

             }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                JSONObject error = new JSONObject();
                error.put("state", "canceled");
                error.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotPurchased, error);
            }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The loop resets purchase to null on each mismatch, so after the loop it is
                // non-null only when a stored purchase's first product equals purchasingPack.
                Purchase purchase = null;
                if(purchasedItems.size()>0){
                    for (String key : purchasedItems.keySet()) {
                        purchase = purchasedItems.get(key);
                        if(purchase.getProducts().get(0).equals(purchasingPack))
                        {
                            break;
                        }
                        else {
                            purchase = null;
                        }
                    }
                }

                if(purchase!=null){
                    JSONObject purchased = new JSONObject();
                    purchased.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT));
                    purchased.put("transactionIdentifier", purchase.getOrderId());
                    purchased.put("productIdentifier", purchase.getProducts().get(0));
                    purchased.put("signature", purchase.getSignature());
                    InvokeNativeCallback(kRSS_Native_ProductPurchased, purchased);
                    if(isRestoringSubscription) {
                        isRestoringSubscription = false;
                        JSONObject restorePurchase = new JSONObject();
                        restorePurchase.put("state", "restored");
                        InvokeNativeCallback(kRSS_Native_ProductRestored, restorePurchase);
                    }
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

                }else{
                    // The product is owned but has no stored purchase, for example when no
                    // purchase query has stored it yet. This is reported as a failed purchase.
                    JSONObject error = new JSONObject();
                    error.put("state", "failed");
                    error.put("error", billingResult.getDebugMessage());
                    InvokeNativeCallback(kRSS_Native_ProductNotPurchased, error);
                }
            } else {
                JSONObject error = new JSONObject();
                error.put("state", "failed");
                error.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotPurchased, error);
            }
            // Runs after every branch. If the flag is still set, no restored outcome was sent
            // above, so not restored is sent now.
            if(isRestoringSubscription) {
                isRestoringSubscription = false;
                JSONObject error = new JSONObject();
                error.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotRestored, error);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
