/*
 * Debug helper that writes a Bundle's contents to the web view log.
 */
package com.soldelin.core.frontend.webview.utility;

import android.os.Bundle;

import com.soldelin.core.frontend.webview.logger.Logger;

public final class CoreWebViewUtils {
    private CoreWebViewUtils() {
    }

    /**
     * Logs each key of the bundle with its value. A null bundle logs that there is none.
     */
    public static void printBundleKeys(Bundle bundle) {
        if (bundle == null) {
            Logger.verbose("Bundle is null.");
            return;
        }
        // Values become text through string concatenation, so a null value prints as null.
        for (String key : bundle.keySet()) {
            Logger.verbose("Bundle key: " + key + " value: " + bundle.get(key));
        }
    }
}
