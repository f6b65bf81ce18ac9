/*
 * Defines the five log levels the game supplies. Every level takes the same source name and
 * message pair, so an implementation can route all of them the same way.
 */
package com.soldelin.core.corelogger;

/**
 * The game's log output, handed in with CoreLogger.configure. Each method receives the message's
 * name (its source) and the text.
 */
public interface Logger {
    void verbose(String name, String message);

    void log(String name, String message);

    void info(String name, String message);

    void warning(String name, String message);

    void error(String name, String message);
}
