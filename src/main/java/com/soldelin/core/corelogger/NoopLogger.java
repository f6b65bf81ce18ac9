/*
 * Implements every level as an empty method, so a call costs nothing and no message is stored,
 * formatted or forwarded until a real logger is configured.
 */
package com.soldelin.core.corelogger;

/**
 * The logger CoreLogger uses until the game configures its own: every message is dropped.
 */
public class NoopLogger implements Logger {
    @Override
    public void verbose(String name, String message) {
    }

    @Override
    public void log(String name, String message) {
    }

    @Override
    public void info(String name, String message) {
    }

    @Override
    public void warning(String name, String message) {
    }

    @Override
    public void error(String name, String message) {
    }
}
