/*
 * Success receives Google's purchases unconverted, with in-app purchases before subscriptions when
 * both are queried. Failure receives only the error.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

public interface PendingPurchasesRequestCallbacks {
	void pendingPurchaseRequestSuccess(List<Purchase> googlePurchases);

	void pendingPurchaseRequestFailed(PaymentError error);
}
