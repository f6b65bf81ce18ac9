// Stand-in for Google Play Billing Library 8.3.0 (not the project's code): only the members the
// project calls, with 8.3.0's signatures; PlayStoreConsole is the store behind it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * The app's connection to the store's billing service. It connects when the Play Store app is
 * installed on the device, and answers every listener on the main looper.
 */
public class BillingClient {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    final Context context;
    final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTING;
        post(() -> {
            boolean storeInstalled;
            try {
                context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
                storeInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                storeInstalled = false;
            }
            connectionState = storeInstalled ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            stateListener.onBillingSetupFinished(storeInstalled ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.BILLING_UNAVAILABLE, "The Play Store app is not installed."));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BillingResult isFeatureSupported(String feature) {
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature);
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /** The config has the country of the device's locale. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        if (notReady()) {
            post(() -> configListener.onBillingConfigResponse(disconnected(), null));
            return;
        }
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        post(() -> configListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        if (notReady()) {
            post(() -> detailsListener.onProductDetailsResponse(disconnected(), null));
            return;
        }
        QueryProductDetailsResult details = PlayStoreConsole.queryProducts(params.productList);
        post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** The owned purchases of the type that are not consumed, pending ones among them. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        if (notReady()) {
            post(() -> purchasesListener.onQueryPurchasesResponse(disconnected(), null));
            return;
        }
        List<Purchase> owned = PlayStoreConsole.ownedPurchases(params.productType);
        post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /** The outcome arrives through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (notReady()) {
            return disconnected();
        }
        PlayStoreConsole.launch(this, params);
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = notReady() ? BillingResponseCode.SERVICE_DISCONNECTED : PlayStoreConsole.consume(params.purchaseToken);
        post(() -> consumeListener.onConsumeResponse(result(code, ""), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        int code = notReady() ? BillingResponseCode.SERVICE_DISCONNECTED : PlayStoreConsole.acknowledge(params.purchaseToken);
        post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private boolean notReady() {
        return connectionState != ConnectionState.CONNECTED;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.");
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRODUCT_DETAILS = "fff";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
