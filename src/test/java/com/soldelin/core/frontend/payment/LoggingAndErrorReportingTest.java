/*
 * Before each test, starts the game host, stocks its store and captures messages sent to Unity.
 * The tests then check where log lines and error-reporter calls end up. Two tests go through
 * PaymentServiceUnityBridge. The third calls the payment Logger with no logger set and reads
 * Android's log back through Robolectric's ShadowLog. tearDown stops the capture and resets both
 * loggers, so each test starts without a logger left behind.
 */
package com.soldelin.core.frontend.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.corelogger.NoopLogger;
import com.soldelin.core.frontend.payment.unity.PaymentServiceUnityBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import testhost.GameHost;
import testhost.LineLogger;
import testhost.UnityMessages;

/** The lines and reports the payment code gives the game's logger and error reporter. */
@RunWith(RobolectricTestRunner.class)
public class LoggingAndErrorReportingTest {
    /**
     * Lines from a LineLogger, each beginning with its level name, such as log.
     */
    private final List<String> lines = new ArrayList<>();
    private UnityMessages unity;

    @Before
    public void setUp() {
        GameHost.startGame();
        GameHost.stockStore();
        unity = UnityMessages.capture();
    }

    @After
    public void tearDown() {
        unity.stop();
        CoreLogger.configure(new NoopLogger());
        com.soldelin.core.frontend.logging.Logger.setLogger(null);
    }

    @Test
    public void bridgeSendsThePaymentLinesToTheGamesLogger() {
        CoreLogger.configure(new LineLogger(lines::add));

        new PaymentServiceUnityBridge().initialize("Listener");

        // Passing lines.toString() as the message shows every captured line when the expected one
        // is missing.
        assertTrue(lines.toString(), lines.contains(
                "log Payment_NativePaymentService: PaymentService: constructor - Loaded Provider: google-play"));
    }

    @Test
    public void withoutTheBridgeLinesGoToAndroidsLog() {
        // With no logger set, the call falls through to Android's log.
        com.soldelin.core.frontend.logging.Logger.setLogger(null);

        com.soldelin.core.frontend.logging.Logger.warning(LoggerTag.Provider, "store is slow");

        // The tag comes from LoggerTag.Provider, and the message is logged unchanged.
        assertEquals("store is slow", ShadowLog.getLogsForTag("Provider").get(0).msg);
    }

    @Test
    public void connectTellsTheErrorReporterThePlayerAndTheStore() {
        // A concurrent map and a locked list, because the reporter may be called from threads
        // other than the test's.
        Map<String, String> keys = new ConcurrentHashMap<>();
        List<String> log = new ArrayList<>();
        ErrorReporting.configure(new ErrorReporter() {
            @Override
            public void log(String tag) {
                synchronized (log) {
                    log.add(tag);
                }
            }

            @Override
            public void logNonFatalEvent(String tag) {
            }

            @Override
            public void setCustomKey(String key, String value) {
                keys.put(key, value);
            }
        });
        PaymentServiceUnityBridge bridge = new PaymentServiceUnityBridge();
        bridge.initialize("Listener");

        bridge.connect(GameHost.CONFIG);

        // Waits for the connect success message, so the reporter calls made during connect have
        // arrived before the keys are read.
        unity.await("Payment_Unity_OnConnectSuccess");
        assertEquals("42", keys.get("player"));
        assertEquals("market", keys.get("market"));
        assertTrue(keys.containsKey("MobilePaymentLibraryVersion"));
        assertEquals("8.3.0", keys.get("Google Billing Client Version"));
        // The status is stored as its name followed by its numeric code.
        assertEquals("SERVICE_MISSING (1)", keys.get("GoogleApiAvailabilityPlayServicesStatus"));
        assertEquals("OK", keys.get("BillingClientFeature_Subs"));
        // Read under the same lock the reporter writes with.
        synchronized (log) {
            assertTrue(log.toString(), log.contains("BillingClientWrapper.startConnection()"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void errorReportingRefusesNoReporter() {
        ErrorReporting.configure(null);
    }
}
