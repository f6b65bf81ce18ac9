/*
 * Consumes a one-time purchase or acknowledges a subscription purchase through the billing client
 * wrapper, using the token from the purchase's receipt. setCurrentConsume has to supply the
 * purchase before execute, which checks it, marks the request executed and chooses the call. Both
 * the consume and the acknowledge responses go through handleConsumeResponse. That method turns
 * the billing response into success or a PaymentError and reports it through
 * ConsumeRequestCallbacks.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.Locale;

import lombok.EqualsAndHashCode;

/**
 * Equality compares only currentConsume and callbacks, because callSuper=false leaves out executed
 * and the wrapper; as a result, the handler treats a new request for an equal purchase as the
 * request already held.
 */
@EqualsAndHashCode(callSuper = false)
public class ConsumeRequest extends AbstractGoogleRequest implements ConsumeResponseListener, AcknowledgePurchaseResponseListener {
	
	private PaymentPurchase currentConsume;
	private final ConsumeRequestCallbacks callbacks;
	
	public ConsumeRequest(BillingClientWrapper billingClientWrapper, ConsumeRequestCallbacks callbacks) {
		super(billingClientWrapper);
		this.callbacks = callbacks;
	}
	
	public void setCurrentConsume(PaymentPurchase purchase) {
		this.currentConsume = purchase;
	}
	
	public void execute() {
		
		// A second execute on the same object fails through abort instead of sending another
		// consume call.
		if (this.isExecuted()) {
			this.abort(ErrorCodes.PaymentConsumeAlreadyInProgressError, "Consume request is already in progress");
			return;
		}
		
		// A missing purchase or receipt is reported as a failure without marking the request
		// executed.
		if (currentConsume == null || currentConsume.providerReceipt == null) {
			this.raiseFailed(new PaymentError(ErrorCodes.PaymentProviderDeveloperError,
					"Purchase to consume is empty or does not have a receipt!"));
			return;
		}
		
		this.setExecuted();
		
		String purchaseToken = currentConsume.providerReceipt.token;
		// Subscriptions are acknowledged rather than consumed, but both responses end in
		// handleConsumeResponse.
		if (currentConsume.isSubscription()) {
			acknowledgePurchase(purchaseToken);
		} else {
			consumePurchase(purchaseToken);
		}
	}
	
	private void acknowledgePurchase(@NonNull String purchaseToken) {
		this.billingClientWrapper.acknowledgePurchase(purchaseToken, this);
	}
	
	@Override
	public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
		this.handleConsumeResponse(billingResult);
	}
	
	private void consumePurchase(String purchaseToken) {
		this.billingClientWrapper.consumePurchase(purchaseToken, this);
	}
	
	@Override
	public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
		this.handleConsumeResponse(billingResult);
	}
	
	private void handleConsumeResponse(@NonNull BillingResult billingResult) {
		
		if (currentConsume == null) {
			// a response without the corresponding purchase is an error
			Logger.warning(LoggerTag.Provider, "ConsumeHandler - unexpected consume response as purchase is null.");
			
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentProductInvalidError,
					"ConsumeHandler - unexpected consume response as purchase is null.");
			
			raiseFailed(error);
			return;
		}
		
		int responseCode = billingResult.getResponseCode();
		// Only OK counts as success. Any other code is mapped through
		// ProviderGoogleUtils.getErrorCode. The message carries the debug text, the product ID and
		// the raw code on separate lines (%n is the platform line separator); for example, a code
		// of 5 ends the message with "Response code: 5". Locale.ENGLISH keeps the digits ASCII.
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			this.raiseSuccess(currentConsume);
		} else {
			PaymentError error = new PaymentError(
					ProviderGoogleUtils.getErrorCode(responseCode),
					String.format(
							Locale.ENGLISH,
							"Failed consume purchase: %s. %nProduct ID: %s %nResponse code: %d ",
							billingResult.getDebugMessage(),
							this.currentConsume.getProductIdentifier(),
							responseCode));
			this.raiseFailed(error);
		}
	}
	
	private void raiseSuccess(@NonNull PaymentPurchase purchase) {
		this.callbacks.consumeRequestSuccess(purchase);
	}
	
	@Override
	protected void raiseFailed(PaymentError error) {
		this.callbacks.consumeRequestFailed(error, currentConsume);
	}
	
	@Override
	public String getName() {
		// Shown in the handler's log lines and returned by getCurrentRequestDebugName while this
		// request is current.
		return "ConsumeRequest";
	}
}
