// Stand-in for Play Billing's BillingFlowParams (builders are the objects themselves).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    List<ProductDetailsParams> productDetailsParamsList;

    public static BillingFlowParams newBuilder()
    {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list)
    {
        productDetailsParamsList = list;
        return this;
    }

    public BillingFlowParams build()
    {
        return this;
    }

    public static class ProductDetailsParams
    {
        ProductDetails productDetails;
        /**
         * Kept, but nothing in these stubs reads it; the real billing flow uses it to choose a
         * subscription offer.
         */
        String offerToken;

        public static ProductDetailsParams newBuilder()
        {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails)
        {
            this.productDetails = productDetails;
            return this;
        }

        public ProductDetailsParams setOfferToken(String offerToken)
        {
            this.offerToken = offerToken;
            return this;
        }

        public ProductDetailsParams build()
        {
            return this;
        }
    }
}
