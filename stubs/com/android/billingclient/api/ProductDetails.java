// Stand-in for Play Billing's ProductDetails: one price, as a one-time offer for in-app products or
// as the single pricing phase of the single offer of a subscription.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails
{
    private final String productId;
    private final String productType;
    private final PricingPhase price;

    ProductDetails(String productId, String productType, long priceAmountMicros, String formattedPrice, String priceCurrencyCode)
    {
        this.productId = productId;
        this.productType = productType;
        this.price = new PricingPhase(priceAmountMicros, formattedPrice, priceCurrencyCode);
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    /**
     * Returns the pricing phase itself, where the real method returns a separate one-time offer
     * type.
     */
    public PricingPhase getOneTimePurchaseOfferDetails()
    {
        return productType.equals(BillingClient.ProductType.INAPP) ? price : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return productType.equals(BillingClient.ProductType.SUBS) ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public class SubscriptionOfferDetails
    {
        public String getOfferToken()
        {
            // A fixed token built from the product id, whereas the real store issues its own
            // opaque token.
            return productId + ":offer";
        }

        public PricingPhases getPricingPhases()
        {
            return new PricingPhases();
        }
    }

    public class PricingPhases
    {
        public List<PricingPhase> getPricingPhaseList()
        {
            return Collections.singletonList(price);
        }
    }

    public static class PricingPhase
    {
        private final long priceAmountMicros;
        private final String formattedPrice;
        private final String priceCurrencyCode;

        PricingPhase(long priceAmountMicros, String formattedPrice, String priceCurrencyCode)
        {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros()
        {
            return priceAmountMicros;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }

        public String getPriceCurrencyCode()
        {
            return priceCurrencyCode;
        }
    }
}
