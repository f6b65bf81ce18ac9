/*
 * Receives a failed session creation, error first, then the purchase it was for.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface SessionCreatedFailureListener {
	void onSessionCreatedFailure(PaymentError error, PaymentPurchase paymentPurchase);
}
