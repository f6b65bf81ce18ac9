/*
 * Lists the results the service reports back to the game. They come mostly as success and failure
 * pairs for each step: initialization, connect, product request, pending purchases request,
 * purchase and consume.
 */
package com.soldelin.core.frontend.payment.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * What the game hears back from the PaymentService.
 */
public interface PaymentCallbacks {
    void onInitializationSuccess();

    void onInitializationFailed(PaymentError error);

    void onConnectSuccess();

    void onConnectFailed(PaymentError error);

    void onProductsRequestSuccess(List<PaymentProduct> products);

    void onProductsRequestFailed(PaymentError error);

    /**
     * Carries the requested product ids the store did not return. This outcome is separate from a
     * failed request.
     */
    void onProductsRequestMismatch(List<String> mismatchList);

    void onPendingPurchasesRequestSuccess(List<PaymentPurchase> pendingPurchases);

    void onPendingPurchasesRequestFailed(PaymentError error);

    /**
     * Has no arguments and only marks that continuing the pending purchases has ended.
     */
    void onContinuePendingPurchasesFinished();

    void onPurchaseSubmittedToWallet(PaymentPurchase purchase);

    void onPurchaseCancelled(PaymentPurchase purchase);

    /**
     * Purchase and consume failures carry the purchase as well as the error, so the game can tell
     * which purchase ended.
     */
    void onPurchaseFailed(PaymentError error, PaymentPurchase purchase);

    void onPurchasePending(PaymentPurchase purchase);

    void onConsumeSuccess(PaymentPurchase purchase);

    void onConsumeFailed(PaymentError error, PaymentPurchase purchase);
}
