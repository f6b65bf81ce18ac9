/*
 * Inspects the device through the activity's PackageManager. verifyStoreInstallation answers
 * through the provider callbacks and also remembers the store app's version name, which
 * getStorePackageVersion returns later.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;

/**
 * Checks of the device a provider runs on.
 */
public class ProviderDiagnostics {

    /**
     * Protected, so subclasses can also query the device through the activity.
     */
    protected final Activity mainActivity;
    /**
     * Null until a lookup succeeds. A failed lookup leaves the previous value in place.
     */
    private String storePackageVersion;

    public ProviderDiagnostics(Activity activity) {
        this.mainActivity = activity;
    }

    /**
     * Reports the provider initialized when the store app is installed on the device, and
     * failed with PaymentStoreUnavailableError when it is not.
     */
    public void verifyStoreInstallation(String storePackage, PaymentProviderCallbacks callbacks) {
        try {
            // Flag 0 asks for no extra package data. Only versionName is kept, and it may itself
            // be null.
            storePackageVersion = mainActivity.getPackageManager().getPackageInfo(storePackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            callbacks.onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentStoreUnavailableError,
                    "Store app " + storePackage + " is not installed on this device."));
            return;
        }
        // Reached only when the lookup did not throw, so each call fires exactly one of the two
        // callbacks.
        callbacks.onProviderInitializationSuccess();
    }

    /**
     * @return The version name of the store app found by verifyStoreInstallation, or null.
     */
    public String getStorePackageVersion() {
        return storePackageVersion;
    }
}
