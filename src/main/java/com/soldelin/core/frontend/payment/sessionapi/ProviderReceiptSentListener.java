/*
 * Receives the result of sending a purchase's provider receipt, with the purchase on both paths
 * and an error on failure.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface ProviderReceiptSentListener {
	void onProviderReceiptSentSuccess(PaymentPurchase paymentPurchase);

	void onProviderReceiptSentFailure(PaymentPurchase paymentPurchase, PaymentError error);
}
