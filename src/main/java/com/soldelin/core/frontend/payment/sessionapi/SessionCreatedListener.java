/*
 * Receives a successful session creation; failure has its own listener.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface SessionCreatedListener {
	/**
	 * @param paymentPurchase The purchase, which now holds the new session.
	 */
	void onSessionCreatedSuccess(PaymentPurchase paymentPurchase);
}
