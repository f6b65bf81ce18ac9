/*
 * Keeps one shared error reporter in a static field. configure installs a non-null reporter and
 * logs that reporting is enabled. getCurrent lazily substitutes a reporter whose methods ignore
 * every call.
 */
package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.logging.Logger;

/**
 * Error reporting helper.
 */
public class ErrorReporting {

  private static ErrorReporter current;

  private ErrorReporting() {
  }

  public static void configure(final ErrorReporter reporter) {
    if (reporter == null) {
      throw new IllegalArgumentException(
          "Reporter must not be null.\nIf you don't want to use error reporting, do not configure it."
      );
    }
    current = reporter;
    Logger.debug(LoggerTag.Initialization, "Error reporting is enabled.");
  }

  public static ErrorReporter getCurrent() {
    if (current == null) {
      // A later configure call still replaces this fallback, so configuring after the first
      // getCurrent still takes effect.
      current = new NoopErrorReporter();
      Logger.debug(LoggerTag.Initialization, "Error reporting is disabled.");
    }
    return current;
  }

  static class NoopErrorReporter implements ErrorReporter {

    private NoopErrorReporter() {
    }

    @Override
    public void log(final String tag) {
    }

    @Override
    public void logNonFatalEvent(final String tag) {
    }

    @Override
    public void setCustomKey(final String key, final String value) {
    }
  }
}
