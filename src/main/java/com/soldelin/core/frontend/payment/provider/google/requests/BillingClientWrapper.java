package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.soldelin.core.frontend.payment.ErrorReporter;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Wrapper class that simplifies access to Google's BillingClient.
 */
public class BillingClientWrapper {

    private final ErrorReporter errorReporter;
    private final BillingClient billingClient;
    /**
     * Holds the last country code returned by a successful billing-config fetch. It stays null
     * until then and keeps its previous value when a later fetch fails.
     */
    private String cachedCountryCode;
    public PaymentConfig config;

    /**
     * Constructor. Use this to create an instance of the class.
     *
     * @param context  The context to be used to instantiate a BillingClient.
     * @param listener The listener that will receive notification of updates to the user's Google-
     *                 related purchases.
     */
    public BillingClientWrapper(@NonNull Activity context, @NonNull PurchasesUpdatedListener listener) {

        this.errorReporter = ErrorReporting.getCurrent();
        this.cachedCountryCode = null;
        // The client is built on the application context rather than the activity. Pending
        // purchases are enabled for one-time products only, so those can report a PENDING state
        // that PurchaseHandler later filters.
        this.billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .setListener(listener)
                .build();
    }

    /**
     * Start a connection to Google Billing.
     */
    public void startConnection(@NonNull final BillingClientStateListener billingClientStateListener) {
        // The caller's listener is wrapped rather than passed through: disconnection is forwarded
        // at once, while setup completion is held back until the country-code fetch finishes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingClientStateListener.onBillingServiceDisconnected();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The fetch runs whatever the setup result is, and the original BillingResult is
                // forwarded unchanged once the future completes. Because fetchCountryCode also
                // completes on failure, the caller is notified in both cases.
                fetchCountryCode().thenRun(() -> {
                    billingClientStateListener.onBillingSetupFinished(billingResult);
                });
            }
        });

        errorReporter.log("BillingClientWrapper.startConnection()");
    }

    public void endConnection() {
        billingClient.endConnection();

        errorReporter.log("BillingClientWrapper.endConnection()");
    }

    /**
     * Returns the billing client's connection state.
     */
    public int getConnectionState() {
        // The value is one of BillingClient.ConnectionState's int constants, such as CONNECTED or
        // DISCONNECTED.
        return billingClient.getConnectionState();
    }

    public void queryPurchasesAsync(@BillingClient.ProductType String productType, PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        billingClient.queryPurchasesAsync(params, listener);
    }

    public void queryProductDetailsAsync(@NonNull List<String> productIds, @BillingClient.ProductType String productType,
                                         ProductDetailsResponseListener listener) {
        // Every id is queried with the same product type, so in-app products and subscriptions
        // need separate calls.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Only a single product is sent per flow. The returned result tells whether the flow could be
     * launched, while the purchase itself is reported to the constructor's
     * PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails product, PaymentSession session) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = createProductDetailsParams(product);

        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        // The session id ends up as the fourth comma field of the account id, which is what lets a
        // later queried purchase be tied back to this payment session.
        setObfuscatedAccountIdWithCustomData(billingFlowParams, session);

        return billingClient.launchBillingFlow(activity, billingFlowParams.build());
    }

    /**
     * Replaces the subscription identified by oldPurchaseProductId and oldPurchaseToken with the
     * given one. The old token goes into SubscriptionUpdateParams and the old product id into the
     * replacement params.
     */
    public BillingResult startUpdateSubscription(Activity activity,
                                                 ProductDetails subscription,
                                                 String oldPurchaseProductId,
                                                 String oldPurchaseToken) {
        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams subscriptionProductReplacementParams =
                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                        .setOldProductId(oldPurchaseProductId)
                        // The replacement takes effect immediately, and the remaining time will be
                        // carried over to the next billing cycle.
                        .setReplacementMode(BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.ReplacementMode.WITHOUT_PRORATION)
                        .build();

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(subscription)
                .setSubscriptionProductReplacementParams(subscriptionProductReplacementParams);

        // As in getProductDetailsBuilder, the last subscription offer of the new product is
        // chosen. With no offers, the token is simply left unset.
        String offerToken = extractOfferTokenFromSubscription(subscription);
        if (offerToken != null) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParamsBuilder.build());

        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .build();

        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setSubscriptionUpdateParams(subscriptionUpdateParams);
        // No session is passed here, so the account id has only three fields.
        // PurchaseHandler.recreateSession then parses the whole payload as an integer, fails, and
        // reports the purchase as likely an updated subscription.
        setObfuscatedAccountIdWithCustomData(billingFlowParams, null);

        return billingClient.launchBillingFlow(activity, billingFlowParams.build());
    }

    /**
     * Builds the comma-joined payload of game name, market, player id and, if a session is given,
     * its session id. For example, game "g", market "m", player "p" and session 42 give
     * "g,m,p,42". The first three values must not contain commas, since PurchaseHandler finds the
     * session id as the fourth comma-split field.
     */
    private void setObfuscatedAccountIdWithCustomData(BillingFlowParams.Builder billingFlowParams, PaymentSession session) {
        StringBuilder sb = new StringBuilder("");
        sb.append(config.getGameName());
        sb.append(",");
        sb.append(config.getMarket());
        sb.append(",");
        sb.append(config.getPlayerId());
        if (session != null) {
            sb.append(",");
            sb.append(session.sessionId);
        }
        billingFlowParams.setObfuscatedAccountId(sb.toString());
    }

    private List<BillingFlowParams.ProductDetailsParams> createProductDetailsParams(ProductDetails product) {
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                getProductDetailsBuilder(product)
                        .build();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);
        return productDetailsParamsList;
    }

    private BillingFlowParams.ProductDetailsParams.Builder getProductDetailsBuilder(@NonNull ProductDetails product) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product);

        // Only subscriptions carry offer tokens; one-time products are sent with their product
        // details alone.
        if (product.getProductType().equals(BillingClient.ProductType.SUBS)) {
            String offerToken = extractOfferTokenFromSubscription(product);
            if (offerToken != null) {
                productDetailsParamsBuilder.setOfferToken(offerToken);
            }
        }
        return productDetailsParamsBuilder;
    }

    /**
     * Returns the offer token of the last subscription offer, or null if the product has no subscription offers.
     */
    private String extractOfferTokenFromSubscription(@NonNull ProductDetails product) {
        if (product.getSubscriptionOfferDetails() == null || product.getSubscriptionOfferDetails().isEmpty()) {
            ErrorReporting.getCurrent().log("BillingClientWrapper.extractOfferTokenFromSubscription() - No subscription offers available for product: " + product.getProductId());
            return null;
        }
        // If there are multiple offers, return the LAST offer token.
        final int lastIndex = product.getSubscriptionOfferDetails().size() - 1;
        // For example, with three offers the token at index 2 is used.
        return product.getSubscriptionOfferDetails().get(lastIndex).getOfferToken();
    }

    public int isFeatureSupported(String feature) {
        // Only the response code of the library's BillingResult is returned, so
        // BillingResponseCode.OK means the feature is supported, and the debug message is dropped.
        return billingClient.isFeatureSupported(feature).getResponseCode();
    }

    public void acknowledgePurchase(String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // Acknowledgement is asynchronous, and its outcome arrives only through the given
        // listener.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    public void consumePurchase(String purchaseToken, final ConsumeResponseListener listener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // Consuming is asynchronous and reports through the listener. For one-time products, it
        // also makes the product purchasable again.
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Fetches the country code from Google Billing config.
     *
     * @return A CompletableFuture that completes when the country code is fetched and cached
     */
    private CompletableFuture<String> fetchCountryCode() {
        // The future is completed from inside the billing-config callback and never exceptionally,
        // so the thenRun in startConnection always follows once the callback fires.
        CompletableFuture<String> future = new CompletableFuture<>();
        errorReporter.log("BillingClientWrapper.fetchCountryCodeAsync() - Starting fetch");
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();

        billingClient.getBillingConfigAsync(params, (result, billingConfig) -> {
            errorReporter.log("BillingClientWrapper.fetchCountryCodeAsync() - Result code: " + result.getResponseCode() + " (" + result.getDebugMessage() + ")");
            // A null config with an OK code is treated as a failure and leaves the cached value
            // untouched.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                cachedCountryCode = billingConfig.getCountryCode();

                errorReporter.log("BillingClientWrapper.fetchCountryCodeAsync() - Successfully cached country code: " + cachedCountryCode);
            } else {
                errorReporter.log("BillingClientWrapper.fetchCountryCodeAsync() failed. Response: " + result.getResponseCode() + " Msg: " + result.getDebugMessage());
            }
            // Completes with whatever is cached: the new code on success, otherwise the earlier
            // value or null.
            future.complete(cachedCountryCode);
        });
        return future;
    }

    /**
     * Returns the cached country code that was fetched during connection setup.
     *
     * @return The country code or null if not fetched yet or fetch failed
     */
    public String getCountryCode() {
        return cachedCountryCode;
    }
}
