/*
 * Prefixes every message with a fixed prefix and ": ", then passes it with a fixed tag to the
 * shared Logger; the overload taking a Throwable writes to Android's Log instead, using the tag's
 * string form.
 */
package com.soldelin.core.frontend.payment;

import android.util.Log;

import com.soldelin.core.frontend.logging.Logger;

/**
 * Wrapper for logging internal log messages.
 */
public class LocalLogger {

  private final Object tag;
  private final String prefix;

  public LocalLogger(final String name) {
    // The name serves as both tag and prefix.
    this(name, name);
  }

  public LocalLogger(final Object tag, final String prefix) {
    this.tag = tag;
    this.prefix = prefix;
  }

  public void verbose(final String message) {
    Logger.verbose(tag, prefix + ": " + message);
  }

  public void debug(final String message) {
    Logger.debug(tag, prefix + ": " + message);
  }

  public void warning(final String message) {
    Logger.warning(tag, prefix + ": " + message);
  }

  public void error(final String message) {
    Logger.error(tag, prefix + ": " + message);
  }

  public void error(final String message, final Throwable t) {
    Log.e(tag.toString(), prefix + ": " + message, t);
  }
}
