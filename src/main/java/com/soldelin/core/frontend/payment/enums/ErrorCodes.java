package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.EnumGsonTypeAdapter;

/**
 * Each constant carries a fixed numeric code, grouped by tens (20s store, 30s product, 40s wallet,
 * 100s provider). Codes are not contiguous, so map by getValue(), never by ordinal().
 */
public enum ErrorCodes implements EnumGsonTypeAdapter {
    /**
     * Code 0 is the catch-all when no more specific code applies.
     */
    PaymentUnknownError(0),

    /**
     * Payment plugin config is invalid
     */
    PaymentConfigurationInvalidError(10),

    /**
     * Payment store is not reachable, service is disconnected, has maintenance, or store itself is unavailable
     */
    PaymentStoreNotReachableError(20),

    /**
     * System is in invalid state
     */
    PaymentStoreAlreadyConnectedError(21),

    /**
     * System is in invalid state
     */
    PaymentStoreNotConnectedError(22),

    /**
     * Store is unavailable or in not ready state
     */
    PaymentStoreUnavailableError(23),

    /**
     * Google Service is in invalid state
     */
    PaymentStoreConnectionRequestInProgressError(24),

    /**
     * If user cannot open iTunes account
     */
    PaymentStoreAccountNotFoundError(25),

    /**
     * Cannot find product details in local cache. API "init" should be called again!
     */
    PaymentProductNotCachedError(30),

    /**
     * Product is not available at this moment.
     */
    PaymentProductUnavailableError(31),

    /**
     * Product is invalid
     */
    PaymentProductInvalidError(32),

    /**
     * There is already a purchase in progress of this product. Rare case.
     */
    PaymentPurchaseAlreadyInProgressError(33),

    /**
     * Cannot create session from current state
     */
    PaymentWalletCreateSessionError(40),

    /**
     * Cannot validate receipt
     */
    PaymentWalletReceiptValidationError(41),

    /**
     * Cannot update state
     */
    PaymentWalletUpdateSessionError(42),

    /**
     * Cannot retrieve session from current state
     */
    PaymentWalletGetSessionError(43),

    /**
     * PaymentProvider has not been initialised correctly. Cannot request item without connected provider.
     */
    PaymentProductRequestError(50),

    /**
     * There is already product request in progress. Result will be returned in the callback.
     */
    PaymentProductRequestInProgressError(51),

    /**
     * Serialization error
     */
    PaymentJsonSerializationError(60),

    /**
     * There is already a request for retrieving pending purchases in progress.
     * Result will be returned in the callback.
     */
    PaymentPendingPurchaseRequestInProgressError(70),

    /**
     * Consumption failed because this purchase is consumed already.
     * Result will be returned in the callback.
     */
    PaymentConsumeAlreadyInProgressError(80),

    /**
     * Errors reported to be related to internal logic on the Android SDK level.
     * Should not be seen in development stage
     */
    PaymentProviderActivityError(100),

    /**
     * Errors reported to be related to developers mistake or backend configuration.
     * Should not be seen in development stage
     */
    PaymentProviderDeveloperError(110),

    PaymentProviderApiNotSupportedError(111),

    /**
     * Payments feature is not supported in this country, with this store, or this store`s version
     */
    PaymentProviderFeatureNotSupportedError(112),

    /**
     * User cancelled payment process in the payment form
     */
    PaymentProviderUserCancelledError(113),

    /**
     * There is a pending request in progress.
     */
    PaymentProviderRequestInProgressError(114),

    /**
     * User already owns this product and must consume it before trying to buy again
     */
    PaymentProviderItemAlreadyOwnedError(120),

    /**
     * User should buy this product before quering it`s details
     */
    PaymentProviderItemNotOwnedError(121),

    /**
     * Pending payments are not supported
     */
    PaymentProviderPendingPurchaseError(122),

    /**
     * Result was not delivered thanks to network problems. There is a chance payment was successfull
     */
    PaymentProviderNetworkError(123),

    PaymentAmazonPurchaseFailedOrUserCancelledError(131),
    /**
     * The semicolon on its own line lets new constants be appended without touching the line
     * above.
     */
    ;

    /**
     * Enum constants are process-wide singletons, so a setValue call changes the code for every
     * user of that constant.
     */
    private int value;

    /**
     * The constructor goes through setValue so the stored code and the adapter's setter share one
     * path.
     */
    ErrorCodes(int value) { setValue(value); }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }
}
