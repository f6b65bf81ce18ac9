// Stand-in for Google Play Billing Library 8.3.0 (not the project's code): only the members the
// project calls, with 8.3.0's signatures; PlayStoreConsole is the store behind it.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            // Unchecked; the library throws when the product type is unset.
            return new QueryPurchasesParams(productType);
        }
    }
}
