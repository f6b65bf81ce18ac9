/*
 * Static logging for the web view code, writing at verbose, warning or error level.
 */
package com.soldelin.core.frontend.webview.logger;

import android.util.Log;

/**
 * Writes the web view's lines to Android's log.
 */
public final class Logger {
    /**
     * Every line shares this tag, so filtering the log by it shows only the web view's lines.
     */
    private static final String TAG = "CoreWebView";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
