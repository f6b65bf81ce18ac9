/*
 * Runs Google Play billing operations (product queries, purchases, consumes and pending purchase
 * queries) one at a time. Each public entry point builds a request through the factory and hands
 * it to execute. The request then reports back through the callback interfaces this class
 * implements. At most one request is held in currentRequest, and the result callbacks clear it
 * before passing the outcome to the provider callbacks and, for products, failed or pending
 * purchases and pending purchase queries, to the product or pending purchase listeners. A request
 * created while the billing client is disconnected is stored but does not run until
 * executeCurrentRequest is called.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.BillingClientStateHandler;
import com.soldelin.core.frontend.payment.provider.google.ProductConverter;
import com.soldelin.core.frontend.payment.provider.google.ProviderDiagnosticsGoogle;
import com.soldelin.core.frontend.payment.provider.google.purchases.PendingPurchaseUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.GoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ProductRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.ConsumeRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PendingPurchasesRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.RequestProductsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleRequestHandler implements ProductRequestCallbacks, PurchaseRequestCallbacks, ConsumeRequestCallbacks, PendingPurchasesRequestCallbacks {
	
	/**
	 * Receives the outcome notifications for all four request kinds.
	 */
	private final PaymentProviderCallbacks callbacks;
	final private Activity mainActivity;
	final private ProductUpdateListener productUpdateCallbacks;
	final private BillingClientStateHandler billingClientStateHandler;
	final private PendingPurchaseUpdateListener pendingPurchaseUpdateCallback;
	/**
	 * The single request in flight or waiting for a connection, null when idle; it is set only in
	 * execute and reset through clearCurrentRequest.
	 */
	private GoogleRequest currentRequest;
	private GoogleRequestFactory googleRequestFactory;
	/**
	 * Handed to every request the factory creates from now on; it can be replaced through
	 * setBillingClientWrapper.
	 */
	private BillingClientWrapper billingClientWrapper;
	
	public GoogleRequestHandler(PaymentProviderCallbacks callbacks,
	                            Activity mainActivity,
	                            ProductUpdateListener productUpdateCallbacks,
	                            BillingClientWrapper billingClientWrapper,
	                            PendingPurchaseUpdateListener pendingPurchaseUpdateCallback,
	                            BillingClientStateHandler billingClientStateHandler,
	                            String storePackageVersion,
	                            ProviderDiagnosticsGoogle diagnostics) {
		// The factory is given this handler, which implements every request callback interface
		// used here.
		this.googleRequestFactory = new GoogleRequestFactory(this, storePackageVersion, diagnostics);
		this.callbacks = callbacks;
		this.mainActivity = mainActivity;
		this.productUpdateCallbacks = productUpdateCallbacks;
		this.billingClientWrapper = billingClientWrapper;
		this.pendingPurchaseUpdateCallback = pendingPurchaseUpdateCallback;
		this.billingClientStateHandler = billingClientStateHandler;
	}
	
	/**
	 * Replaces the factory built in the constructor; only requests created afterwards are
	 * affected.
	 */
	public void setGoogleRequestFactory(GoogleRequestFactory googleRequestFactory) {
		this.googleRequestFactory = googleRequestFactory;
	}
	
	/**
	 * Stores the wrapper for requests created later and also gives it to the held request, so a
	 * request waiting for a connection runs against the new client.
	 */
	public void setBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
		this.billingClientWrapper = billingClientWrapper;
		updateBillingClientWrapper(billingClientWrapper);
	}
	
	/**
	 * Only the held request is updated; requests already cleared keep the wrapper they were
	 * created with.
	 */
	public void updateBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
		if (currentRequest != null) {
			Logger.verbose(LoggerTag.Provider, "ProviderGoogle.connectInternal - set new billing client for request: " + billingClientWrapper);
			currentRequest.setBillingClientWrapper(billingClientWrapper);
		}
	}
	
	public void requestPendingPurchases(boolean checkSubscriptions) {
		Logger.debug(LoggerTag.Provider, "ProviderGoogle - requesting pending purchases");
		// The cast relies on the factory returning a PendingPurchasesRequest for GET_PENDING; the
		// same type pairing is assumed by each create call below.
		PendingPurchasesRequest request = (PendingPurchasesRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PENDING, billingClientWrapper);
		request.setIncludeSubscriptions(checkSubscriptions);
		execute(request);
	}
	
	//region PendingPurchasesRequestCallbacks
	@Override
	public void pendingPurchaseRequestSuccess(List<Purchase> googlePurchases) {
		// Cleared before notifying, so a listener that starts a new request from inside this
		// callback is not rejected as a request in progress.
		clearCurrentRequest();
		pendingPurchaseUpdateCallback.onReceivePendingPurchases(googlePurchases);
	}
	
	@Override
	public void pendingPurchaseRequestFailed(PaymentError error) {
		clearCurrentRequest();
		callbacks.onProviderPendingPurchasesRequestFailed(error);
	}
	
	
	
	//endregion

	
	// region RequestProductsRequest
	public void requestProducts(List<String> productIds, boolean requestSubscriptions) {
		
		
		Logger.debug(LoggerTag.Provider, "requestProducts - amount: " + productIds.size());
		RequestProductsRequest request = (RequestProductsRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PRODUCTS, billingClientWrapper);
		request.setRequestedProducts(productIds);
		request.setIncludeSubscriptions(requestSubscriptions);
		execute(request);
	}
	
	@Override
	public void productsRequestSuccess(List<ProductDetails> productDetails) {
		// With duplicate product IDs in the response, the map keeps only the last ProductDetails
		// while the list keeps one PaymentProduct per entry; for example, details for A, B, A give
		// a map of 2 and a list of 3.
		Map<String, ProductDetails> productDetailsMap = new HashMap<>();
		List<PaymentProduct> paymentProducts = new ArrayList<>();
		for (ProductDetails detail : productDetails) {
			productDetailsMap.put(detail.getProductId(), detail);
			paymentProducts.add(ProductConverter.toPaymentProduct(detail));
		}
		
		clearCurrentRequest();
		productUpdateCallbacks.onProductListUpdate(paymentProducts);
		productUpdateCallbacks.onProductDetailsUpdate(productDetailsMap);
		
		// The provider callbacks get their own list copy, so adding or removing entries there does
		// not change the list given to productUpdateCallbacks.
		callbacks.onProviderProductsRequestSuccess(new ArrayList<>(paymentProducts));
	}
	
	@Override
	public void productsRequestFailed(PaymentError error) {
		clearCurrentRequest();
		callbacks.onProviderProductsRequestFailed(error);
	}
	
	@Override
	public void productsRequestMismatch(List<String> mismatchedProductIds) {
		// Does not clear currentRequest, so the products request stays current until its success
		// or failure callback arrives.
		callbacks.onProviderProductsRequestMismatch(mismatchedProductIds);
	}
	//endregion
	
	//region PurchaseRequest
	public PurchaseRequest purchase(PaymentPurchase purchase, ProductDetails productDetails, PaymentProduct product) {
		Logger.debug(LoggerTag.Provider, "purchase - purchasing: " + purchase.toString());
		
		// Without details, nothing is created or queued: the failure is reported at once and null
		// is returned, so callers must handle a null result.
		if (productDetails == null) {
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentProductInvalidError,
					"The requested product for purchase is not available.");
			callbacks.onProviderPurchaseFailed(error, purchase);
			return null;
		}
		
		PurchaseRequest request = (PurchaseRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.PURCHASE, billingClientWrapper);
		
		request.setMainActivity(mainActivity);
		request.setupPurchase(purchase, product);
		request.setupProductDetails(productDetails);
		
		execute(request);
		// The returned request may not have run yet if the client is disconnected, or may already
		// have been aborted if another request was current.
		return request;
	}
	
	@Override
	public void purchaseRequestSuccess(PaymentPurchase purchase) {
		clearCurrentRequest();
		callbacks.onProviderPurchaseSuccess(purchase);
	}
	
	@Override
	public void purchaseRequestCancelled(PaymentPurchase purchase) {
		clearCurrentRequest();
		callbacks.onProviderPurchaseCancelled(purchase);
	}
	
	@Override
	public void purchaseRequestFailed(PaymentError error, PaymentPurchase purchase) {
		clearCurrentRequest();
		// The pending purchase listener hears of the failure before the provider callbacks do.
		pendingPurchaseUpdateCallback.onPurchaseFailed(purchase);
		callbacks.onProviderPurchaseFailed(error, purchase);
	}
	
	@Override
	public void purchaseRequestPending(PaymentPurchase purchase, Purchase pendingPurchase) {
		// The pending Purchase is recorded with the listener before the request is cleared and the
		// provider is notified.
		pendingPurchaseUpdateCallback.onAddPendingPurchase(pendingPurchase);
		clearCurrentRequest();
		callbacks.onProviderPurchasePending(purchase);
	}
	//endregion
	
	//region ConsumeRequest
	public void consume(PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Provider, "ProviderGoogle - consuming: " + purchase.toString());
		ConsumeRequest request = (ConsumeRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.CONSUME, billingClientWrapper);
		request.setCurrentConsume(purchase);
		execute(request);
	}
	
	@Override
	public void consumeRequestSuccess(PaymentPurchase purchase) {
		clearCurrentRequest();
		callbacks.onProviderPurchaseConsumeSuccess(purchase);
	}
	
	@Override
	public void consumeRequestFailed(PaymentError error, PaymentPurchase purchase) {
		clearCurrentRequest();
		callbacks.onProviderPurchaseConsumeFailed(error, purchase);
	}
	//endregion
	
	public GoogleRequest getCurrentRequest() {
		return currentRequest;
	}
	
	/**
	 * Re-enters execute with the stored request. Because the request equals itself, execute runs
	 * it only if it has not executed yet and otherwise just logs it as in progress.
	 */
	public void executeCurrentRequest() {
		execute(currentRequest);
	}
	
	/**
	 * abort makes the request report the error through its own failure callback, and then the
	 * reference is cleared; when idle this does nothing.
	 */
	public void abortCurrentRequest(PaymentError error) {
		if (currentRequest != null) {
			currentRequest.abort(error);
			clearCurrentRequest();
		}
	}
	
	public String getCurrentRequestDebugName() {
		return currentRequest != null ? currentRequest.getName() : "NO_REQUEST";
	}
	
	/**
	 * When a request is already held, there are three cases. An equal request that has already
	 * executed is ignored as a duplicate. An equal request that has not executed is run (the
	 * reconnect case). Any other request is aborted with PaymentProviderRequestInProgressError and
	 * returns before being stored. Equality is the request's own equals; for example, two
	 * ConsumeRequests for equal purchases count as the same request.
	 */
	private void execute(GoogleRequest googleRequest) {
		
		if (currentRequest != null) {
			if (currentRequest.equals(googleRequest) && currentRequest.isExecuted()) {
				// same request as in progress
				Logger.debug(LoggerTag.Provider, "ProviderGoogle - request already in progress: " + currentRequest.getName());
				return;
			} else if (currentRequest.equals(googleRequest) && !currentRequest.isExecuted()) {
				Logger.debug(LoggerTag.Provider, "ProviderGoogle - executing current request after reconnecting:" + currentRequest.getName());
			} else {
				googleRequest.abort(new PaymentError(
						ErrorCodes.PaymentProviderRequestInProgressError,
						"Aborting new request as another request: " + currentRequest.getName() + " is already in progress"
				));
				return;
			}
		}
		
		currentRequest = googleRequest;
		// When not connected, the request is stored without running, and executeCurrentRequest can
		// run it later.
		if (billingClientStateHandler.isConnected(true)) {
			currentRequest.execute();
		}
	}
	
	private void clearCurrentRequest() {
		Logger.debug(LoggerTag.Provider, "ProviderGoogle::clearCurrentRequest - Clearing current request.");
		currentRequest = null;
	}
}
