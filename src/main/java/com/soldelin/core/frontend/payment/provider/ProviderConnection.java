/*
 * Groups the calls that set up a provider and manage its connection; initialize is the only one
 * that receives the activity and the callbacks.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;

public interface ProviderConnection {
    void initialize(Activity activity, PaymentProviderCallbacks callbacks);

    void connect();

    void disconnect();

    boolean isConnected();
}
