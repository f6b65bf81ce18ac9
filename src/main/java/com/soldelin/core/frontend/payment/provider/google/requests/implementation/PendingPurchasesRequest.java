/*
 * Runs one chain of queries on the billing client wrapper. In-app purchases are queried first;
 * only when includeSubscriptions is set are subscriptions queried inside the first callback, so
 * the two results can be merged. Any response that is not OK becomes a PaymentError through isOk
 * and ends the request through raiseFailed, and a second execute aborts instead of querying again.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.ProviderDiagnosticsGoogle;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Asks Google for the owned one-time products, and the owned subscriptions when included, and
 * reports them all together.
 */
@EqualsAndHashCode(callSuper = false)
public class PendingPurchasesRequest extends AbstractGoogleRequest {

	private final PendingPurchasesRequestCallbacks callbacks;
	private final ProviderDiagnosticsGoogle diagnostics;
	/**
	 * Read inside the first query's callback, so a change made before that callback runs still
	 * applies.
	 */
	private boolean includeSubscriptions;

	public PendingPurchasesRequest(BillingClientWrapper billingClientWrapper, PendingPurchasesRequestCallbacks callbacks,
	                               ProviderDiagnosticsGoogle diagnostics) {
		super(billingClientWrapper);
		this.callbacks = callbacks;
		this.diagnostics = diagnostics;
	}

	public void setIncludeSubscriptions(boolean includeSubscriptions) {
		this.includeSubscriptions = includeSubscriptions;
	}

	@Override
	public void execute() {
		// Nothing in this class resets the executed flag, so each instance runs its queries once
		// and any later execute goes to abort with the in-progress error.
		if (this.isExecuted()) {
			this.abort(ErrorCodes.PaymentPendingPurchaseRequestInProgressError, "Pending purchases request is already in progress");
			return;
		}
		// Set before the asynchronous call, so an execute made while the queries are running is
		// refused.
		this.setExecuted();

		billingClientWrapper.queryPurchasesAsync(BillingClient.ProductType.INAPP, (inAppResult, inAppPurchases) -> {
			// On a failed in-app query, isOk has already reported the error, and the subscriptions
			// are never queried.
			if (!isOk(inAppResult)) {
				return;
			}
			// Without subscriptions, the in-app list is passed on exactly as the library returned
			// it.
			if (!includeSubscriptions) {
				callbacks.pendingPurchaseRequestSuccess(inAppPurchases);
				return;
			}
			billingClientWrapper.queryPurchasesAsync(BillingClient.ProductType.SUBS, (subsResult, subscriptions) -> {
				// If the subscription query fails, only its error is reported, and the in-app
				// purchases already received are not delivered.
				if (isOk(subsResult)) {
					// Copied into a new list so neither of the library's lists is changed. In-app
					// purchases come first, then subscriptions.
					List<Purchase> purchases = new ArrayList<>(inAppPurchases);
					purchases.addAll(subscriptions);
					callbacks.pendingPurchaseRequestSuccess(purchases);
				}
			});
		});
	}

	/**
	 * Returns true only for OK. Any other code, for example SERVICE_DISCONNECTED, causes a failure
	 * callback and no success for this request.
	 */
	private boolean isOk(BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			return true;
		}
		// The response code is mapped to the game's error code, and diagnostics supplies the
		// message text for this result.
		raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(billingResult.getResponseCode()),
				diagnostics.getErrorMessage(billingResult)));
		return false;
	}

	@Override
	protected void raiseFailed(PaymentError error) {
		// Sends this request's failures, from the query results above, to the pending purchases
		// callbacks.
		callbacks.pendingPurchaseRequestFailed(error);
	}

	@Override
	public String getName() {
		return "PendingPurchasesRequest";
	}
}
