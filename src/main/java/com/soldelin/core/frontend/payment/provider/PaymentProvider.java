package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import org.json.JSONException;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class PaymentProvider implements
        ProviderConnection, ProviderProduct, ProviderPurchase, ProviderSubscriptions {
    protected final LocalLogger logger = new LocalLogger(getClass().getSimpleName());
    public PaymentConfig config;
    /**
     * The provided callbacks set during initialisation. Used to notify application.
     */
    protected PaymentProviderCallbacks callbacks;
    protected Activity mainActivity;
    protected ProviderDiagnostics diagnostics;

    public abstract ReceiptPayload createReceiptPayload(PaymentPurchase purchaseInfo, PaymentConfig config) throws JSONException;

    /**
     * Perform initialisation of necessary state for this provider. Store the provided callbacks for later use
     * when this provider needs to notify the application.
     */
    @Override
    public final void initialize(Activity activity, PaymentProviderCallbacks callbacks) {
        logger.debug("initialize");
        // With null callbacks nothing is stored, so callbacks, mainActivity and diagnostics stay
        // null.
        if (callbacks == null) {
            logger.error("initialize - callback not provided!");
            return;
        }

        this.callbacks = callbacks;
        // The activity must be set before createDiagnostics, because the default implementation
        // reads mainActivity.
        this.mainActivity = activity;
        diagnostics = createDiagnostics();
        diagnostics.verifyStoreInstallation(getStorePackageName(), callbacks);
        // This runs last, so subclasses see callbacks, the activity and diagnostics already set.
        onInitialization();
    }

    protected void onInitialization() {
    }

    /**
     * @return provider name as a string
     */
    public abstract String getProviderName();

    protected ProviderDiagnostics createDiagnostics() { return new ProviderDiagnostics(mainActivity); }

    protected abstract String getStorePackageName();

    /**
     * @return Country code
     */
    public abstract String getStoreCountryCode();
}
