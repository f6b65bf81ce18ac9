/*
 * Receives the outcome of reading a pending purchase's session: the parsed response on success, or
 * an error, with the purchase either way.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

public interface SessionReadListener {
	void onSessionReadSuccess(PendingPurchase purchase, SessionGetResponse sessionGetResponse);

	void onSessionReadFailure(PendingPurchase purchase, PaymentError error);
}
