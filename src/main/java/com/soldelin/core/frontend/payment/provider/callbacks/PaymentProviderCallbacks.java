/*
 * Carries each provider outcome, mostly as success and failure pairs. Unlike the game-facing
 * callbacks, pending purchases arrive as PendingPurchase objects, and a single pending purchase
 * that is found has its own method.
 */
package com.soldelin.core.frontend.payment.provider.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * What a PaymentProvider reports to the PaymentService.
 */
public interface PaymentProviderCallbacks {
    void onProviderInitializationSuccess();

    void onProviderInitializationFailed(PaymentError error);

    void onProviderConnectSuccess();

    void onProviderConnectFailed(PaymentError error);

    void onProviderProductsRequestSuccess(List<PaymentProduct> products);

    void onProviderProductsRequestFailed(PaymentError error);

    void onProviderProductsRequestMismatch(List<String> invalidProductIds);

    void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingProducts);

    void onProviderPendingPurchasesRequestFailed(PaymentError error);

    /**
     * Reports one pending purchase, alongside the list-based success above.
     */
    void onProviderPendingPurchaseFound(PendingPurchase pendingProduct);

    void onProviderPurchaseSuccess(PaymentPurchase data);

    /**
     * Purchase and consume failures carry the purchase data as well as the error, so the receiver
     * can tell which purchase ended.
     */
    void onProviderPurchaseFailed(PaymentError error, PaymentPurchase data);

    void onProviderPurchaseCancelled(PaymentPurchase data);

    void onProviderPurchasePending(PaymentPurchase data);

    void onProviderPurchaseConsumeSuccess(PaymentPurchase data);

    void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase data);
}
