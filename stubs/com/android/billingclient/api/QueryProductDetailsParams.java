// Stand-in for Play Billing's QueryProductDetailsParams (builders are the objects themselves).
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
    List<Product> productList;

    public static QueryProductDetailsParams newBuilder()
    {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> productList)
    {
        this.productList = productList;
        return this;
    }

    public QueryProductDetailsParams build()
    {
        return this;
    }

    public static class Product
    {
        String productId;
        String productType;

        public static Product newBuilder()
        {
            return new Product();
        }

        public Product setProductId(String productId)
        {
            this.productId = productId;
            return this;
        }

        public Product setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        /**
         * build here accepts a missing product id or type, unlike Play Billing, which throws
         * IllegalArgumentException for either.
         */
        public Product build()
        {
            return this;
        }
    }
}
