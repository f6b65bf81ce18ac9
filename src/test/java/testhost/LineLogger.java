/*
 * Passes each log call on to the given consumer as one string of the form "<level> <name>:
 * <message>", with one method for each level.
 */
package testhost;

import com.soldelin.core.corelogger.Logger;

import java.util.function.Consumer;

/** The game's logger, handing each line on as "level name: message". */
public final class LineLogger implements Logger {
    /**
     * Receives every formatted line; it is the only place lines go.
     */
    private final Consumer<String> lines;

    public LineLogger(Consumer<String> lines) {
        this.lines = lines;
    }

    @Override
    public void verbose(String name, String message) {
        lines.accept("verbose " + name + ": " + message);
    }

    @Override
    public void log(String name, String message) {
        lines.accept("log " + name + ": " + message);
    }

    @Override
    public void info(String name, String message) {
        lines.accept("info " + name + ": " + message);
    }

    @Override
    public void warning(String name, String message) {
        lines.accept("warning " + name + ": " + message);
    }

    @Override
    public void error(String name, String message) {
        lines.accept("error " + name + ": " + message);
    }
}
