package com.soldelin.core.frontend.payment;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.StatusMessage;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.PaymentProvider;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.sessionapi.ProviderReceiptSentListener;
import com.soldelin.core.frontend.payment.sessionapi.SessionReadListener;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.storage.AndroidFileStorage;
import com.soldelin.core.frontend.payment.storage.LoggedSessionStorage;
import com.soldelin.core.frontend.payment.storage.SessionStorage;
import com.soldelin.core.frontend.payment.storage.SessionsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

/**
 * Connects one PaymentProvider with the game's PaymentCallbacks and the payment server session
 * API. Order of use: initialize, connect, requestProducts, then purchase and consume. Pending
 * purchases are fetched with requestPendingPurchases.
 */
public class PaymentService implements PaymentProviderCallbacks {

    private static final LocalLogger logger = new LocalLogger("PaymentService");

    private static final String defaultProviderName = "com.soldelin.core.frontend.payment.provider.google.ProviderGoogle";

    private final PaymentProvider provider;
    private final PaymentCallbacks paymentCallbacks;
    private final PaymentSessionApi paymentSessionApi;
    private final PaymentError configMissingError;
    private final Activity mainActivity;

    /**
     * Store purchases still waiting for a session lookup, drained one at a time by
     * processPendingProducts.
     */
    private final List<PendingPurchase> pendingPurchases = new ArrayList<>();
    /**
     * Rebuilt purchases awaiting resolution. continuePendingPurchases always works on the head.
     */
    private final List<PaymentPurchase> rebuiltPendingPurchasesWithData = new ArrayList<>();

    private SessionStorage sessionStorage;
    private PaymentConfig config;

    private boolean providerInitialized;
    private boolean isResolvingPendingPurchases;
    private boolean requestingPendingPurchases;
    private boolean autoResolvePendingPurchases;
    private boolean resolveExternalRewards;
    private PaymentProduct productToBeReplaced;

