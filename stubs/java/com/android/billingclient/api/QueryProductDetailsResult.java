// Stand-in for Google Play Billing Library 8.3.0 (not the project's code): only the members the
// project calls, with 8.3.0's signatures; PlayStoreConsole is the store behind it.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    /** The requested products the store has not got as the asked type. */
    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
