/*
 * Reports the result of a consume. Both methods pass the purchase back, so the receiver knows
 * which purchase was consumed or failed.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface ConsumeRequestCallbacks {
	void consumeRequestSuccess(PaymentPurchase purchase);

	void consumeRequestFailed(PaymentError error, PaymentPurchase purchase);
}