    /**
     * Constructs a PaymentService instance using the default Google provider.
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks,
                          PaymentSessionApi paymentSessionApi) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, defaultProviderName);
    }

    /**
     * Constructs a PaymentService instance.
     *
     * @param mainActivity The Main Activity class.
     * @param paymentCallbacks The callbacks to the Payment.
     * @param paymentSessionApi The implementation of the Api to the Payment Server.
     * @param providerClassName The fully qualified class name of the payment provider to load.
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks,
                          PaymentSessionApi paymentSessionApi, String providerClassName) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, createAndroidSessionStorage(mainActivity, providerClassName), providerClassName);
    }

    private static SessionStorage createAndroidSessionStorage(Activity mainActivity, String providerClassName) {
        String fileName = "ig_payment_sessions.json";
        AndroidFileStorage storage= new AndroidFileStorage(mainActivity.getApplicationContext(), fileName);
        // A provider is created here only to key the cache by its name. The service gets its own
        // instance through a separate createProvider call; when none loads, initialize reports it.
        PaymentProvider provider = createProvider(providerClassName);
        return new LoggedSessionStorage(new SessionsCache(storage, provider == null ? "" : provider.getProviderName()));
    }

    PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks,
                   PaymentSessionApi paymentSessionApi, PaymentProvider provider,
                   String providerClassName) {
        // The storage is keyed by the provider loaded from providerClassName, not by the provider
        // passed in.
        this(mainActivity, paymentCallbacks, paymentSessionApi, createAndroidSessionStorage(mainActivity, providerClassName),
                provider);
    }

    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks,
                          PaymentSessionApi paymentSessionApi, SessionStorage sessionStorage) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, sessionStorage, defaultProviderName);
    }

    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks,
                          PaymentSessionApi paymentSessionApi, SessionStorage sessionStorage, String providerClassName) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, sessionStorage, createProvider(providerClassName));
    }

    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi,
                          SessionStorage sessionStorage, PaymentProvider provider) {
        // Only mainActivity is checked. A null provider is allowed and surfaces later as an
        // initialization failure. paymentSessionApi is dereferenced below and must be non-null.
        if (mainActivity == null)
            throw new NullPointerException("PaymentService MainActivity is null!");
        if (provider == null) {
            logger.error("constructor - Could not load any provider!");

        } else {
            logger.debug("constructor - Loaded Provider: " + provider.getProviderName());
        }
        logger.debug("constructor - creating instance of payment service; getting instance for provider");

        this.mainActivity = mainActivity;
        this.paymentCallbacks = paymentCallbacks;
        this.provider = provider;
        this.paymentSessionApi = paymentSessionApi;
        // purchase() passes only a success handler to createSession, so session creation failures
        // reach the game through this listener as purchase failures.
        this.paymentSessionApi.setDefaultSessionCreatedFailureListener(this::onSessionCreatedFailure);
        this.sessionStorage = sessionStorage;

        this.configMissingError = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError,
                "Payment configuration is invalid at this time. Did you call Connect?");
    }

    private void onSessionCreatedFailure(PaymentError error, PaymentPurchase purchase) {
        // The replacement of a purchase that never reached the provider ends here too.
        productToBeReplaced = null;
        raisePurchaseFailed(error, purchase);
    }

    /**
     * This needs to be called before connecting to the provider.
     */
    public void initialize() {
        // Repeat calls after success re-raise the success callback without initializing the
        // provider or loading storage again.
        if(providerInitialized) {
            onProviderInitializationSuccess();
            return;
        }
        // A provider that failed to load in the constructor is reported here rather than thrown
        // there.
        if(provider == null) {
            onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentStoreUnavailableError,
                    "Provider not found!"));
            return;
        }
        Log.d("Payment", "Build type: release");

        provider.initialize(this.mainActivity, this);
        sessionStorage.load();
    }

    /**
     * Sets the locale used by the payment library.
     *
     * @param loc The locale string.
     */
    public void setLocale(String loc) {
        Loca.setLocale(loc);
    }

    /**
     * Gets the name of the payment provider.
     *
     * @return The name of the provider.
     */
    public String getProviderName() {
        return provider.getProviderName();
    }

    /**
     * Whether the Direct-to-Customer options should be shown in the UI for the user. This is for the US only.
     * @return True when the user's store country is US.
     */
    public boolean isDirectToCustomerOptionAllowed() {
        // Throws IllegalStateException while not connected, as getStoreCountryCode does. A null
        // country code yields false.
        return Objects.equals(getStoreCountryCode(), "US");
    }

    /**
     * Gets the details of the User's store country.
     *
     * @return The country of the Store.
     * @exception IllegalStateException If the provider is not connected.
     */
    public String getStoreCountryCode() {
        String storeCountryCode;
        if (provider != null && provider.isConnected())
        {
            storeCountryCode = provider.getStoreCountryCode();
            // A null code is reported but still returned, so callers must handle null.
            if (storeCountryCode == null)
                ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.getStoreCountryCode - store country code is null");
            return storeCountryCode;
        }
        throw new IllegalStateException(
                "Provider not connected. Must wait for connection to succeed before calling" +
                        " getStoreCountryCode().");
    }
     /* Raises a purchase failure with the configuration error. */
     public void forceError() {
        // Always reports the configuration error with an empty purchase, whatever the current
        // state.
        this.paymentCallbacks.onPurchaseFailed(this.configMissingError, new PaymentPurchase());
    }

    /**
     * Notifies the payment code that the provider is now initialized.
     */
    @Override
    public void onProviderInitializationSuccess() {
        providerInitialized = true;
        this.paymentCallbacks.onInitializationSuccess();
    }

    /**
     * Notifies the payment code that the provider is not initialized.
     */
    @Override
    public void onProviderInitializationFailed(PaymentError error) {
        providerInitialized = false;
        this.paymentCallbacks.onInitializationFailed(error);
    }
    /**
     * Start a connection to the provider's store using the given configuration.
     * If the provider is not initialized, the connect failure callback is raised.
     *
     * @param config The configuration data needed in order to connect to the provider.
     */
    public void connect(PaymentConfig config) throws IllegalStateException {
        // config must be non-null, since it is dereferenced here before any other check.
        logger.debug("connect - connecting to provider with config: " + config.toString());

        if (!providerInitialized) {
            PaymentError error = new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not initialized.");
            logger.warning("connect - failed. Error: " + error);
            onProviderConnectFailed(error);
            return;
        }

        // An unchanged config on a live connection reports success at once, without reconnecting
        // or revalidating.
        if (isConnected() && this.config != null && this.config.equals(config)) {
            onProviderConnectSuccess();
            return;
        }

        this.provider.config = config;

        setConfigurationInternal(config);
        // PlayerId is static, so it is shared by every PaymentService instance.
        StatusMessage.PlayerId = String.valueOf(config.getPlayerId());
        ErrorReporting.getCurrent().setCustomKey("player", String.valueOf(config.getPlayerId()));
        ErrorReporting.getCurrent().setCustomKey("market", String.valueOf(config.getMarket()));
        this.provider.connect();

    }

    void setConfigurationInternal(PaymentConfig config) throws NullPointerException {
        logger.debug("setConfigurationInternal - set config");

        if (config == null) {
            throw new NullPointerException("configuration is null");
        }

        // Validation runs before any of this service's state changes, and this.config is assigned
        // last. So a non-null this.config has passed validate(), and a failing config leaves the
        // previous one in this.config.
        config.validate();

        this.paymentSessionApi.setConfig(config);
        BuildInfo buildInfo = new BuildInfo(this.mainActivity);
        this.paymentSessionApi.setDebugMessage(buildInfo);
        ErrorReporting.getCurrent().setCustomKey("MobilePaymentLibraryVersion", buildInfo.getBuildVersion());

        // This is set before provider.connect() runs in connect(), so the provider knows about
        // subscriptions when it connects.
        this.provider.setShouldRequestSubscriptions(config.isShouldRequestSubscriptions());
        this.config = config;
    }

    void setSessionStorageInternal(SessionStorage sessionStorage) {
        this.sessionStorage = sessionStorage;
    }

    /**
     * Disconnects the connection to the provider.
     */
    public void disconnect() {
        logger.debug("disconnect - disconnecting from provider");

        this.provider.disconnect();
    }

    /**
     * Returns whether the provider is connected or not.
     * @return Boolean with the provider connection status.
     */
    public boolean isConnected() {
        return this.provider.isConnected();
    }

    /**
     * Requests the given products from the provider's store.
     */
    public void requestProducts(List<String> productIds) {
        // productIds must be non-null. An empty list is rejected without reaching the provider.
        logger.debug("requestProducts - requesting products: " + Arrays.toString(productIds.toArray()));

        if (this.config == null) {
            logger.error(this.configMissingError.getMessage());
            onProviderProductsRequestFailed(this.configMissingError);
        } else if (productIds.isEmpty()) {
            onProviderProductsRequestFailed(new PaymentError(ErrorCodes.PaymentProductRequestError,
                    "Cannot request products with empty productId list"));
        } else {
            this.provider.requestProducts(productIds);
        }
    }

    /**
     * Notifies the payment code that the provider products request was successful.
     */
    @Override
    public void onProviderProductsRequestSuccess(List<PaymentProduct> products) {
        logger.debug("onProviderProductsRequestSuccess - products amount received: " + products.size());

        this.paymentCallbacks.onProductsRequestSuccess(products);
    }

    /**
     * Notifies the payment code that the provider products request was unsuccessful.
     */
    @Override
    public void onProviderProductsRequestFailed(PaymentError error) {
        logger.debug("onProviderProductsRequestFailed - error: " + error.toString());

        this.paymentCallbacks.onProductsRequestFailed(error);
    }

    /**
     * Notifies the payment code that the IDs requested did not match the products in the store.
     */
    @Override
    public void onProviderProductsRequestMismatch(List<String> invalidProductIds) {
        this.paymentCallbacks.onProductsRequestMismatch(invalidProductIds);
    }

    /**
     * Starts a purchase flow.
     */
    public void purchase(PaymentPurchase data) {
        purchase(data, null);
    }

    /**
     * Starts a purchase flow that will replace a previous purchase.
     *
     * @param data The purchase to perform.
     * @param oldProductIdentifier Old product identifier to replace.
     */
    public void purchase(PaymentPurchase data, String oldProductIdentifier) {
        logger.debug("purchase - starting purchase");

        if (!validatePurchaseEntry(data)) {
            return;
        }

        // Only products the provider has cached can be bought, so requestProducts must have
        // returned this identifier first.
        PaymentProduct product = this.provider.getProduct(data.getProductIdentifier());
        if (product == null) {
            String errorMessage = "Product not cached. Have you requested this product yet?." + " Product: " + data;
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProductNotCachedError, errorMessage);
            raisePurchaseFailed(paymentError, data);
            return;
        }
        if (product.isSubscription() && !this.provider.isSubscriptionsSupported()) {
            raisePurchaseFailed(new PaymentError(
                    ErrorCodes.PaymentProviderFeatureNotSupportedError,
                    "A subscriptions product was requested to be bought but subscriptions as a feature is not available."
            ), data);
            return;
        }

        if (oldProductIdentifier != null) {
            PaymentProduct replacementProduct = this.provider.getProduct(oldProductIdentifier);

            if (replacementProduct == null) {
                String errorMessage = "Replacement Product not cached. Have you requested this product yet?."
                        + " Replacement Product Id: " + oldProductIdentifier;
                logger.error("purchase - " + errorMessage);
                PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProductNotCachedError, errorMessage);
                raisePurchaseFailed(paymentError, data);
                return;
            }
            if (replacementProduct.isSubscription() && !this.provider.isSubscriptionsSupported()) {
                raisePurchaseFailed(new PaymentError(
                        ErrorCodes.PaymentProviderFeatureNotSupportedError,
                        "A subscriptions product was requested to be replaced but subscriptions as a feature is not available."
                ), data);
                return;
            }
            // Kept on the instance because the createSession callback reads it. The callback
            // clears it once it has been handed to the provider, and a session creation failure
            // clears it as well.
            productToBeReplaced = replacementProduct;
        }

        // The product is attached before createSession, so both the session request and the
        // provider receive it.
        data.product = product;

        this.paymentSessionApi.createSession(this.config, data, this.provider.getProviderName(), (sessionPurchase) -> {
            // The session is stored before the store flow begins. A purchase interrupted later can
            // then get its session back from storage while pending purchases are handled.
            sessionStorage.add(sessionPurchase);
            PaymentProduct productToReplace = productToBeReplaced;
            if (productToReplace == null) {
                this.provider.purchase(data);
            } else {
                productToBeReplaced = null;
                this.provider.purchase(data, productToReplace);
            }
        });
    }

    /**
     * Completes a purchase flow. This must be called after a purchase is completed to tell the provider that we are
     * done with the transaction.
     */
    public void consume(PaymentPurchase data) {
        logger.debug("consume - completing purchase");

        // All failures go through onProviderPurchaseConsumeFailed. That also drops the entry from
        // the pending list and advances an active resolution pass.
        if (this.config == null) {
            logger.error(this.configMissingError.getMessage());
            onProviderPurchaseConsumeFailed(this.configMissingError, data);
        } else if (!this.provider.canConsumePurchase(data)) {
            String receipt = (data.providerReceipt == null ? "null" : data.providerReceipt.toString());
            String errorMessage = "Invalid Receipt: " + receipt + ".\nWas this item ever purchased?";
            PaymentError error = new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, errorMessage);
            onProviderPurchaseConsumeFailed(error, data);
        } else {
            this.provider.consume(data);
        }
    }

    /**
     * Requests pending purchases. This should be called when the game loads to check for any pending transactions that
     * were not completed. The provider will return a list with all past purchases that have not yet been completed.
     * An automatic resolution of purchases might be triggered, so that is not necessary to call
     * {@link #continuePendingPurchases()}.
     *
     * @param autoResolve If {@code true}, the pending purchases will be automatically resolved, if necessary. If
     * {@code false}, it will be necessary to call {@link #continuePendingPurchases()} manually.
     */
    public void requestPendingPurchases(boolean autoResolve) {
        requestPendingPurchases(autoResolve, false);
    }
    /**
     * Requests pending purchases. This should be called when the game loads to check for any pending transactions that
     * were not completed. The provider will return a list with all past purchases that have not yet been completed.
     * An automatic resolution of purchases might be triggered, so that is not necessary to call
     * {@link #continuePendingPurchases()}.
     *
     * @param autoResolve If {@code true}, the pending purchases will be automatically resolved, if necessary. If
     * {@code false}, it will be necessary to call {@link #continuePendingPurchases()} manually.
     * @param resolveExternalRewards If {@code true}, the external pending purchases will also be resolved.
     */
     public void requestPendingPurchases(boolean autoResolve, boolean resolveExternalRewards) {
        logger.debug("requestPendingPurchases - requesting pending purchases");
        if (this.config == null) {
            logger.error(this.configMissingError.getMessage());
            this.paymentCallbacks.onPendingPurchasesRequestFailed(this.configMissingError);
        } else if (this.requestingPendingPurchases || this.isResolvingPendingPurchases) {
            logger.warning("requestPendingPurchases - Aborted this pending request because a previous one was still" +
                    " in progress. This may be part of the regular control flow.");
            PaymentError error = new PaymentError(
                    ErrorCodes.PaymentPendingPurchaseRequestInProgressError,
                    "Aborted this pending request because a previous one was still in progress. This may be part of the regular control flow."
            );
            this.paymentCallbacks.onPendingPurchasesRequestFailed(error);
        } else {
            // These are stored before the provider call because the provider callbacks read them
            // when the result arrives.
            this.autoResolvePendingPurchases = autoResolve;
            this.requestingPendingPurchases = true;
            this.resolveExternalRewards = resolveExternalRewards;
            this.provider.requestPendingPurchases();
        }
    }

    private boolean hasPendingPurchasesToBeProcessed() {
        return !rebuiltPendingPurchasesWithData.isEmpty();
    }

    private void continueProcessingPendingPurchasesIfNeeded() {
        // Outside a resolution pass, a consume result does not start one.
        if (isResolvingPendingPurchases) {
            if (hasPendingPurchasesToBeProcessed())
                continuePendingPurchases();
            else
                continuePendingPurchaseFinished();
        }
    }

    private void continuePendingPurchaseFinished() {
        logger.debug("continuePendingPurchaseFinished - Finished continuing pending purchases.");
        isResolvingPendingPurchases = false;
        this.paymentCallbacks.onContinuePendingPurchasesFinished();
    }

    /**
     * If you choose not to auto-resolve pending purchases when calling {@link #requestPendingPurchases}, you must
     * call this method manually to resolve them at a time of your own choosing.
     * Resolving pending purchases means either notify the server of the purchase or completing the transaction with
     * the provider's store.
     */
    public void continuePendingPurchases() {
        // An empty list ends the pass at once and raises the finished callback, even when no pass
        // was running.
        if(!hasPendingPurchasesToBeProcessed()) {
            continuePendingPurchaseFinished();
            return;
        }

        isResolvingPendingPurchases = true;
        // Only the head of the list is handled per pass. An entry leaves the list only in
        // onProviderPurchaseConsumeSuccess or onProviderPurchaseConsumeFailed, so every branch
        // below must lead to consume, either directly or after the receipt round trip.
        PaymentPurchase pendingPurchase = this.rebuiltPendingPurchasesWithData.get(0);

        if (pendingPurchase.isValidationRequested) {
            consume(pendingPurchase);
        } else if (PaymentSession.isValid(pendingPurchase.session) && pendingPurchase.session.state.equals("done")) {

            logger.verbose("continuePendingPurchases - consume pending purchase " + pendingPurchase);
            consume(pendingPurchase);
        } else if (pendingPurchase.isExternalPurchase) {
            handleExternalPurchase(pendingPurchase);
        } else {
            logger.verbose("continuePendingPurchases - sendProviderReceipt from pending game purchases " + pendingPurchase);
            // The flag is set before sending, so the next pass takes the first branch and consumes
            // this same entry. That pass is started from the receipt callback on success or
            // failure. For example, a game purchase without a done session takes two passes: first
            // the receipt, then consume.
            pendingPurchase.isValidationRequested = true;
            sendProviderReceipt(pendingPurchase);
        }
    }

    /**
     * Creates a payment session tracking ID.
     *
     * @return The Tracking ID in String format, or an empty string if there is no configuration.
     */
    public String createPaymentSessionTrackingId() {
        if (this.config == null) {
            return "";
        }

        return this.config.createPaymentSessionTrackingId();
    }

    /**
     * Notifies the payment code that an attempt to connect to the provider succeeded.
     */
    @Override
    public void onProviderConnectSuccess() {
        logger.debug("onProviderConnectSuccess - on connect success");

        this.paymentCallbacks.onConnectSuccess();
    }

    /**
     * Notifies the payment code that an attempt to connect to the provider failed.
     */
    @Override
    public void onProviderConnectFailed(PaymentError error) {
        logger.debug("onProviderConnectFailed - on connection failure: " + error.toString());

        this.paymentCallbacks.onConnectFailed(error);
    }

    /**
     * Notifies the payment code that an attempt to request a list of pending purchases succeeded.
     */
    @Override
    public void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingProducts) {
        logger.debug("onProviderPendingPurchasesRequestSuccess - pending purchases requested successfully; received " +
                pendingProducts.size() + " pending purchases");
        // A successful request discards whatever the previous request left in both lists.
        rebuiltPendingPurchasesWithData.clear();
        pendingPurchases.clear();
        for (PendingPurchase pendingPurchase : pendingProducts) {
            // Game purchases are kept only when the store reports them purchased. External
            // purchases are kept only when resolveExternalRewards was set on the request.
            // Everything else is ignored for this request.
            if((pendingPurchase.purchased && !pendingPurchase.isExternalPurchase) ||
                    (pendingPurchase.isExternalPurchase && resolveExternalRewards)) {
                pendingPurchases.add(pendingPurchase);
            }
        }
        // The unfiltered list is passed, so purchases dropped by the filter above still count when
        // deciding which sessions are outdated.
        removeOutdatedSessions(pendingProducts);

        processPendingProducts();
    }

    private void removeOutdatedSessions(List<PendingPurchase> pendingProducts) {
        Iterable<PaymentSession> remainingSessions = sessionStorage.removeOutdated(pendingProducts);
        // Every session returned by removeOutdated is reported to the server as failed, using a
        // purchase that carries only that session.
        for (PaymentSession session : remainingSessions) {
            PaymentPurchase purchase = new PaymentPurchase();
            purchase.session = session;
            paymentSessionApi.updateSession(purchase, "failed");
            logger.debug("removeOutdatedSessions - removed outdated session: " + session);
        }
    }

    @Override
    public void onProviderPendingPurchaseFound(PendingPurchase pendingProduct) {
        // Purchases found by the store without a valid session get one from local storage, if one
        // was stored.
        if (!PaymentSession.isValid(pendingProduct.session)) {
            pendingProduct.session = sessionStorage.read(pendingProduct);
            ErrorReporting.getCurrent().log("onProviderPendingPurchaseFound - restoring session from storage: " + pendingProduct.session);
        }
        PaymentPurchase paymentPurchase = new PaymentPurchase(pendingProduct);
        rebuiltPendingPurchasesWithData.add(paymentPurchase);
        // Starts resolution right away, whatever autoResolve was. A pass that is already running
        // waits on its head entry and reaches this purchase once the entries before it are done.
        if (!isResolvingPendingPurchases)
            continuePendingPurchases();
    }

    /**
     * Notifies the payment code that an attempt to request a list of pending purchases failed.
     */
    @Override
    public void onProviderPendingPurchasesRequestFailed(PaymentError error) {
        logger.debug("onProviderPendingPurchasesRequestFailed - Error: " + error.toString());

        // Clearing the flag lets a later requestPendingPurchases call go through.
        this.requestingPendingPurchases = false;
        this.paymentCallbacks.onPendingPurchasesRequestFailed(error);
    }

    /**
     * Notifies the payment code that the purchase succeeded and sends the provider receipt.
     */
    @Override
    public void onProviderPurchaseSuccess(PaymentPurchase data) {
        logger.debug("onProviderPurchaseSuccess - on product purchased successfully; " + data.toString());


        // No consume happens here. Outside a resolution pass, the game is told through
        // onPurchaseSubmittedToWallet.
        sendProviderReceipt(data);
    }

    /**
     * Notifies the payment code that the purchase request failed.
     */
    @Override
    public void onProviderPurchaseFailed(PaymentError error, PaymentPurchase data) {
        logger.debug("onProviderPurchaseFailed - Error: " + error.toString() + ", Purchase: " + data);

        // The server session is marked failed before the game hears of the failure.
        this.paymentSessionApi.updateSession(data, "failed");
        raisePurchaseFailed(error, data);
    }

    /**
     * Notifies the payment code that the purchase was canceled by the user.
     */
    @Override
    public void onProviderPurchaseCancelled(PaymentPurchase data) {
        logger.verbose("onProviderPurchaseCancelled - on purchase cancelled by user; " + data.toString());

        this.paymentSessionApi.updateSession(data, "cancel");
        this.paymentCallbacks.onPurchaseCancelled(data);
    }

    /**
     * Notifies the payment code that the purchase was set as pending by the user.
     */
    @Override
    public void onProviderPurchasePending(PaymentPurchase data) {
        data.setStatusMessage(new StatusMessage(
                ErrorCodes.PaymentProviderPendingPurchaseError.getValue(),
                LocaKey.Google_PendingPurchaseStarted,
                    "The user has initiated a purchase but has not yet completed it. " +
                            "We are waiting for payment confirmation from Google. In some cases (e.g. physical vouchers), " +
                            "this can take multiple days. If the purchase is not completed within 3 days, it will be cancelled."));
        logger.debug("onProviderPurchasePending - Purchase: " + data);
        this.paymentCallbacks.onPurchasePending(data);
    }

    private void sendProviderReceipt(final PaymentPurchase data) {
        this.sendProviderReceipt(data, new ProviderReceiptSentListener() {
            @Override
            public void onProviderReceiptSentSuccess(PaymentPurchase paymentPurchase) {
                logger.debug("onProviderReceiptSentSuccess - on provider receipt sent; " + paymentPurchase.toString());

                // The flag is read when the server answers, not when the receipt was sent. New
                // purchases are refused while it is set, see validatePurchaseEntry.
                if (isResolvingPendingPurchases) {
                    continuePendingPurchases();
                } else {
                    paymentCallbacks.onPurchaseSubmittedToWallet(paymentPurchase);
                }
            }

            @Override
            public void onProviderReceiptSentFailure(PaymentPurchase paymentPurchase, PaymentError error) {
                logger.debug("onProviderReceiptSentFailed - on provider receipt not sent with error " + error.toString());

                if (isResolvingPendingPurchases) {
                    continuePendingPurchases();
                } else {
                    // Outside a resolution pass, the failure also marks the server session failed.
                    onProviderPurchaseFailed(error, paymentPurchase);
                }
            }
        });
    }

    private void sendProviderReceipt(final PaymentPurchase data, final ProviderReceiptSentListener providerReceiptSentListener) {
        logger.debug("sendProviderReceipt - giving payment the provider receipt; " + data.toString());

        String originalJson;
        try {
            ReceiptPayload payload = this.provider.createReceiptPayload(data, this.config);
            originalJson = new Gson().toJson(payload);
            logger.debug("createReceiptPayloadJson - json: " + originalJson);
        } catch (JSONException e) {
            logger.debug("onProviderReceiptSentFailed - getReceiptPayloadJson failed to build the payload ");
            // When reached from continuePendingPurchases, the entry already has
            // isValidationRequested set. The next pass therefore consumes it instead of sending
            // the receipt again.
            if(isResolvingPendingPurchases) {
                continuePendingPurchases();
            }
            else {
                onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError,
                        "getReceiptPayloadJson failed to build the payload"), data);
            }
            return;
        }

        this.paymentSessionApi.sendProviderReceipt(data, this.provider.getProviderName(), originalJson, providerReceiptSentListener);
    }

    private void raisePurchaseFailed(PaymentError error, PaymentPurchase data) {
        logger.debug("raisePurchaseFailed - Error: " + error.toString() + ", Purchase: " + data);

        this.paymentCallbacks.onPurchaseFailed(error, data);
    }

    /**
     * Notifies the payment code that an attempt to complete a purchase in the provider's store succeeded.
     */
    @Override
    public void onProviderPurchaseConsumeSuccess(PaymentPurchase data) {
        logger.debug("onProviderPurchaseConsumeSuccess - purchase completed; " + data.toString());

        // The local session is dropped only on success. A failed consume keeps it.
        this.sessionStorage.remove(data);
        this.paymentCallbacks.onConsumeSuccess(data);
        // List.remove(Object) drops the first entry equal to data, and leaves the list unchanged
        // when none matches.
        rebuiltPendingPurchasesWithData.remove(data);
        continueProcessingPendingPurchasesIfNeeded();
    }

    /**
     * Notifies the payment code that an attempt to complete a purchase in the provider's store failed.
     */
    @Override
    public void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase data) {
        logger.debug("onProviderPurchaseConsumeFailed - Error: " + error.toString() +
                ", Purchase ID: " + data.getProductIdentifier());

        this.paymentCallbacks.onConsumeFailed(error, data);
        // A failed consume is not retried in this pass, because the entry leaves the list either
        // way.
        rebuiltPendingPurchasesWithData.remove(data);
        continueProcessingPendingPurchasesIfNeeded();
    }


    private static PaymentProvider createProvider(String providerClassName) {
        logger.debug("PaymentService.createProvider - creating provider: " + providerClassName);
        try {
            // The class needs an accessible no-argument constructor. Any failure here yields null,
            // including a class that is not a PaymentProvider.
            Class<?> cls = Class.forName(providerClassName);
            return (PaymentProvider) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("PaymentService.createProvider -  Provider '" + providerClassName + "' not found.");
            return null;
        }
    }

    /**
     * Works through pendingPurchases one at a time. Each entry is removed and its session is read,
     * possibly asynchronously. The rebuilt purchase is then appended by
     * processPendingProducts(PaymentPurchase), which calls back here. The success callback and
     * auto-resolve run only once the queue is empty.
     */
    private void processPendingProducts() {
        logger.debug("processPendingPurchases - processing pending purchases");
        if(pendingPurchases.isEmpty()) {
            // This flag is cleared only here and on request failure. Until then,
            // requestPendingPurchases rejects new calls.
            requestingPendingPurchases = false;
            // External purchases stay in rebuiltPendingPurchasesWithData so they still get
            // resolved, but they are hidden from the game. For example, two game purchases and one
            // external one give a callback list of two, while resolution handles three.
            List<PaymentPurchase> gamePurchases = new ArrayList<>(rebuiltPendingPurchasesWithData);
            gamePurchases.removeIf(purchase -> purchase.isExternalPurchase);
             this.paymentCallbacks.onPendingPurchasesRequestSuccess(gamePurchases);
            if(autoResolvePendingPurchases)
                continuePendingPurchases();
            return;
        }

        PendingPurchase pendingPurchase = pendingPurchases.remove(0);
        logger.debug("processPendingPurchasesWithoutState - set current purchase from pending purchase; " + pendingPurchase.toString());
        // External purchases never take a session from local storage.
        if(!PaymentSession.isValid(pendingPurchase.session) && !pendingPurchase.isExternalPurchase) {
            pendingPurchase.session = sessionStorage.read(pendingPurchase);
        }
        if(PaymentSession.isValid(pendingPurchase.session)) {
            paymentSessionApi.readSession(pendingPurchase, new SessionReadListener() {
                @Override
                public void onSessionReadSuccess(PendingPurchase purchase, SessionGetResponse sessionGetResponse) {
                    logger.debug("onGetSessionSuccess - on session for purchase received " + sessionGetResponse.toString());

                    PaymentPurchase paymentPurchase = new PaymentPurchase(sessionGetResponse.productId, sessionGetResponse.signature,
                            sessionGetResponse.featureMainType, sessionGetResponse.featureSubType,
                            sessionGetResponse.premiumAmount, sessionGetResponse.payload,
                            sessionGetResponse.locale, sessionGetResponse.crmTargetId, 0, 0,
                            false, sessionGetResponse.bonusPremiumAmount,
                            sessionGetResponse.bonusExpiresAt, "", 0, 0, 0, sessionGetResponse.revenueUsedPercentage, null);
                    // If we don't have a PaymentProduct, then we'll build a placeholder one from the SessionGetResponse data we've got
                    if(pendingPurchase.product == null)
                        paymentPurchase.product = new PaymentProduct(sessionGetResponse);
                    else // If we do have a PaymentProduct, then we'll use that
                        paymentPurchase.product = pendingPurchase.product;
                    paymentPurchase.session = new PaymentSession(sessionGetResponse.sessionId, sessionGetResponse.token,
                            sessionGetResponse.status);
                    // Receipt and purchase data come from the store record, not from the server
                    // response.
                    paymentPurchase.providerReceipt = pendingPurchase.providerReceipt;
                    paymentPurchase.providerPurchaseData = pendingPurchase.providerPurchaseData;
                    processPendingProducts(paymentPurchase);
                }

                @Override
                public void onSessionReadFailure(PendingPurchase pendingPurchase, PaymentError error) {
                    // If the session cannot be read from the server, the purchase is still kept, but without a session.
                    logger.debug("onGetSessionFailed - on session for purchase failed with error " + error.toString());
                    PaymentPurchase paymentPurchase = new PaymentPurchase(pendingPurchase);
                    // Without a session, this purchase is never seen as done. Resolution sends its
                    // receipt before consuming it, unless it is external or validation was already
                    // requested.
                    paymentPurchase.session = null;
                    processPendingProducts(paymentPurchase);
                }
            });
        } else {
            // If there is no session in storage, we need to create it from pending product data
            processPendingProducts(new PaymentPurchase(pendingPurchase));
        }
    }

    private boolean validatePurchaseEntry(PaymentPurchase data) {
        if (this.config == null) {
            logger.error(this.configMissingError.getMessage());
            this.paymentCallbacks.onPurchaseFailed(this.configMissingError, data);
            return false;
        }

        // Purchases are refused only while pending purchases are being resolved. An ongoing
        // request alone does not block them.
        if (this.isResolvingPendingPurchases) {
            String errorMessage = "Starting a new purchase is currently not allowed. Reason(s):\n";
            if(isResolvingPendingPurchases) {
                errorMessage += "Pending purchases are being resolved.\n";
            }

            logger.error("purchase - " + errorMessage);
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError,
                    errorMessage);

            this.paymentCallbacks.onPurchaseFailed(paymentError, data);
            return false;
        }

        return true;
    }

    /**
     * Flow for External Purchases which still need to be resolved. Consumes the purchase.
     * @param data These reflect the external purchase data and reward data.
     */
    void handleExternalPurchase(PaymentPurchase data) {
        logger.debug("PaymentService.handleExternalPurchase: " + data.getProductIdentifier());
        this.consume(data);
    }

    void processPendingProducts(PaymentPurchase purchase) {
        // Appends the rebuilt purchase and resumes the queue.
        rebuiltPendingPurchasesWithData.add(purchase);
        processPendingProducts();
    }

    PaymentConfig getPaymentConfig() {
        return this.config;
    }
}
