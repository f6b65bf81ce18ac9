/*
 * Turns a billing response code into the name of its library constant.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public final class BillingClientUtility {

    private BillingClientUtility() {
    }

    /**
     * @return The name of a billing response code, e.g. "ITEM_ALREADY_OWNED" for 7, or
     * "UNKNOWN(99)" for a code the library does not define.
     */
    public static String getBillingResponseCodeName(int responseCode) {
        // The case labels are the library's compile-time constants, so each name follows the
        // constant's value. Their order does not matter, because each value appears once. The
        // default turns any code outside this list into text instead of failing, so the method
        // always returns a string.
        switch (responseCode) {
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                return "UNKNOWN(" + responseCode + ")";
        }
    }
}
