/*
 * Lets the request handler pass on unresolved Google purchases as they appear: one at a time when
 * a purchase goes pending, or as a list from a query.
 */
package com.soldelin.core.frontend.payment.provider.google.purchases;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * Receives the purchases the request handler gets from Google that are not yet resolved.
 */
public interface PendingPurchaseUpdateListener {
    /** A purchase went pending; a later update completes it. */
    void onAddPendingPurchase(Purchase purchase);

    /** The owned purchases a pending purchases request returned. */
    void onReceivePendingPurchases(List<Purchase> pendingPurchases);

    /**
     * Unlike the other two methods, this one takes the game's purchase, not Google's.
     */
    void onPurchaseFailed(PaymentPurchase paymentPurchase);
}
