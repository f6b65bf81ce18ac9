/*
 * Severity levels in ascending order; CoreLogger filters by their ordinals.
 */
package com.soldelin.core.corelogger;

public enum LogLevel {
  Verbose,
  Log,
  Info,
  Warning,
  Error
}
