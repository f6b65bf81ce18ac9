/*
 * Routes every log call either to the single static sink or, while none is set, to
 * android.util.Log with tag.toString() as the tag. Each level checks the sink on every call, so
 * setting or clearing it takes effect from the next line on.
 */
package com.soldelin.core.frontend.logging;

import android.util.Log;

/**
 * Static logging facade. Lines go to the sink given with setLogger; until then they go to
 * Android's log under the tag's string form.
 */
public final class Logger {
    /**
     * Shared by every caller in the process; null means lines go to Android's log.
     */
    private static LogSink sink;

    private Logger() {
    }

    public static void setLogger(LogSink logSink) {
        // Passing null restores the fallback to Android's log.
        sink = logSink;
    }

    public static void verbose(Object tag, String message) {
        if (sink != null) {
            sink.verbose(tag, message);
        } else {
            // A null tag throws NullPointerException on this path, while a sink receives a null
            // tag unchanged.
            Log.v(tag.toString(), message);
        }
    }

    public static void debug(Object tag, String message) {
        if (sink != null) {
            sink.debug(tag, message);
        } else {
            Log.d(tag.toString(), message);
        }
    }

    public static void warning(Object tag, String message) {
        if (sink != null) {
            sink.warning(tag, message);
        } else {
            Log.w(tag.toString(), message);
        }
    }

    public static void error(Object tag, String message) {
        if (sink != null) {
            sink.error(tag, message);
        } else {
            Log.e(tag.toString(), message);
        }
    }
}
