/*
 * Connects the app's payment layer to Google Play Billing and routes store events back to it.
 * onInitialization builds any collaborator not injected through the package-private setters: the
 * billing client wrapper, connection state handler, product storage, request handler and purchase
 * handler. All of these share one wrapper, which connectInternal replaces after a close or
 * disconnect. Connection results arrive through onBillingClientSetupFinished and
 * onBillingClientSetupFailed, which run or abort the request handler's current request, or else
 * report to callbacks. onPurchasesUpdated routes purchase updates to pending purchases, the active
 * request or a failure callback, and ProductsStorage keeps product lists and details for later
 * lookups.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.PaymentProvider;
import com.soldelin.core.frontend.payment.provider.ProviderDiagnostics;
import com.soldelin.core.frontend.payment.provider.google.products.ProductsStorage;
import com.soldelin.core.frontend.payment.provider.google.purchases.PendingPurchaseUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.purchases.PurchaseHandler;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapperFactory;
import com.soldelin.core.frontend.payment.provider.google.requests.GoogleRequestHandler;
import com.soldelin.core.frontend.payment.provider.google.requests.ProductUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * PaymentProvider implementation for Google Play. This class holds wrappers/util classes (
 * {@link BillingClientWrapper}) and handlers ({@link PurchaseHandler}, {@link GoogleRequestHandler}) that are
 * used to communicate with the Google store.
 *
 * @see BillingClientWrapper
 * @see PurchaseHandler
 * @see GoogleRequestHandler
 */
