/*
 * Reports how one purchase flow ended. Every outcome carries the game's purchase, and the pending
 * case also carries Google's purchase so it can be followed up later.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface PurchaseRequestCallbacks {
	void purchaseRequestSuccess(PaymentPurchase purchase);

	void purchaseRequestCancelled(PaymentPurchase purchase);

	void purchaseRequestFailed(PaymentError error, PaymentPurchase purchase);

	/** @param pendingPurchase Google's purchase, which a later update completes. */
	void purchaseRequestPending(PaymentPurchase purchase, Purchase pendingPurchase);
}
