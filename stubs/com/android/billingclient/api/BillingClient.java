// Stand-in for Play Billing's BillingClient (a store that can't be had here). It answers unpaid:
// the catalogue is empty and no purchase completes unless a test's own call adds a product
// (addTestProduct) or sets the outcome of the purchase flow (setTestPurchaseOutcome); while
// serviceAvailable is false it can't connect. Product queries answer later on the main looper, as the
// real client's do. Consume and acknowledge answer OK for a token it issued.
// Its builder is the object itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient
{
    public static boolean serviceAvailable = true;
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static int outcomeCode = BillingResponseCode.USER_CANCELED;
    private static int outcomeState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    /** Test side: the store sells this product. */
    public static void addTestProduct(String productId, String productType, long priceAmountMicros, String formattedPrice, String priceCurrencyCode)
    {
        catalogue.put(productId, new ProductDetails(productId, productType, priceAmountMicros, formattedPrice, priceCurrencyCode));
    }

    /** Test side: how the next purchase flows end (a response code and, for OK, the purchase state). */
    public static void setTestPurchaseOutcome(int responseCode, int purchaseState)
    {
        outcomeCode = responseCode;
        outcomeState = purchaseState;
    }

    public static BillingClient newBuilder(Context context)
    {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener)
    {
        purchasesUpdatedListener = listener;
        return this;
    }

    /**
     * Ignored here. The real builder's build() throws unless pending purchases are enabled.
     */
    public BillingClient enablePendingPurchases()
    {
        return this;
    }

    public BillingClient build()
    {
        return this;
    }

    /**
     * Answers the listener before returning, whereas the real client connects asynchronously.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        if (serviceAvailable)
        {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }
        else
        {
            connectionState = ConnectionState.DISCONNECTED;
            listener.onBillingServiceDisconnected();
        }
    }

    public int getConnectionState()
    {
        return connectionState;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
            {
                found.add(details);
            }
        }
        BillingResult result = result(connected());
        List<ProductDetails> answer = connected() == BillingResponseCode.OK ? found : Collections.emptyList();
        new Handler(Looper.getMainLooper()).post(() -> listener.onProductDetailsResponse(result, answer));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (connected() != BillingResponseCode.OK)
        {
            return result(connected());
        }
        // Only the first entry's product is read, and its offer token is ignored.
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        List<Purchase> purchases = null;
        if (outcomeCode == BillingResponseCode.OK)
        {
            Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString(),
                    details.getProductId(), details.getProductType(), outcomeState);
            if (outcomeState == Purchase.PurchaseState.PURCHASED)
            {
                ownedPurchases.add(purchase);
            }
            purchases = Collections.singletonList(purchase);
        }
        // Reports the outcome before returning, without showing a purchase screen; the real client
        // returns once the screen is launched and reports the outcome later.
        purchasesUpdatedListener.onPurchasesUpdated(result(outcomeCode), purchases);
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases)
        {
            if (purchase.productType.equals(params.productType))
            {
                found.add(purchase);
            }
        }
        // Answers on the calling thread before returning, whereas the real client answers
        // asynchronously.
        listener.onQueryPurchasesResponse(result(connected()), connected() == BillingResponseCode.OK ? found : Collections.emptyList());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = owned(params.purchaseToken);
        if (purchase != null)
        {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        Purchase purchase = owned(params.purchaseToken);
        ownedPurchases.remove(purchase);
        listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    private static Purchase owned(String purchaseToken)
    {
        for (Purchase purchase : ownedPurchases)
        {
            if (purchase.getPurchaseToken().equals(purchaseToken))
            {
                return purchase;
            }
        }
        return null;
    }

    private int connected()
    {
        return connectionState == ConnectionState.CONNECTED ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static BillingResult result(int responseCode)
    {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState
    {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }
}
