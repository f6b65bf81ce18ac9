/*
 * Checks that ProviderGoogleUtils.getErrorCode turns each Play Billing response code into the
 * game's own ErrorCodes value. The method is a plain lookup, so the test needs no setup, no
 * Robolectric runner and no shared state.
 */
package com.soldelin.core.frontend.payment.provider.google.utils;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

import org.junit.Test;

public class ProviderGoogleUtilsTest {

    @Test
    public void googleResponseCodesMapToTheGamesErrorCodes() {
        // Timeout, disconnect and service unavailable all map to PaymentStoreNotReachableError. A
        // caller that gets the result cannot tell these three causes apart.
        assertEquals(ErrorCodes.PaymentStoreNotReachableError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.SERVICE_TIMEOUT));
        assertEquals(ErrorCodes.PaymentProviderFeatureNotSupportedError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.FEATURE_NOT_SUPPORTED));
        assertEquals(ErrorCodes.PaymentStoreNotReachableError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.SERVICE_DISCONNECTED));
        assertEquals(ErrorCodes.PaymentProviderUserCancelledError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.USER_CANCELED));
        assertEquals(ErrorCodes.PaymentStoreNotReachableError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.SERVICE_UNAVAILABLE));
        assertEquals(ErrorCodes.PaymentStoreUnavailableError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.BILLING_UNAVAILABLE));
        assertEquals(ErrorCodes.PaymentProductUnavailableError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.ITEM_UNAVAILABLE));
        assertEquals(ErrorCodes.PaymentProviderDeveloperError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.DEVELOPER_ERROR));
        // The generic ERROR response maps to the activity error, not to the unknown error.
        assertEquals(ErrorCodes.PaymentProviderActivityError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.ERROR));
        assertEquals(ErrorCodes.PaymentProviderItemAlreadyOwnedError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.ITEM_ALREADY_OWNED));
        assertEquals(ErrorCodes.PaymentProviderItemNotOwnedError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.ITEM_NOT_OWNED));
        assertEquals(ErrorCodes.PaymentProviderNetworkError, ProviderGoogleUtils.getErrorCode(BillingResponseCode.NETWORK_ERROR));
        // 99 matches none of the constants above, so this reaches the fallback branch: a code the
        // mapping does not list yields PaymentUnknownError instead of failing.
        assertEquals(ErrorCodes.PaymentUnknownError, ProviderGoogleUtils.getErrorCode(99));
    }
}
