/*
 * Drives one Google Play purchase from launch to result. Callers set the activity, the purchase
 * with an optional product to replace, and the product details, and then call execute. execute
 * either launches the billing flow at once or first queries owned subscriptions to find the token
 * to replace. A launch result is only checked for failure. The outcome arrives later through
 * onPurchaseUpdated, which matches Google's purchases to this purchase by product id. Every
 * failure, from launch, query or update, goes through raiseFailed to purchaseRequestFailed with
 * the purchase attached.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.BillingClientUtility;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Launches Google's billing flow for a purchase and reports the update Google sends for it. With a
 * product to replace, the owned subscription of that product is replaced by the new one.
 */
@EqualsAndHashCode(callSuper = false)
public class PurchaseRequest extends AbstractGoogleRequest {

	/**
	 * Receives the outcome of the request: success, pending, cancel or failure.
	 */
	private final PurchaseRequestCallbacks callbacks;
	/**
	 * Passed to both launch calls, so it has to be set before execute.
	 */
	private Activity mainActivity;
	/**
	 * Its session goes to the billing flow and its product id is matched in onPurchaseUpdated. On
	 * success the receipt and purchase data are written into it.
	 */
	private PaymentPurchase purchase;
	/**
	 * Null means a plain purchase; any other value sends execute down the replacement path.
	 */
	private PaymentProduct productToReplace;
	/**
	 * The details of the product being bought, passed to whichever launch call execute picks.
	 */
	private ProductDetails productDetails;

	public PurchaseRequest(BillingClientWrapper billingClientWrapper, PurchaseRequestCallbacks callbacks) {
		super(billingClientWrapper);
		this.callbacks = callbacks;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setupPurchase(PaymentPurchase purchase, @Nullable PaymentProduct productToReplace) {
		this.purchase = purchase;
		this.productToReplace = productToReplace;
	}

	public void setupProductDetails(ProductDetails productDetails) {
		this.productDetails = productDetails;
	}

	@Override
	public void execute() {
		// A second execute on the same request is refused through abort instead of opening a
		// second flow.
		if (this.isExecuted()) {
			this.abort(ErrorCodes.PaymentPurchaseAlreadyInProgressError, "Purchase request is already in progress");
			return;
		}
		// Marked before any call to Google, so a repeat arriving while the flow is still open is
		// refused too.
		this.setExecuted();

		if (productToReplace == null) {
			// An OK launch reports nothing here; the result comes later through onPurchaseUpdated.
			checkLaunch(billingClientWrapper.launchBillingFlow(mainActivity, productDetails, purchase.session));
		} else {
			// Replacing needs the purchase token of the owned subscription, so that is looked up first.
			billingClientWrapper.queryPurchasesAsync(BillingClient.ProductType.SUBS, this::replaceOwnedSubscription);
		}
	}

	/**
	 * Callback of the owned-subscription query. For example, owned [{monthly}, {gems}] with
	 * productToReplace monthly starts the update with the token of the first purchase. With no
	 * owned purchase holding that id, it fails with PaymentProviderItemNotOwnedError.
	 */
	private void replaceOwnedSubscription(BillingResult billingResult, List<Purchase> ownedSubscriptions) {
		final String oldProductId = productToReplace.getProductIdentifier();
		// A failed query fails the purchase without launching anything.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			raiseFailed(createError(billingResult, "Owned subscriptions could not be queried"));
			return;
		}
		for (Purchase owned : ownedSubscriptions) {
			if (owned.getProducts().contains(oldProductId)) {
				checkLaunch(billingClientWrapper.startUpdateSubscription(mainActivity, productDetails, oldProductId,
						owned.getPurchaseToken()));
				// Only the first matching owned purchase is used.
				return;
			}
		}
		raiseFailed(new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError,
				"The subscription to replace is not owned: " + oldProductId));
	}

	/**
	 * Turns a launch result that is not OK into a failure. OK is left alone because the real
	 * result still has to come through onPurchaseUpdated.
	 */
	private void checkLaunch(BillingResult billingResult) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			raiseFailed(createError(billingResult, "Billing flow could not be launched"));
		}
	}

	/**
	 * A purchased product gets its receipt and purchase data and succeeds; a pending one is
	 * reported pending; a cancel by the user is reported cancelled; anything else fails.
	 */
	public void onPurchaseUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
		final int responseCode = billingResult.getResponseCode();
		// A cancel is checked before any purchase is searched, so it is reported as cancelled,
		// never as a failure.
		if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			callbacks.purchaseRequestCancelled(purchase);
			return;
		}
		// Only an OK result is searched. Any other code leaves googlePurchase null and falls into
		// the failure below.
		final Purchase googlePurchase = responseCode == BillingClient.BillingResponseCode.OK ? findPurchase(purchases) : null;
		// Also reached when OK came without a purchase for this product id. createError then maps
		// OK to PaymentUnknownError.
		if (googlePurchase == null) {
			raiseFailed(createError(billingResult, "Purchase of " + purchase.getProductIdentifier() + " failed"));
		} else if (googlePurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// The order id, token and signature form the receipt, and the original JSON is kept
			// beside it.
			purchase.providerReceipt = new ProviderReceipt(googlePurchase.getOrderId(), googlePurchase.getPurchaseToken(),
					googlePurchase.getSignature());
			purchase.providerPurchaseData = googlePurchase.getOriginalJson();
			callbacks.purchaseRequestSuccess(purchase);
		} else if (googlePurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			// Google's own purchase object is passed on, and nothing is written into the purchase.
			callbacks.purchaseRequestPending(purchase, googlePurchase);
		} else {
			// Any state other than purchased or pending fails with the Google purchase in the
			// message.
			raiseFailed(new PaymentError(ErrorCodes.PaymentUnknownError,
					"Purchase of " + purchase.getProductIdentifier() + " is in an unknown state: " + googlePurchase));
		}
	}

	@Nullable
	private Purchase findPurchase(@Nullable List<Purchase> purchases) {
		if (purchases != null) {
			for (Purchase candidate : purchases) {
				if (candidate.getProducts().contains(purchase.getProductIdentifier())) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Builds "<message>: <code name> (<debug message>)", with the error code mapped by
	 * ProviderGoogleUtils.getErrorCode.
	 */
	private static PaymentError createError(BillingResult billingResult, String message) {
		return new PaymentError(ProviderGoogleUtils.getErrorCode(billingResult.getResponseCode()),
				message + ": " + BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode())
						+ " (" + billingResult.getDebugMessage() + ")");
	}

	@Override
	protected void raiseFailed(PaymentError error) {
		callbacks.purchaseRequestFailed(error, purchase);
	}

	@Override
	public String getName() {
		return "PurchaseRequest";
	}
}
