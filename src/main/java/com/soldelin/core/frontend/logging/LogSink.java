/*
 * Lets the host replace Android's log. Each method matches one static Logger level and receives
 * the caller's tag object as it was passed.
 */
package com.soldelin.core.frontend.logging;

/**
 * Receives the lines written through Logger once it is set with Logger.setLogger.
 */
public interface LogSink {
    void verbose(Object tag, String message);

    void debug(Object tag, String message);

    void warning(Object tag, String message);

    void error(Object tag, String message);
}
