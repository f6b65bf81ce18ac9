package com.soldelin.core.frontend.payment.unity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.Loca;
import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.json.GsonEnumToIntTypeAdapter;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.unity.log.UnityLogger;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.List;

/*
Bridge class to access 'PaymentService' from Unity by calling its methods.
To convert from Unity side to native a GSON library is used. With that all data
are passed as serialized JSON strings and deserialized via GSON library
when accessed from the native side.
Special care must be taken to Enums because Gson serializes them as Strings, not Int,
by default. There is a special custom Gson Type adapter available to handle that kind
of objects. During deserialization with GSON that adapter is registered as well.
On the other hand during serialization of these objects the use
of that adapter has to be enforced as well via registerTypeAdapterFactory
to keep values of enum already in Int format on the Unity side.
*/
public class PaymentServiceUnityBridge {
	private static final String JSON_PARSING_ERROR_STR = "json parsing error: ";
	private static final String NOT_INITIALIZED_WARNING = "Service not initialized.";
	private final PaymentCallbacks callbacks;
	private final GsonBuilder jsonBuilder;
	private PaymentService paymentService;

	/**
	 * This constructor lets a service and callbacks be passed in directly. The public constructor
	 * is the one Unity uses.
	 */
	PaymentServiceUnityBridge(PaymentService service, PaymentCallbacks callbacks) {
		this.jsonBuilder = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY);
		this.paymentService = service;
		this.callbacks = callbacks;
	}

	/**
	 * Unity's no-argument constructor sends logging to UnityLogger and creates the callback
	 * bridge. paymentService stays null until initialize, and most methods below check for that.
	 */
	public PaymentServiceUnityBridge() {
		Logger.setLogger(new UnityLogger());
		this.callbacks = new PaymentCallbacksUnityBridge();
		this.jsonBuilder = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY);
	}

	/* DO NOT CHANGE METHOD NAMES!!!!! unity is calling those directly!!!! */
	public void initialize(String listener) {
		// The cast requires the callbacks to be a PaymentCallbacksUnityBridge. The listener is set
		// before initialize() so it is in place before any callback can be sent.
		this.paymentService = new PaymentService(UnityPlayer.currentActivity, this.callbacks, new PaymentSessionApi());
		((PaymentCallbacksUnityBridge) this.callbacks).setListenerObject(listener);
		this.paymentService.initialize();
	}

	public void initialize(String listener, String providerClassName) {
		this.paymentService = new PaymentService(UnityPlayer.currentActivity, this.callbacks, new PaymentSessionApi(), providerClassName);
		((PaymentCallbacksUnityBridge) this.callbacks).setListenerObject(listener);
		this.paymentService.initialize();
	}

	public void setLocale(String locale) { Loca.setLocale(locale); }

	public void connect(String configDataAsJson) {
		// Before initialize, each request answers through its failure callback instead of
		// throwing. It reuses the serialization error code with a not-initialized message.
		if (paymentService == null) {
			this.callbacks.onConnectFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING));
			return;
		}
		PaymentConfig config;
		try {
			// Config JSON keys are read in UpperCamelCase, e.g. a field fooBar is filled from key
			// FooBar. A copy of the builder takes that policy, so later JSON keeps the field names.
			config = jsonBuilder.create().newBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(configDataAsJson, PaymentConfig.class);
			// connect runs inside the try, so an exception from connect itself is also reported as
			// a JSON parsing error.
			this.paymentService.connect(config);
		} catch (Exception e) {
			this.callbacks.onConnectFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage()));
		}
	}

	public void disconnect() {
		if (this.paymentService == null) return;
		this.paymentService.disconnect();
	}

	/**
	 * Before initialize this reports not connected, and getProviderName reports "unknown", instead
	 * of failing.
	 */
	public boolean isConnected() {
		return this.paymentService == null ? false : this.paymentService.isConnected();
	}

	public String getProviderName() {
		return this.paymentService == null ? "unknown" : this.paymentService.getProviderName();
	}

	/**
	 * Before initialize the option is not allowed and the store country is unknown (null).
	 */
	public boolean isDirectToCustomerOptionAllowed() { return this.paymentService == null ? false : this.paymentService.isDirectToCustomerOptionAllowed(); }
    public String getStoreCountryCode() { return this.paymentService == null ? null : this.paymentService.getStoreCountryCode(); }

	public void requestProducts(String productsArrayJson) {
		if (paymentService == null) {
			this.callbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING));
			return;
		}

		try {
			Type listOfStrings = new TypeToken<List<String>>(){}.getType();
			// Product identifiers arrive as a JSON string array, e.g. ["a","b"].
			List<String> skuList = this.jsonBuilder.create().fromJson(productsArrayJson, listOfStrings);
			this.paymentService.requestProducts(skuList);
		} catch (Exception e) {
			this.callbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage()));
		}
	}

	public void purchase(String purchaseDataAsJson) {
		// Without product data, the single-argument purchase on the service is used.
		this.purchase(purchaseDataAsJson, null);
	}

	public void purchase(String purchaseDataAsJson, String productDataAsJson) {
		if (paymentService == null) {
			this.callbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING), new PaymentPurchase());
			return;
		}
		PaymentPurchase purchase;
		try {
			purchase = this.jsonBuilder.create().fromJson(purchaseDataAsJson, PaymentPurchase.class);
		} catch (Exception e) {
			// Parse failures report an empty PaymentPurchase rather than null, so the failure
			// payload always holds a purchase object.
			this.callbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage()), new PaymentPurchase());
			return;
		}

		// When product data is given, only its identifier is passed on to the service.
		if (productDataAsJson != null) {
			PaymentProduct product;
			try {
				product = this.jsonBuilder.create().fromJson(productDataAsJson, PaymentProduct.class);
			} catch (Exception e) {
				this.callbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage()), new PaymentPurchase());
				return;
			}
			paymentService.purchase(purchase, product.getProductIdentifier());
		} else {
			paymentService.purchase(purchase);
		}
	}

	public void consume(String purchaseDataAsJson) {
		if (paymentService == null) {
			this.callbacks.onConsumeFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING), new PaymentPurchase());
			return;
		}
		PaymentPurchase purchase;
		try {
			purchase = this.jsonBuilder.create().fromJson(purchaseDataAsJson, PaymentPurchase.class);
			// Exceptions thrown by consume are also reported as parsing errors with an empty
			// purchase.
			this.paymentService.consume(purchase);
		} catch (Exception e) {
			this.callbacks.onConsumeFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage()), new PaymentPurchase());
		}
	}

    public void requestPendingPurchases(boolean autoResolve, boolean resolveExternalRewards) {
		if (paymentService == null) {
			this.callbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING));
			return;
		}
		paymentService.requestPendingPurchases(autoResolve, resolveExternalRewards);
	}

	public void continuePendingPurchases() {
		// Without a service there is nothing to continue, and no callback is sent.
		if (paymentService == null) return;
		paymentService.continuePendingPurchases();
	}

	public String createPaymentSessionTrackingId() {
		// An empty string stands for no tracking id before initialize.
		if (paymentService == null) return "";
		return paymentService.createPaymentSessionTrackingId();
	}

	public void forceError() {
		this.paymentService.forceError();
	}
}
