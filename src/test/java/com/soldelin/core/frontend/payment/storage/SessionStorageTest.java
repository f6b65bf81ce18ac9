/*
 * Runs whole purchases through the Unity bridge and reads the sessions file that the payment code
 * keeps in the app's files directory. startPayments connects and requests products before any
 * purchase, because purchasing a product that was never requested fails. After each outcome the
 * test checks the file. A cancelled purchase keeps its session until a restarted bridge finds that
 * the store does not hold the purchase. A consumed purchase leaves no session.
 */
package com.soldelin.core.frontend.payment.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStoreConsole;
import com.google.gson.JsonObject;
import com.soldelin.core.frontend.payment.unity.PaymentServiceUnityBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import paymentserver.PaymentServer;
import testhost.GameHost;
import testhost.UnityMessages;

/** The sessions kept on the device, as the game's purchases leave them. */
@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {
    private static final String PURCHASE = "{\"productIdentifier\":\"gems_small\",\"premiumAmount\":100}";

    private Activity activity;
    private UnityMessages unity;
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        activity = GameHost.startGame();
        GameHost.stockStore();
        server = PaymentServer.start();
        unity = UnityMessages.capture();
    }

    @After
    public void tearDown() {
        unity.stop();
        server.close();
    }

    private PaymentServiceUnityBridge startPayments() {
        PaymentServiceUnityBridge bridge = new PaymentServiceUnityBridge();
        bridge.initialize("Listener");
        bridge.connect(GameHost.CONFIG);
        unity.await("Payment_Unity_OnConnectSuccess");
        bridge.requestProducts("[\"gems_small\"]");
        unity.await("Payment_Unity_OnProductRequestSuccess");
        return bridge;
    }

    private String storedSessions() throws Exception {
        // Reads the raw JSON of the sessions file. When no session is stored, the file reads
        // exactly {}.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "ig_payment_sessions.json").toPath()));
    }

    @Test
    public void sessionOfAPurchaseTheStoreDoesNotHoldIsDroppedAfterRestartAndFailed() throws Exception {
        PaymentServiceUnityBridge bridge = startPayments();
        bridge.purchase(PURCHASE);
        int sessionId = unity.awaitJson("Payment_Unity_OnPurchaseCancelled").getAsJsonObject()
                .getAsJsonObject("session").get("sessionId").getAsInt();
        // Session ids are stored as quoted keys, so the test searches for the id in quotes.
        assertTrue(storedSessions().contains("\"" + sessionId + "\""));

        unity.clear();
        // A new bridge plays the restarted game. Because the store holds no purchase for this
        // session, the session is marked failed on the server and dropped from the file.
        startPayments().requestPendingPurchases(true, false);

        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        GameHost.waitUntil(() -> "failed".equals(server.getStatus(sessionId)));
        assertEquals("{}", storedSessions());
    }

    @Test
    public void consumedPurchaseLeavesNoSession() throws Exception {
        PaymentServiceUnityBridge bridge = startPayments();
        // Without this call the store answers as if the user did not pay, which is how the first
        // test gets its cancelled purchase.
        PlayStoreConsole.answerNextPurchasePaid();
        bridge.purchase(PURCHASE);
        JsonObject purchase = unity.awaitJson("Payment_Unity_OnPurchaseSubmittedToWallet").getAsJsonObject();

        bridge.consume(purchase.toString());

        unity.await("Payment_Unity_OnConsumeSuccess");
        // Consuming the purchase removes its session, so nothing is left in the file.
        assertEquals("{}", storedSessions());
    }
}
