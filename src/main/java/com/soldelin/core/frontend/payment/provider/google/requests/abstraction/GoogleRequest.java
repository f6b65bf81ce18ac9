/*
 * Describes a billing call that runs later. The handler can give it a fresh client wrapper, run it
 * with execute, check isExecuted to see whether it has started, and end it through abort without
 * calling the library.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;

/**
 * One call to Google's billing library, run by GoogleRequestHandler once the client is ready.
 */
public interface GoogleRequest {
	void execute();

	boolean isExecuted();

	/** Ends the request with the error, reported through its failure callback. */
	void abort(PaymentError error);

	void setBillingClientWrapper(BillingClientWrapper billingClientWrapper);

	String getName();
}
