// Stand-in for Google Play services' GoogleApiAvailability (not the project's code): it answers
// from the device, SUCCESS when the package com.google.android.gms is installed there and
// SERVICE_MISSING when it is not.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    /** The Play services client version this stand-in answers for. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation counts here; the library also answers codes such as
            // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED, which this stub never returns.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public final String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /** A missing Play services app is one the user can install. */
    public final boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
