/*
 * Maps Google's ProductDetails to the game's PaymentProduct. The product type decides where the
 * price comes from. When no offer is present the result has an empty price text, a 0 price and an
 * empty currency.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.List;

public final class ProductConverter {

    /**
     * Google gives prices in micros, a millionth of the currency unit, so one cent is 10,000
     * micros.
     */
    private static final long MICROS_PER_CENT = 10_000L;

    private ProductConverter() {
    }

    /**
     * A one-time product takes the price of its purchase offer. A subscription takes the last
     * pricing phase (the recurring price) of its last offer, the one BillingClientWrapper buys.
     */
    public static PaymentProduct toPaymentProduct(ProductDetails details) {
        String formattedPrice = "";
        long priceMicros = 0;
        String currencyCode = "";
        // Any type other than SUBS, including INAPP, takes the one-time branch below.
        final boolean isSubscription = BillingClient.ProductType.SUBS.equals(details.getProductType());
        if (isSubscription) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            // A subscription without offers keeps the empty defaults instead of failing.
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases =
                        offers.get(offers.size() - 1).getPricingPhases().getPricingPhaseList();
                // For example, with phases of a free trial followed by 4.99 a month, this picks
                // the 4.99 phase.
                ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                formattedPrice = phase.getFormattedPrice();
                priceMicros = phase.getPriceAmountMicros();
                currencyCode = phase.getPriceCurrencyCode();
            }
        } else if (details.getOneTimePurchaseOfferDetails() != null) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            formattedPrice = offer.getFormattedPrice();
            priceMicros = offer.getPriceAmountMicros();
            currencyCode = offer.getPriceCurrencyCode();
        }
        return new PaymentProduct(details.getProductId(), details.getTitle(), details.getDescription(),
                formattedPrice, (int) (priceMicros / MICROS_PER_CENT), currencyCode, isSubscription);
    }
}
