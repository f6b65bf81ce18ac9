/*
 * Wraps the payment backend's session calls: creating a session for a purchase, updating its
 * status, sending a provider receipt and reading the session back. setConfig must run first,
 * because it builds the PaymentNetworkClient that every call checks for; until then each call
 * reports or logs a missing-instance error and returns without a request. Each call builds JSON
 * headers, hands a body or session id to the client and reports the asynchronous result to a
 * listener or, for updates, only to the log. The session id and token that createSession stores on
 * the purchase are what the later update, receipt and read calls send.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.BuildInfo;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.network.PaymentNetworkClient;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationRequest;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionUpdateRequest;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

public class PaymentSessionApi {

	/**
	 * Used when the config gives no positive timeout; 60,000 ms is one minute.
	 */
	private static final int DEFAULT_TIMEOUT_IN_MS = 60_000;
	/**
	 * Sent in every request as the Api-Version header by createDefaultHeaders.
	 */
	private static final String API_VERSION = "6.0.0";
	private static final String MISSING_INSTANCE_ERROR_MSG = "network request instance null; did you set the environment before?";

	/**
	 * Header name for the session token, added only when the purchase holds a valid session.
	 */
	private static final String TOKEN_STR = "Token";
	private final LocalLogger log = new LocalLogger("PaymentSessionApi");
	/**
	 * Null until setConfig or setPaymentNetworkClient runs; every public call checks it first and
	 * fails without a request while it is null.
	 */
	private PaymentNetworkClient paymentNetworkClient;
	/**
	 * Sent as the message field of each session creation request; it stays empty until
	 * setDebugMessage runs.
	 */
	private String debugMessage = "";

	/**
	 * Used by the four-argument createSession, holding whatever the setter last stored.
	 */
	private SessionCreatedFailureListener defaultSessionCreatedFailureListener;

	public void setDefaultSessionCreatedFailureListener(final SessionCreatedFailureListener defaultSessionCreatedFailureListener) {
		this.defaultSessionCreatedFailureListener = defaultSessionCreatedFailureListener;
	}

	/**
	 * Picks the base URL from the environment and replaces any earlier client, so switching
	 * environment needs another call; an unknown environment throws before the assignment, leaving
	 * the previous client in place.
	 */
	public void setConfig(final PaymentConfig paymentConfig) throws IllegalArgumentException {
		log.debug("SetEnvironment - setting payment environment to " + paymentConfig.getEnvironment());
		String baseUrl;
		switch (paymentConfig.getEnvironment()) {
			case PRODUCTION:
				baseUrl = "https://www.igpayment.com";
				break;
			case STAGING:
				baseUrl = "https://staging.igpayment.com";
				break;
			default:
				throw new IllegalArgumentException("Unknown environment " + paymentConfig.getEnvironment());
		}
		this.paymentNetworkClient = new PaymentNetworkClient(baseUrl, getTimeout(paymentConfig));
	}

	/**
	 * The text reaches the backend only through later createSession calls, as the request's
	 * message field.
	 */
	public void setDebugMessage(BuildInfo buildInfo) {
		this.debugMessage = "Mobile Payment Library Version: " + buildInfo.getBuildVersion();
		log.debug("SetDebugMessage: " + debugMessage);
	}

	/**
	 * Example: a configured timeout of 5000 returns 5000, while 0 or -1 fall back to 60,000.
	 */
	private int getTimeout(final PaymentConfig paymentConfig) {
		if (paymentConfig.getTimeoutInMs() > 0) {
			return paymentConfig.getTimeoutInMs();
		}
		return DEFAULT_TIMEOUT_IN_MS;
	}

	/**
	 * Package-private hook that injects a client directly, bypassing the URL selection in
	 * setConfig.
	 */
	void setPaymentNetworkClient(PaymentNetworkClient paymentNetworkClient) {
		this.paymentNetworkClient = paymentNetworkClient;
	}

	/**
	 * Delegates with the failure listener stored by setDefaultSessionCreatedFailureListener.
	 */
	public void createSession(final PaymentConfig paymentConfig, final PaymentPurchase paymentPurchase, final String provider, final SessionCreatedListener sessionCreatedListener) {
		createSession(paymentConfig, paymentPurchase, provider, sessionCreatedListener, defaultSessionCreatedFailureListener);
	}

	/**
	 * On success the reply's session id, token and status are stored on the purchase as a new
	 * PaymentSession before the success listener runs, so later update, read and receipt calls can
	 * use them. Every failure path reports PaymentWalletCreateSessionError to the failure listener
	 * with the same purchase.
	 */
	public void createSession(final PaymentConfig paymentConfig, final PaymentPurchase paymentPurchase, final String provider, final SessionCreatedListener sessionCreatedListener, final SessionCreatedFailureListener sessionCreatedFailureListener) {
		if (paymentNetworkClient == null) {
			sessionCreatedFailureListener.onSessionCreatedFailure(new PaymentError(ErrorCodes.PaymentWalletCreateSessionError, MISSING_INSTANCE_ERROR_MSG), paymentPurchase);
			return;
		}
		HashMap<String, String> headers = createDefaultHeaders();
		SessionCreationRequest sessionCreationPayload = new SessionCreationRequest(paymentPurchase, paymentConfig, provider, debugMessage);

		String jsonPayloadCreation;
		log.debug("SetEnvironment - create session with payload: " + sessionCreationPayload);
		try {
			// A serialization error is reported to the failure listener synchronously, before any
			// request is sent.
			jsonPayloadCreation = new Gson().toJson(sessionCreationPayload);
		} catch (Exception exception) {
			sessionCreatedFailureListener.onSessionCreatedFailure(new PaymentError(ErrorCodes.PaymentWalletCreateSessionError, exception.getMessage()), paymentPurchase);
			return;
		}

		// exceptionally is chained after thenAccept, so it also receives anything escaping the
		// accept body; the callbacks run on the thread that completes the client's future, or on
		// the caller's thread if it is already complete.
		paymentNetworkClient.createSession(jsonPayloadCreation, headers)
			.thenAccept((String responseString) -> {
				try {
					SessionCreationResponse sessionCreationResponse = new Gson().fromJson(responseString, SessionCreationResponse.class);
					paymentPurchase.session = new PaymentSession(sessionCreationResponse.sessionId, sessionCreationResponse.token, sessionCreationResponse.status);
					// If the success listener throws, the catch below also calls the failure
					// listener for the same purchase.
					sessionCreatedListener.onSessionCreatedSuccess(paymentPurchase);
				} catch (Exception e) {
					sessionCreatedFailureListener.onSessionCreatedFailure(new PaymentError(ErrorCodes.PaymentWalletCreateSessionError, e.toString()), paymentPurchase);
				}
			})
			.exceptionally(
				(Throwable e) -> {
					final String errorMessage = "Error in createSession: " + e.getMessage();
					sessionCreatedFailureListener.onSessionCreatedFailure(new PaymentError(ErrorCodes.PaymentWalletCreateSessionError, "session creation failed with error: " + e.getMessage()), paymentPurchase);
					log.error(errorMessage, e);
					// Returning null completes the chain normally, so the failure is not rethrown
					// to anyone.
					return null;
				});
	}

	/**
	 * Has no listener: every outcome, including the early returns for a null purchase, a missing
	 * client or an invalid session, is only logged.
	 */
	public void updateSession(final PaymentPurchase paymentPurchase, final String status) {
		if (paymentPurchase == null) {
			log.warning("UpdateSession - FAILED - purchase cannot be found.");
			return;
		}
		if (paymentNetworkClient == null) {
			log.warning("UpdateSession - FAILED - network request instance null; did you set the environment before for purchase: " + paymentPurchase);
			return;
		}
		if (!PaymentSession.isValid(paymentPurchase.session)) {
			log.warning("UpdateSession - FAILED - invalid session for purchase: " + paymentPurchase);
			return;
		}

		HashMap<String, String> headers = createDefaultHeaders();
		// The isValid check above guards these reads of the session's token here and its session
		// id passed to the client below.
		headers.put(TOKEN_STR, paymentPurchase.session.token);

		SessionUpdateRequest sessionUpdatePayload = new SessionUpdateRequest(status);

		String jsonPayloadSessionUpdate;
		try {
			jsonPayloadSessionUpdate = new Gson().toJson(sessionUpdatePayload);
		} catch (Exception exception) {
			log.error("UpdateSession - FAILED - json exception " + exception.getMessage() + " for purchase: " + paymentPurchase);
			return;
		}
		log.debug("UpdateSession - update session with payload: " + sessionUpdatePayload);
		paymentNetworkClient.updateSession(jsonPayloadSessionUpdate, headers, paymentPurchase.session.sessionId)
			.thenAccept((String responseString) -> log.debug("UpdateSession - SUCCESS - session updated for purchase: " + paymentPurchase))
			.exceptionally(
				(Throwable e) -> {
					final String errorMessage = "UpdateSession - FAILED - session not updated with error: " + e.getMessage() + " purchase: " + paymentPurchase;
					log.error(errorMessage, e);
					return null;
				});
	}

	/**
	 * The payload is already JSON and is passed through unchanged; the token header is added only
	 * with a valid session, so a receipt is still sent without one. Every failure, including a
	 * null future from the client, is reported as PaymentWalletReceiptValidationError.
	 */
	public void sendProviderReceipt(final PaymentPurchase purchase, final String provider, final String jsonPayload, ProviderReceiptSentListener providerReceiptSentListener) {
		if (paymentNetworkClient == null) {
			providerReceiptSentListener.onProviderReceiptSentFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletReceiptValidationError, MISSING_INSTANCE_ERROR_MSG));
			return;
		}
		final HashMap<String, String> headers = createDefaultHeaders();
		if (PaymentSession.isValid(purchase.session)) {
			headers.put(TOKEN_STR, purchase.session.token);
		}
		log.debug("SendProviderReceipt - prepare sending of provider receipt for provider " + provider + " and purchase " + purchase + " payload is " + jsonPayload);
		final CompletableFuture<String> sendProviderReceiptRequestFuture = paymentNetworkClient.sendProviderReceipt(jsonPayload, headers, provider);
		// Without this check the chaining below would throw a NullPointerException when the client
		// returns no future.
		if (sendProviderReceiptRequestFuture == null) {
			providerReceiptSentListener.onProviderReceiptSentFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletReceiptValidationError, "sendProviderReceipt returned null"));
			return;
		}

		sendProviderReceiptRequestFuture
			.thenAccept(responseString -> {
				log.debug("SendProviderReceipt::execute - provider receipt send response: " + responseString);
				providerReceiptSentListener.onProviderReceiptSentSuccess(purchase);
			})
			.exceptionally(
				throwable -> {
					providerReceiptSentListener.onProviderReceiptSentFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletReceiptValidationError, "error during sending provider receipt: " + throwable.getMessage()));
					log.error("Error in sendProviderReceipt: " + throwable.getMessage(), throwable);
					return null;
				});
	}

	/** Reads the session of the given purchase and passes the {@link SessionGetResponse} or an error to the listener.
	 *
	 * @param purchase instance of {@link PendingPurchase} to get session.
	 * @param listener implementation processing {@link SessionGetResponse}.
	 */
	public void readSession(final PendingPurchase purchase, SessionReadListener listener) {
		// Both guard checks report PaymentWalletGetSessionError to the listener without sending a
		// request.
		if (paymentNetworkClient == null) {
			listener.onSessionReadFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletGetSessionError, MISSING_INSTANCE_ERROR_MSG));
			return;
		}

		if (!PaymentSession.isValid(purchase.session)) {
			listener.onSessionReadFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletGetSessionError, "Session is null, unable to close it in payment backend"));
			return;
		}
		final HashMap<String, String> headers = createDefaultHeaders();
		headers.put(TOKEN_STR, purchase.session.token);

		// Only headers and the session id go to the client; the JSON reply is parsed into
		// SessionGetResponse, and a parse error is reported to the listener rather than escaping
		// the chain.
		paymentNetworkClient.getSession(headers, purchase.session.sessionId)
			.thenAccept((String jsonSessionString) -> {
				log.debug("GetSession::execute - get session response " + jsonSessionString);
				try {
					SessionGetResponse sessionStatusResponse = new Gson().fromJson(jsonSessionString, SessionGetResponse.class);
					listener.onSessionReadSuccess(purchase, sessionStatusResponse);
				} catch (Exception e) {
					listener.onSessionReadFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletGetSessionError, e.toString()));
				}
			})
			.exceptionally(
				(Throwable throwable) -> {
					listener.onSessionReadFailure(purchase, new PaymentError(ErrorCodes.PaymentWalletGetSessionError, "failed to get session with error: " + throwable.getMessage()));
					log.error("Error in readSession: " + throwable.getMessage(), throwable);
					return null;
				});
	}

	/**
	 * Returns a fresh map on each call, because callers add the Token header to their own copy.
	 */
	private HashMap<String, String> createDefaultHeaders() {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("Api-Version", API_VERSION);
		return headers;
	}
}
