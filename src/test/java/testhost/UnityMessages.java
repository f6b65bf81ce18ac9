/*
 * Stands in for System.out between capture and stop and picks out the lines that begin with
 * "UnitySendMessage ". It splits each such line into a method and a payload and stores the pair,
 * printing the line only when asked; every other line passes through to the original stream. Tests
 * then read the recorded methods, or wait with await until a given method has a message and take
 * its latest payload. Access to the list is synchronized because lines are printed from threads
 * other than the test's.
 */
package testhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages the game receives through UnitySendMessage, caught from the lines the Unity
 * stand-in prints.
 */
public final class UnityMessages extends PrintStream {
    /**
     * Lines with this prefix are recorded; the text after it is the target, a space, then the
     * payload.
     */
    private static final String PREFIX = "UnitySendMessage ";
    private final PrintStream original;
    private final boolean print;
    /**
     * Each entry holds the method name and the payload, in the order they were printed.
     */
    private final List<String[]> messages = new ArrayList<>();

    private UnityMessages(PrintStream original, boolean print) {
        // Autoflush is on, and output that is not caught goes to the original stream.
        super(original, true);
        this.original = original;
        this.print = print;
    }

    /** Catches the messages, and prints them as well when asked. */
    public static UnityMessages capture(boolean print) {
        UnityMessages messages = new UnityMessages(System.out, print);
        // Replaces System.out for the whole process, so the caller has to call stop() to restore
        // it.
        System.setOut(messages);
        return messages;
    }

    public static UnityMessages capture() {
        return capture(false);
    }

    public void stop() {
        System.setOut(original);
    }

    @Override
    public void println(String line) {
        if (line != null && line.startsWith(PREFIX)) {
            // Splitting at the first space only leaves any spaces inside the payload intact.
            String[] targetAndPayload = line.substring(PREFIX.length()).split(" ", 2);
            // The method is what follows the first '.' of the target; with no '.', indexOf gives
            // -1 and the whole target is taken.
            String method = targetAndPayload[0].substring(targetAndPayload[0].indexOf('.') + 1);
            synchronized (messages) {
                messages.add(new String[]{method, targetAndPayload[1]});
            }
            if (print) {
                // Recorded messages reach the console only when print is set.
                super.println(line);
            }
        } else {
            super.println(line);
        }
    }

    /** The methods called so far, in order. */
    public List<String> methods() {
        List<String> methods = new ArrayList<>();
        synchronized (messages) {
            for (String[] message : messages) {
                methods.add(message[0]);
            }
        }
        return methods;
    }

    /** @return The payload of the last message to the method, or null. */
    public String last(String method) {
        synchronized (messages) {
            // The search runs from the end, so the newest message to the method wins.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i)[0].equals(method)) {
                    return messages.get(i)[1];
                }
            }
        }
        return null;
    }

    /** Waits for a message to the method and returns the last one's payload. */
    public String await(String method) {
        // Returns at once if the method already has an earlier message, so callers clear() first
        // when they need a new one.
        GameHost.waitUntil(() -> last(method) != null);
        return last(method);
    }

    /** Waits for a message to the method and returns the last one's payload as JSON. */
    public JsonElement awaitJson(String method) {
        return JsonParser.parseString(await(method));
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
