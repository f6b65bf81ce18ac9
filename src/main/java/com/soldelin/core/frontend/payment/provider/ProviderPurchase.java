/*
 * Groups a provider's buy, consume and pending purchase calls. canConsumePurchase lets the caller
 * test a purchase before calling consume.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface ProviderPurchase {
    void purchase(PaymentPurchase paymentPurchase);

    /**
     * Buys the purchase's product in place of the given one.
     */
    void purchase(PaymentPurchase paymentPurchase, PaymentProduct product);

    void consume(PaymentPurchase purchaseToConsume);

    boolean canConsumePurchase(PaymentPurchase paymentPurchase);

    void requestPendingPurchases();
}
