/*
 * Receives two views of each successful request, the game's product list and Google's details by
 * id, which match ProductsStorage's two setters.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.List;
import java.util.Map;

/**
 * Receives the products of each successful products request.
 */
public interface ProductUpdateListener {
    void onProductListUpdate(List<PaymentProduct> products);

    /** @param productDetails Google's details, by product id. */
    void onProductDetailsUpdate(Map<String, ProductDetails> productDetails);
}
