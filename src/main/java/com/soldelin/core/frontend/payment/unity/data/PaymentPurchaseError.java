/*
 * Pairs an error with the purchase it concerns so both reach Unity together. Its public final
 * fields are what a JSON serializer picks up by name.
 */
package com.soldelin.core.frontend.payment.unity.data;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * An error with the purchase it belongs to, sent to Unity as one JSON object.
 */
public class PaymentPurchaseError {
	public final PaymentError error;
	public final PaymentPurchase purchase;

	public PaymentPurchaseError(PaymentError error, PaymentPurchase purchase) {
		this.error = error;
		this.purchase = purchase;
	}
}