public class ProviderGoogle extends PaymentProvider implements PurchasesUpdatedListener,
        ProductUpdateListener, PendingPurchaseUpdateListener, BillingClientStateUpdateListener {

    public static final String PROVIDER_NAME = "google-play";
    private BillingClientStateHandler billingClientStateHandler;
    /**
     * Combined with store support in requestProducts and requestPendingPurchases; with the default
     * of true, subscriptions are requested whenever the store supports them.
     */
    private boolean shouldRequestSubscriptions = true;
    /**
     * Replaceable through setApiAvailability, but the replacement only reaches diagnostics that
     * createDiagnostics builds afterwards.
     */
    private GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

    /**
     * Counts tryReconnect calls over this object's lifetime; it is never reset here and is sent as
     * a crash-report key.
     */
    private int reconnectCount;

    BillingClientWrapperFactory billingClientWrapperFactory;
    private GoogleRequestHandler requestHandler;
    /**
     * The wrapper is shared with the request handler and the state handler. Whenever
     * connectInternal swaps it, the new instance is pushed to both so all three use the same
     * client.
     */
    BillingClientWrapper billingClientWrapper;
    private PurchaseHandler purchaseHandler;
    private ProductsStorage productsStorage;

    /**
     * These setters inject collaborators; onInitialization creates only those still null, so
     * injection has to happen before it runs.
     */
    void setApiAvailability(GoogleApiAvailability apiAvailability) {
        this.apiAvailability = apiAvailability;
    }

    void setBillingClientWrapperFactory(BillingClientWrapperFactory billingClientWrapperFactory) {
        this.billingClientWrapperFactory = billingClientWrapperFactory;
    }

    void setRequestHandler(GoogleRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    void setPurchaseHandler(PurchaseHandler purchaseHandler) {
        this.purchaseHandler = purchaseHandler;
    }

    void setProductsStorage(ProductsStorage productsStorage) {
        this.productsStorage = productsStorage;
    }

    void setBillingClientStateHandler(BillingClientStateHandler billingClientStateHandler) {
        this.billingClientStateHandler = billingClientStateHandler;
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    @Override
    public ReceiptPayload createReceiptPayload(final PaymentPurchase paymentPurchase,
            final PaymentConfig config) throws JSONException {
        return new ReceiptPayloadGoogle(paymentPurchase, config);
    }


    @Override
    public boolean isConnected() {
        // Reports the state tracked by the state handler, not the client's live state that
        // isBillingClientConnected reads.
        return billingClientStateHandler.isConnected();
    }

    /**
     * Reads the live client state; false when no wrapper exists yet.
     */
    private boolean isBillingClientConnected() {
        return billingClientWrapper != null &&
                (billingClientWrapper.getConnectionState() ==
                        BillingClient.ConnectionState.CONNECTED);
    }

    @Override
    public boolean isSubscriptionsSupported() {
        // True only when the feature check returns OK; the wrapper must already exist.
        return (billingClientWrapper.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) ==
                BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions) {
        this.shouldRequestSubscriptions = shouldRequestSubscriptions;
    }

    @Override
    public PaymentProduct getProduct(String identifier) {
        return productsStorage.getPaymentProduct(identifier);
    }

    @Override
    public String getStoreCountryCode() {
        // Returns null unless connected, and logs the miss to the crash reporter.
        if (isConnected() && billingClientWrapper != null) {
            return billingClientWrapper.getCountryCode();
        }

        logger.verbose("getStoreCountryCode - Not connected or billing client is null, returning null");
        ErrorReporting.getCurrent().log("ProviderGoogle.getStoreCountryCode() - " +
                "Not connected or billing client is null");
        return null;
    }

    @Override
    public int getReceivedProductsCount() {
        return productsStorage.getReceivedProductsCount();
    }

    @Override
    protected void onInitialization() {
        // Order matters: the wrapper is created before the state handler and request handler that
        // take it, and productsStorage before the purchase handler. The casts require diagnostics
        // to be a ProviderDiagnosticsGoogle, which createDiagnostics returns.
        if (billingClientWrapperFactory == null) {
            billingClientWrapperFactory = new BillingClientWrapperFactory();
        }

        if (billingClientWrapper == null) {
            billingClientWrapper = billingClientWrapperFactory.create(mainActivity, this);
            // connectInternal repeats this config copy for every replacement wrapper.
            billingClientWrapper.config = config;
        }

        if (billingClientStateHandler == null) {
            billingClientStateHandler = new BillingClientStateHandler(billingClientWrapper, this,
                    (ProviderDiagnosticsGoogle) diagnostics);
        }
        if (productsStorage == null) {
            productsStorage = new ProductsStorage();
        }
        if (requestHandler == null) {
            requestHandler = new GoogleRequestHandler(callbacks, mainActivity, this,
                    billingClientWrapper, this, billingClientStateHandler,
                    diagnostics.getStorePackageVersion(), (ProviderDiagnosticsGoogle) diagnostics);
        }
        if (purchaseHandler == null) {
            purchaseHandler = new PurchaseHandler(productsStorage, callbacks);
        }
        ((ProviderDiagnosticsGoogle) diagnostics).verifyGoogleBillingSetupBeforeConnect();
    }

    @Override
    protected String getStorePackageName() {
        // Package name of the Play Store app.
        return "com.android.vending";
    }

    @Override
    protected ProviderDiagnostics createDiagnostics() {
        return new ProviderDiagnosticsGoogle(mainActivity, apiAvailability);
    }

    @Override
    public void connect() {
        logger.debug("connect - connecting");
        // With a request in progress on a connected client, connect returns without any callback,
        // so the caller gets no connect-success event.
        if (requestHandler.getCurrentRequest() != null && isBillingClientConnected()) {
            logger.verbose("connect - Another request " + requestHandler.getCurrentRequest().getName() +
                    " is currently in progress.");
            return;
        }

        // An already-connected client skips startConnection: the state is set to CONNECTED and
        // success is reported at once.
        if (isBillingClientConnected()) {
            logger.verbose("connect - Client is already connected.");
            billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.CONNECTED);
            callbacks.onProviderConnectSuccess();
            return;
        }

        billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.CONNECTING);

        connectInternal();
    }

    /**
     * Shared by connect and tryReconnect. A CONNECTING or CONNECTED wrapper is kept, and only a
     * CLOSED or DISCONNECTED one is replaced. The state handler is then passed as the connection
     * listener.
     */
    private void connectInternal() {
        logger.debug("connectInternal - connecting");
        // Create a new billing client only if the current one is closed or disconnected
        if (billingClientWrapper.getConnectionState() ==
                BillingClient.ConnectionState.CLOSED ||
                billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            // the BillingClient is tied to the current Activity context, so a fresh
            // instance is created after a disconnect
            BillingClientWrapper wrapper = billingClientWrapperFactory.create(mainActivity, this);
            wrapper.config = config;
            billingClientWrapper = wrapper;
            requestHandler.setBillingClientWrapper(billingClientWrapper);
            billingClientStateHandler.setBillingClientWrapper(billingClientWrapper);
        }

        logger.verbose("connectInternal - new billing client: " + billingClientWrapper);
        // Called even when the wrapper was kept.
        requestHandler.updateBillingClientWrapper(billingClientWrapper);
        logger.verbose("connectInternal - starting connection");
        billingClientWrapper.startConnection(billingClientStateHandler);
    }

    @Override
    public void onBillingClientSetupFinished(boolean isReconnect) {
        if (requestHandler.getCurrentRequest() != null) {
            requestHandler.executeCurrentRequest();
        } else if (!isReconnect) {
            callbacks.onProviderConnectSuccess();
        }

        ((ProviderDiagnosticsGoogle) diagnostics).verifyGoogleBillingSetupAfterConnect(
                billingClientWrapper);
    }

    @Override
    public void onBillingClientSetupFailed(PaymentError paymentError, boolean isReconnect) {
        if (requestHandler.getCurrentRequest() != null) {
            requestHandler.abortCurrentRequest(paymentError);
        } else if (!isReconnect) {
            callbacks.onProviderConnectFailed(paymentError);
        }
    }

    @Override
    public void tryReconnect() {
        billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.RECONNECTING);
        reconnectCount++;
        ErrorReporting.getCurrent().setCustomKey("ProviderGoogleReconnectCount",
                String.valueOf(reconnectCount));
        connectInternal();
    }

    @Override
    public void disconnect() {
        logger.verbose("Disconnecting provider");
        billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.DISCONNECTED);

        requestHandler.abortCurrentRequest(new PaymentError(ErrorCodes.PaymentStoreNotConnectedError,
                "Provider::disconnect - Abort " + requestHandler.getCurrentRequestDebugName()));
        billingClientWrapper.endConnection();
    }

    @Override
    public void onBillingClientDisconnected() {

    }

    @Override
    public void requestProducts(List<String> productIds) {
        // Subscriptions are included only when the store supports them and
        // shouldRequestSubscriptions is set.
        requestHandler.requestProducts(productIds, isSubscriptionsSupported() &&
                shouldRequestSubscriptions);
    }

    @Override
    public void requestPendingPurchases() {
        requestHandler.requestPendingPurchases(
                isSubscriptionsSupported() && shouldRequestSubscriptions);
    }

    @Override
    public void purchase(PaymentPurchase paymentPurchase) {
        // Delegates with no PaymentProduct.
        purchase(paymentPurchase, null);
    }

    @Override
    public void purchase(PaymentPurchase paymentPurchase, PaymentProduct product) {
        logger.debug("purchase - purchasing: " + paymentPurchase.toString());
        final String productIdentifier = paymentPurchase.getProductIdentifier();
        // Details come from what onProductDetailsUpdate stored. The returned PurchaseRequest is
        // registered as active so that onPurchasesUpdated can route later updates to it.
        ProductDetails productToPurchase = productsStorage.getProductDetail(productIdentifier);
        PurchaseRequest purchase = requestHandler.purchase(paymentPurchase, productToPurchase,
                product);
        purchaseHandler.setActivePurchaseRequest(purchase);
    }

    @Override
    public void onAddPendingPurchase(Purchase purchase) {
        purchaseHandler.addPendingPurchase(purchase);
    }

    @Override
    public void onReceivePendingPurchases(List<Purchase> pendingPurchases) {
        // The purchase handler turns the raw store purchases into PendingPurchase objects before
        // they are reported.
        final List<PendingPurchase> handledPendingPurchases =
                purchaseHandler.getPendingPurchases(pendingPurchases);
        callbacks.onProviderPendingPurchasesRequestSuccess(handledPendingPurchases);
    }

    @Override //PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        logger.debug("onPurchasesUpdated - Billing result: " + responseCode);

        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null ||
                purchases.isEmpty()) {
            logger.verbose("ProviderGoogle::onPurchaseUpdated - Google purchase response code: " +
                    responseCode + " - List of purchases: " + purchases + " " +
                    billingResult.getDebugMessage());

            purchaseHandler.updateActivePurchaseRequest(billingResult, purchases);
            return;
        }

        // The first three branches each end the whole call, so later purchases in the list are
        // examined only while earlier ones fall through to the final branch.
        for (final Purchase purchase : purchases) {
            logger.verbose("onPurchasesUpdated - resolving purchase for: " + purchase.toString());

            if (purchaseHandler.pendingPurchasesContains(purchase)) {
                purchaseHandler.handlePendingPurchaseUpdate(purchase);
                return;
            }

            // The current PurchaseRequest receives the whole list, not just this purchase.
            if (requestHandler.getCurrentRequest() instanceof PurchaseRequest) {
                ((PurchaseRequest) requestHandler.getCurrentRequest()).onPurchaseUpdated(billingResult, purchases);
                return;
            }

            if (purchaseHandler.updateActivePurchaseRequest(billingResult, purchases)) {
                return;
            }

            // Last resort: when no pending purchase matches either, a failure is reported with a
            // null second argument, and the loop moves on to the next purchase.
            if (!purchaseHandler.handlePendingPurchaseUpdate(purchase)) {
                callbacks.onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError,
                        "Update for purchase received but no pending or active purchase found " +
                                "for: " + purchase), null);
            }
        }
    }

    @Override
    public void consume(PaymentPurchase purchaseToConsume) {
        requestHandler.consume(purchaseToConsume);
    }

    @Override
    public void onPurchaseFailed(PaymentPurchase paymentPurchase) {
        // Clears the active purchase request so later updates are no longer matched to it.
        purchaseHandler.resetActivePurchaseRequest();
    }

    @Override
    public boolean canConsumePurchase(final PaymentPurchase paymentPurchase) {
        return isProviderReceiptValid(paymentPurchase.providerReceipt)
                || paymentPurchase.isExternalPurchase;
    }

    private boolean isProviderReceiptValid(final ProviderReceipt providerReceipt) {
        if (providerReceipt == null) {
            return false;
        }

        final boolean isTokenEmpty = StringUtils.isEmpty(providerReceipt.token);
        final boolean isSignatureEmpty = StringUtils.isEmpty(providerReceipt.signature);
        final boolean isIdEmpty = StringUtils.isEmpty(providerReceipt.id);

        return !isIdEmpty && !isTokenEmpty && !isSignatureEmpty;
    }

    @Override //ProductUpdateListener
    public void onProductListUpdate(List<PaymentProduct> products) {
        productsStorage.setProducts(products);
    }

    @Override
    public void onProductDetailsUpdate(Map<String, ProductDetails> productDetails) {
        productsStorage.setProductDetails(productDetails);
    }
}
