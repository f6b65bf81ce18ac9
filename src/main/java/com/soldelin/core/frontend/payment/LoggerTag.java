/*
 * Passed as the logging facade's tag object; toString gives each constant's name.
 */
package com.soldelin.core.frontend.payment;

/**
 * Tags of the lines written through the logging facade; each line is written under its tag's
 * name.
 */
public enum LoggerTag {
  Initialization,
  Tracking,
  SessionStorage,
  Provider
}
