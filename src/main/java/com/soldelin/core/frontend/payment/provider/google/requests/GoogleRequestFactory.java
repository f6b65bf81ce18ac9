/*
 * Maps a request type to a freshly built Google request object bound to the given
 * BillingClientWrapper and the shared GoogleRequestHandler. The store package version given to the
 * constructor goes only to the product-list request, and the diagnostics go only to the
 * pending-purchases request.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import androidx.annotation.NonNull;

import com.soldelin.core.frontend.payment.provider.google.ProviderDiagnosticsGoogle;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.GoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.ConsumeRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PendingPurchasesRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.RequestProductsRequest;

public class GoogleRequestFactory {

    private final GoogleRequestHandler googleRequestCallbacks;
    private final String storePackageVersion;
    private final ProviderDiagnosticsGoogle diagnostics;

    public GoogleRequestFactory(@NonNull GoogleRequestHandler googleRequestCallbacks, @NonNull String storePackageVersion, @NonNull ProviderDiagnosticsGoogle diagnostics) {
        this.googleRequestCallbacks = googleRequestCallbacks;
        this.storePackageVersion = storePackageVersion;
        this.diagnostics = diagnostics;
    }

    /**
     * Each call returns a new instance, so requests are never shared between calls.
     */
    @NonNull
    public GoogleRequest create(@NonNull GoogleRequestType type, @NonNull BillingClientWrapper wrapper) {

        switch (type) {
            case PURCHASE:
                return new PurchaseRequest(wrapper, googleRequestCallbacks);
            case CONSUME:
                return new ConsumeRequest(wrapper, googleRequestCallbacks);
            case GET_PRODUCTS:
                return new RequestProductsRequest(wrapper, googleRequestCallbacks, storePackageVersion);
            case GET_PENDING:
                return new PendingPurchasesRequest(wrapper, googleRequestCallbacks, diagnostics);
            // All four current constants have a case. A constant added to the enum without one
            // lands here and throws IllegalArgumentException carrying its name.
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    /**
     * Each constant corresponds to exactly one case in create.
     */
    public enum GoogleRequestType {
        PURCHASE,
        CONSUME,
        GET_PRODUCTS,
        GET_PENDING
    }
}
