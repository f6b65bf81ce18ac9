/*
 * Fetches product details in at most two rounds chained through callbacks. The first round asks
 * for every requested id as a one-time product. The second asks only for the ids the first could
 * not fetch, as subscriptions. The found list carries over between rounds, so success gets both
 * kinds together. A failed round stops the chain and reports once through productsRequestFailed.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.BillingClientUtility;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ProductRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Asks Google for the details of the requested products: first as one-time products, then, when
 * subscriptions are included, the ids not found as subscriptions. Ids found as neither are
 * reported as a mismatch before the found products.
 */
@EqualsAndHashCode(callSuper = false)
public class RequestProductsRequest extends AbstractGoogleRequest {

	private final ProductRequestCallbacks callbacks;
	/**
	 * Used only in failure messages.
	 */
	private final String storePackageVersion;
	/**
	 * Starts empty, so execute without setRequestedProducts queries an empty list.
	 */
	private List<String> requestedProducts = new ArrayList<>();
	/**
	 * When false, ids not found as one-time products are reported missing without a subscription
	 * query.
	 */
	private boolean includeSubscriptions;

	public RequestProductsRequest(BillingClientWrapper billingClientWrapper, ProductRequestCallbacks callbacks,
	                              String storePackageVersion) {
		super(billingClientWrapper);
		this.callbacks = callbacks;
		this.storePackageVersion = storePackageVersion;
	}

	public void setRequestedProducts(List<String> requestedProducts) {
		// Copied, so later changes to the caller's list do not reach the query.
		this.requestedProducts = new ArrayList<>(requestedProducts);
	}

	public void setIncludeSubscriptions(boolean includeSubscriptions) {
		this.includeSubscriptions = includeSubscriptions;
	}

	@Override
	public void execute() {
		// A second execute is refused instead of starting another query chain.
		if (this.isExecuted()) {
			this.abort(ErrorCodes.PaymentProductRequestInProgressError, "Products request is already in progress");
			return;
		}
		this.setExecuted();

		billingClientWrapper.queryProductDetailsAsync(requestedProducts, BillingClient.ProductType.INAPP, (inAppResult, inAppProducts) -> {
			// isOk has already reported the failure, so this round only stops.
			if (!isOk(inAppResult)) {
				return;
			}
			// Copied into a mutable list because subscription results are added to it later.
			final List<ProductDetails> found = new ArrayList<>(inAppProducts.getProductDetailsList());
			final List<String> missing = getUnfetchedIds(inAppProducts);
			// Example: with [a, b, c] requested and only a found, b and c are queried as
			// subscriptions. If only b is found there, c is reported missing. With nothing missing
			// the second round is skipped.
			if (!includeSubscriptions || missing.isEmpty()) {
				finish(found, missing);
				return;
			}
			billingClientWrapper.queryProductDetailsAsync(missing, BillingClient.ProductType.SUBS, (subsResult, subsProducts) -> {
				// A failure here reports through isOk, and the one-time products already found are
				// dropped.
				if (isOk(subsResult)) {
					found.addAll(subsProducts.getProductDetailsList());
					// Only ids missing in both rounds remain missing.
					finish(found, getUnfetchedIds(subsProducts));
				}
			});
		});
	}

	/**
	 * Collects the ids Google could not fetch, in the order Google lists them.
	 */
	private static List<String> getUnfetchedIds(QueryProductDetailsResult result) {
		List<String> ids = new ArrayList<>();
		for (UnfetchedProduct product : result.getUnfetchedProductList()) {
			ids.add(product.getProductId());
		}
		return ids;
	}

	/**
	 * Mismatch is reported before success, and success is called even when found is empty.
	 */
	private void finish(List<ProductDetails> found, List<String> missing) {
		if (!missing.isEmpty()) {
			callbacks.productsRequestMismatch(missing);
		}
		callbacks.productsRequestSuccess(found);
	}

	/**
	 * Returns true on OK. Otherwise it reports the failure itself, with code name, debug message
	 * and Play Store version, so callers only need to stop.
	 */
	private boolean isOk(BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			return true;
		}
		raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(billingResult.getResponseCode()),
				"Products request failed: " + BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode())
						+ " (" + billingResult.getDebugMessage() + "), Play Store version: " + storePackageVersion));
		return false;
	}

	@Override
	protected void raiseFailed(PaymentError error) {
		callbacks.productsRequestFailed(error);
	}

	@Override
	public String getName() {
		return "RequestProductsRequest";
	}
}
