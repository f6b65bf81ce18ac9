/*
 * Covers asking for product details and then reading back what arrived, either by id or as a
 * count.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.List;

public interface ProviderProduct {
    void requestProducts(List<String> productIds);

    /**
     * @return The product received for the identifier, or null.
     */
    PaymentProduct getProduct(String identifier);

    int getReceivedProductsCount();
}
