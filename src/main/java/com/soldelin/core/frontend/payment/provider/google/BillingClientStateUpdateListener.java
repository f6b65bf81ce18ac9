/*
 * Lets the state handler report connection changes upward. The isReconnect flag lets the receiver
 * tell a first setup apart from a recovery.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.soldelin.core.frontend.payment.data.PaymentError;

/**
 * Receives the state changes of the billing client from BillingClientStateHandler.
 */
public interface BillingClientStateUpdateListener {
    /** Asks for a new connection, as a request found the client not ready. */
    void tryReconnect();

    /**
     * Reports that the client connection was lost; it carries no error, unlike a failed setup.
     */
    void onBillingClientDisconnected();

    /** @param isReconnect True when the setup was a reconnect. */
    void onBillingClientSetupFinished(boolean isReconnect);

    /** @param isReconnect True when the setup was a reconnect. */
    void onBillingClientSetupFailed(PaymentError paymentError, boolean isReconnect);
}
