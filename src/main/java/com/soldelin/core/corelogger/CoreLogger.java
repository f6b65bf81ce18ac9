/*
 * Routes log calls through one static, process-wide sink and threshold. configure swaps the Logger
 * that receives messages, and setLogLevel moves the threshold. Each level method forwards only
 * when the threshold's ordinal is at or below that method's own level. The capitalized variants
 * delegate to the lowercase ones.
 */
package com.soldelin.core.corelogger;

public class CoreLogger {
    /**
     * The default threshold of Verbose lets every level through until setLogLevel is called.
     */
    private static LogLevel logLevel = LogLevel.Verbose;
    private static Logger logger = new NoopLogger();

    private CoreLogger() {}

    public static void configure(Logger logger) {
        CoreLogger.logger = logger;
    }

    public static void setLogLevel(LogLevel level) {
        // This call goes straight to the sink without a level check, so the change is reported
        // even when Info is filtered. It reaches whichever Logger was configured at that moment.
        logger.info("CoreLogger", "Setting log level to: " + level);
        CoreLogger.logLevel = level;
    }

    public static void setLogLevel(int level) {
        // The number maps by declaration order, so 2 becomes Info; a negative or too-large number
        // throws ArrayIndexOutOfBoundsException.
        setLogLevel(LogLevel.values()[level]);
    }

    public static void verbose(String tag, String name, String message) {
        if (logLevel == LogLevel.Verbose) {
            logger.verbose(name, message);
        }
    }

    public static void log(String tag, String name, String message) {
        // With the threshold at Info (ordinal 2), the check 2 <= 1 fails and log is dropped, while
        // warning and error still pass.
        if (logLevel.ordinal() <= LogLevel.Log.ordinal()) {
            logger.log(name, message);
        }
    }

    public static void info(String tag, String name, String message) {
        if (logLevel.ordinal() <= LogLevel.Info.ordinal()) {
            logger.info(name, message);
        }
    }

    public static void warning(String tag, String name, String message) {
        if (logLevel.ordinal() <= LogLevel.Warning.ordinal()) {
            logger.warning(name, message);
        }
    }


    public static void error(String tag, String name, String message) {
        if (logLevel.ordinal() <= LogLevel.Error.ordinal()) {
            logger.error(name, message);
        }
    }

    @Deprecated
    public static void Verbose(String tag, String name, String message) {
        verbose(tag, name, message);
    }

    @Deprecated
    public static void Log(String tag, String name, String message) {
        log(tag, name, message);
    }

    @Deprecated
    public static void Info(String tag, String name, String message) {
        info(tag, name, message);
    }

    @Deprecated
    public static void Warning(String tag, String name, String message) {
        warning(tag, name, message);
    }

    @Deprecated
    public static void Error(String tag, String name, String message) {
        error(tag, name, message);
    }
}
