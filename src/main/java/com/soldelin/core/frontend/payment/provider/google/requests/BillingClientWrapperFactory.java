/*
 * Puts the wrapper's constructor behind an instance method, so callers that create wrappers can be
 * given a different factory.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Makes a new BillingClientWrapper for each (re)connection.
 */
public class BillingClientWrapperFactory {
    public BillingClientWrapper create(Activity activity, PurchasesUpdatedListener listener) {
        return new BillingClientWrapper(activity, listener);
    }
}
