/*
 * Reports a product query. Success receives Google's raw details and leaves conversion to the
 * receiver.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

public interface ProductRequestCallbacks {
	void productsRequestSuccess(List<ProductDetails> productDetails);

	void productsRequestFailed(PaymentError error);

	/** @param mismatchedProductIds The requested ids the store did not return. */
	void productsRequestMismatch(List<String> mismatchedProductIds);
}
