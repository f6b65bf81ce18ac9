/*
 * Forwards each payment callback to a Unity game object, whose name is stored by
 * setListenerObject, as a call to a fixed method name such as Payment_Unity_OnConnectSuccess.
 * Callbacks without data send an empty string, and the rest send their argument serialized to JSON
 * with enums written as integers. Failures that carry both an error and a purchase are first
 * wrapped in one object, because each message holds a single string.
 */
package com.soldelin.core.frontend.payment.unity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.GsonEnumToIntTypeAdapter;
import com.soldelin.core.frontend.payment.unity.data.PaymentPurchaseError;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/*
State listener from native side to Unity world.
Send the name of the sending method together with a JSON serialized object (if required to)
to Unity via UnitySendMessage function.
 */
public class PaymentCallbacksUnityBridge implements PaymentCallbacks {
	private static final LocalLogger logger = new LocalLogger("PaymentCallbacksUnityBridge");
	/**
	 * Name of the Unity game object that receives every message; PaymentServiceUnityBridge sets it
	 * during initialize.
	 */
	private String listenerObject;

	void setListenerObject(String name) {
		this.listenerObject = name;
	}

	/**
	 * Serializes the payload and hands it to UnitySendMessage; any exception thrown there is
	 * logged with the method name rather than passed back to the callback's caller.
	 */
	private void sendMessageToUnity(String method, Object message) {
		if (this.listenerObject == null) {
			logger.error("SendMessageToUnity - not listener Game Object found");
		}
		// Returns before Gson is built, so payload-free callbacks skip serialization entirely.
		if (message == null) {
			UnityPlayer.UnitySendMessage(this.listenerObject, method, "");
			return;
		}
		try {
			// The enum factory makes Gson write enum values as integers rather than their names; a
			// new Gson is built on each call.
			Gson jsonBuilder = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY).create();
			String jsonString = jsonBuilder.toJson(message);
			UnityPlayer.UnitySendMessage(this.listenerObject, method, jsonString);
		} catch (Exception e) {
			logger.error("SendMessageToUnity to '" + method + "' with Exception: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onInitializationSuccess() {
		sendMessageToUnity("Payment_Unity_OnInitializationSuccess", null);
	}

	@Override
	public void onInitializationFailed(PaymentError error) {
		sendMessageToUnity("Payment_Unity_OnInitializationFailed", error);
	}

	@Override
	public void onConnectSuccess() {
		sendMessageToUnity("Payment_Unity_OnConnectSuccess", null);
	}

	@Override
	public void onConnectFailed(PaymentError error) {
		sendMessageToUnity("Payment_Unity_OnConnectFailed", error);
	}

	@Override
	public void onProductsRequestSuccess(List<PaymentProduct> products) {
		// The product list becomes a JSON array of product objects; an empty list sends "[]".
		sendMessageToUnity("Payment_Unity_OnProductRequestSuccess", products);
	}

	@Override
	public void onProductsRequestFailed(PaymentError error) {
		sendMessageToUnity("Payment_Unity_OnProductRequestFailed", error);
	}

	@Override
	public void onProductsRequestMismatch(List<String> mismatchList) {
		// Sends the mismatch list as a JSON array of strings.
		sendMessageToUnity("Payment_Unity_OnProductRequestMismatch", mismatchList);
	}

	@Override
	public void onPendingPurchasesRequestSuccess(List<PaymentPurchase> pendingPurchases) {
		sendMessageToUnity("Payment_Unity_OnRequestPendingPurchaseSuccess", pendingPurchases);
	}

	@Override
	public void onPendingPurchasesRequestFailed(PaymentError error) {
		sendMessageToUnity("Payment_Unity_OnRequestPendingPurchaseFailed", error);
	}

	@Override
	public void onContinuePendingPurchasesFinished() {
		sendMessageToUnity("Payment_Unity_OnContinuePendingPurchaseFinished", null);
	}

	@Override
	public void onPurchaseSubmittedToWallet(PaymentPurchase purchase) {
		sendMessageToUnity("Payment_Unity_OnPurchaseSubmittedToWallet", purchase);
	}

	@Override
	public void onPurchaseCancelled(PaymentPurchase purchase) {
		sendMessageToUnity("Payment_Unity_OnPurchaseCancelled", purchase);
	}

	@Override
	public void onPurchaseFailed(PaymentError error, PaymentPurchase purchase) {
		// PaymentPurchaseError pairs the error with the purchase so both fit into the single JSON
		// argument.
		PaymentPurchaseError unityError = new PaymentPurchaseError(error, purchase);
		sendMessageToUnity("Payment_Unity_OnPurchaseFailed", unityError);
	}

    @Override
    public void onPurchasePending(PaymentPurchase purchase) {
        sendMessageToUnity("Payment_Unity_OnPurchasePending", purchase);
    }

	@Override
	public void onConsumeSuccess(PaymentPurchase purchase) {
		sendMessageToUnity("Payment_Unity_OnConsumeSuccess", purchase);
	}

	@Override
	public void onConsumeFailed(PaymentError error, PaymentPurchase purchase) {
		// Same pairing as onPurchaseFailed, so Unity receives one combined error object for
		// consume failures.
		PaymentPurchaseError unityError = new PaymentPurchaseError(error, purchase);
		sendMessageToUnity("Payment_Unity_OnConsumeFailed", unityError);
	}
}
