/*
 * Builds diagnostic text and crash-report keys for the Google Play billing connection.
 * getErrorMessage joins a billing result's code name, its debug message, a fixed English hint and
 * the current Play Services status into one pipe-separated string, and getUserSuggestionLocaKey
 * maps the same response codes to localisation keys. The setup checks run in two steps.
 * verifyGoogleBillingSetupBeforeConnect records Play Services availability on the current
 * ErrorReporter. verifyGoogleBillingSetupAfterConnect stores the connected wrapper that
 * reportFeature queries, so feature reporting works only after that call.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soldelin.core.frontend.payment.ErrorReporter;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocaKey;
import com.soldelin.core.frontend.payment.provider.ProviderDiagnostics;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;

public class ProviderDiagnosticsGoogle extends ProviderDiagnostics {

    private final GoogleApiAvailability apiAvailability;
    /**
     * Null until verifyGoogleBillingSetupAfterConnect assigns it; reportFeature is reached only
     * through that method, after the assignment.
     */
    private BillingClientWrapper billingClientWrapper;

    public ProviderDiagnosticsGoogle(Activity activity, GoogleApiAvailability apiAvailability) {
        super(activity);
        this.apiAvailability = apiAvailability;
    }

    /**
     * Each part is followed by " |" with no space before the next label. For example, a
     * NETWORK_ERROR result yields "...Suggestion: Check your internet connection and try again.
     * |Play Services available: ..." and ends with the numeric code. The Play Services status is
     * queried anew on every call.
     */
    public String getErrorMessage(BillingResult billingResult) {
        return "BillingResult: " + BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode()) + " |" +
                "Message: " + billingResult.getDebugMessage() + " |" +
                "Suggestion: " + getUserSuggestion(billingResult.getResponseCode()) + " |" +
                "Play Services available: " + getGooglePlayServiceStatusMessage() + " |" +
                "Response code: " + billingResult.getResponseCode();
    }

    /**
     * Three connection-type codes share one hint, BILLING_UNAVAILABLE gets a setup checklist, and
     * any other code yields "<None>". The grouping matches getUserSuggestionLocaKey case for case.
     */
    private String getUserSuggestion(final int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "Check your internet connection and try again.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Are you logged into the Play Store? Is the Play Store enabled and up-to-date? " +
                        "Are you in a supported country? Do you have a valid payment method registered with Google Play?";
            default:
                return "<None>";
        }
    }

    /**
     * Returns null instead of a key for codes without a hint, so callers must check before looking
     * up any text.
     */
    LocaKey getUserSuggestionLocaKey(final int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return LocaKey.Google_StoreConnectFailed_CheckNetwork;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return LocaKey.Google_StoreConnectFailed_CheckSetup;
            default:
                return null;
        }
    }

    /**
     * Asks for availability on each call and formats the library's error string followed by the
     * raw status in parentheses; a status of 0 ends the text with " (0)".
     */
    private String getGooglePlayServiceStatusMessage() {
        final int status = apiAvailability.isGooglePlayServicesAvailable(mainActivity);
        return apiAvailability.getErrorString(status) + " (" + status + ")";
    }

    /**
     * Does nothing when no availability instance was supplied. Otherwise it records the library
     * version, the Play Services version code and the current status as custom keys.
     */
    public void verifyGoogleBillingSetupBeforeConnect() {
        if (apiAvailability != null) {
            final ErrorReporter reporter = ErrorReporting.getCurrent();
            reporter.setCustomKey("Google Billing Client Version", "8.3.0");
            reporter.setCustomKey("Google Play Services Version Code",
                    String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE));

            final int googlePlayStoreAvailable = apiAvailability.isGooglePlayServicesAvailable(mainActivity);
            reporter.setCustomKey("GoogleApiAvailabilityPlayServicesStatus",
                    getGooglePlayServiceStatusMessage());
            // The user-resolvable flag is recorded only when Play Services report a status other
            // than SUCCESS.
            if (googlePlayStoreAvailable != ConnectionResult.SUCCESS) {
                reporter.setCustomKey("GoogleApiAvailabilityUserResolvable",
                        String.valueOf(apiAvailability.isUserResolvableError(googlePlayStoreAvailable)));
            }
        }
    }

    /**
     * Must run before reportFeature, because it sets the wrapper that reportFeature queries. Each
     * feature is written under "BillingClientFeature_" plus its suffix, for example
     * "BillingClientFeature_Subs".
     */
    public void verifyGoogleBillingSetupAfterConnect(BillingClientWrapper wrapper) {
        this.billingClientWrapper = wrapper;
        reportFeature("Subs", BillingClient.FeatureType.SUBSCRIPTIONS);
        reportFeature("SubsUpdate", BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
        reportFeature("ProductDetails", BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    /**
     * Records the name of the response code returned by isFeatureSupported, so a supported feature
     * shows the name of OK rather than a boolean.
     */
    private void reportFeature(String suffix, String feature) {
        final String featureName = "BillingClientFeature_" + suffix;
        final int featureSupport = billingClientWrapper.isFeatureSupported(feature);
        ErrorReporting.getCurrent().setCustomKey(featureName,
                BillingClientUtility.getBillingResponseCodeName(featureSupport));
    }

}
