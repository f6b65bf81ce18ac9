/*
 * Base for Google billing requests: it tracks whether a request has started and which billing
 * client wrapper it uses, and it routes every abort into the subclass's raiseFailed, so aborted
 * requests report through the same failure callback as failed ones.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;

public abstract class AbstractGoogleRequest implements GoogleRequest {
	/**
	 * Set by subclasses once work starts and never reset in this class.
	 */
	protected boolean executed;
	protected BillingClientWrapper billingClientWrapper;
	
	protected AbstractGoogleRequest(BillingClientWrapper billingClientWrapper) {
		this.billingClientWrapper = billingClientWrapper;
	}
	
	public boolean isExecuted() {
		return this.executed;
	}
	
	protected void setExecuted() {
		this.executed = true;
	}
	
	public void setBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
		this.billingClientWrapper = billingClientWrapper;
	}
	
	public void abort(ErrorCodes code, String message) {
		this.abort(new PaymentError(code, message));
	}
	
	public void abort(PaymentError error) {
		this.raiseFailed(error);
	}
	
	protected abstract void raiseFailed(PaymentError error);
}
