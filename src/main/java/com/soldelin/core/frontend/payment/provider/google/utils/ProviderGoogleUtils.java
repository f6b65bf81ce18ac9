/*
 * Holds the one static translation from Google Play Billing response codes to the game's
 * ErrorCodes, used when building errors from failed billing calls.
 */
package com.soldelin.core.frontend.payment.provider.google.utils;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

/**
 * Only static helpers; the private constructor keeps it from being instantiated.
 */
public final class ProviderGoogleUtils {

    private ProviderGoogleUtils() {
    }

    /**
     * Maps a Google billing response code to the error code the game knows. Codes without a
     * match, OK among them, give PaymentUnknownError.
     */
    public static ErrorCodes getErrorCode(int responseCode) {
        // Several codes share one error. The timeout, disconnected and unavailable service states
        // all mean the store could not be reached.
        switch (responseCode) {
            case BillingResponseCode.SERVICE_TIMEOUT:
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return ErrorCodes.PaymentStoreNotReachableError;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return ErrorCodes.PaymentProviderFeatureNotSupportedError;
            // PurchaseRequest reports a cancel before it maps any code, so there this case is
            // never reached. Other callers that map a cancel get this error.
            case BillingResponseCode.USER_CANCELED:
                return ErrorCodes.PaymentProviderUserCancelledError;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return ErrorCodes.PaymentStoreUnavailableError;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return ErrorCodes.PaymentProductUnavailableError;
            case BillingResponseCode.DEVELOPER_ERROR:
                return ErrorCodes.PaymentProviderDeveloperError;
            // ERROR, the library's generic failure, maps to the activity error.
            case BillingResponseCode.ERROR:
                return ErrorCodes.PaymentProviderActivityError;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return ErrorCodes.PaymentProviderItemAlreadyOwnedError;
            case BillingResponseCode.ITEM_NOT_OWNED:
                return ErrorCodes.PaymentProviderItemNotOwnedError;
            case BillingResponseCode.NETWORK_ERROR:
                return ErrorCodes.PaymentProviderNetworkError;
            default:
                return ErrorCodes.PaymentUnknownError;
        }
    }
}
