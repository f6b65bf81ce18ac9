/*
 * Tests CoreLogger's level filter, the announcement of level changes, and the refusal of an
 * out-of-range level. Each test installs a recorder whose lines begin with the level name.
 * tearDown restores the verbose level and a no-op logger so the next test starts unaffected.
 */
package com.soldelin.core.corelogger;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import testhost.LineLogger;

public class CoreLoggerTest {
    private final List<String> lines = new ArrayList<>();

    private final Logger recorder = new LineLogger(lines::add);

    @After
    public void tearDown() {
        CoreLogger.setLogLevel(LogLevel.Verbose);
        CoreLogger.configure(new NoopLogger());
    }

    /**
     * Sets the level, clears earlier lines, logs once at each of the five levels and returns the
     * first word of every line that passed.
     */
    private List<String> levelsPassedAt(int level) {
        CoreLogger.setLogLevel(level);
        lines.clear();
        CoreLogger.verbose("type", "n", "m");
        CoreLogger.log("type", "n", "m");
        CoreLogger.info("type", "n", "m");
        CoreLogger.warning("type", "n", "m");
        CoreLogger.error("type", "n", "m");
        List<String> levels = new ArrayList<>();
        for (String line : lines) {
            levels.add(line.split(" ")[0]);
        }
        return levels;
    }

    @Test
    public void levelLetsThroughItsOwnAndHigherLevels() {
        CoreLogger.configure(recorder);

        // Level 0 passes all five; level 3 drops verbose, log and info.
        assertEquals(Arrays.asList("verbose", "log", "info", "warning", "error"), levelsPassedAt(0));
        assertEquals(Arrays.asList("log", "info", "warning", "error"), levelsPassedAt(1));
        assertEquals(Arrays.asList("warning", "error"), levelsPassedAt(3));
        assertEquals(Collections.singletonList("error"), levelsPassedAt(4));
    }

    @Test
    public void levelChangeIsAnnouncedWhateverTheLevel() {
        CoreLogger.configure(recorder);
        CoreLogger.setLogLevel(LogLevel.Error);

        CoreLogger.setLogLevel(LogLevel.Warning);

        // The change is logged at info even though the level was Error, which would drop an
        // ordinary info line.
        assertEquals("info CoreLogger: Setting log level to: Warning", lines.get(lines.size() - 1));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void levelOutsideTheRangeIsRefused() {
        // 5 is one past the highest level used above, 4, and the level lookup is expected to
        // throw.
        CoreLogger.setLogLevel(5);
    }
}
