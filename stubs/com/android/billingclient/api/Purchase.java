// Stand-in for Play Billing's Purchase: made by BillingClient for the outcome a test set.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    private final String orderId;
    private final String purchaseToken;
    private final String productId;
    final String productType;
    private final int purchaseState;
    /**
     * A public field set by the stub's acknowledgePurchase; the real class reports this through
     * isAcknowledged() instead.
     */
    public boolean acknowledged;

    Purchase(String orderId, String purchaseToken, String productId, String productType, int purchaseState)
    {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public List<String> getProducts()
    {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public String getOriginalJson()
    {
        try
        {
            // Built from four fields, whereas the real class returns the JSON text the store sent.
            return new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** No signing key here: the purchase is not signed. */
    public String getSignature()
    {
        return "";
    }

    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
