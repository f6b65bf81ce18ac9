package com.soldelin.core.frontend.payment;

/**
 * The game's crash and error reporting, handed in with ErrorReporting.configure.
 */
public interface ErrorReporter {
  /** Adds a line to the log that goes with the next report. */
  void log(String tag);

  /** Reports an event that is an error but did not crash the game. */
  void logNonFatalEvent(String tag);

  /** Sets a key that goes with every later report. */
  void setCustomKey(String key, String value);
}
