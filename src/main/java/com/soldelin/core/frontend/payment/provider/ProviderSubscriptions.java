/*
 * Lets the service ask whether subscriptions are supported and switch requesting them on or off.
 */
package com.soldelin.core.frontend.payment.provider;

public interface ProviderSubscriptions {
    boolean isSubscriptionsSupported();

    void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions);
}
