/*
 * Drives PaymentSessionApi against a local payment server and checks how refused or failed HTTP
 * answers become PaymentError values. Each test first creates a session through createSession,
 * then makes a read, receipt or create call. That call's failure listener stores the error in the
 * shared error reference, and awaitError polls that reference. setUp starts a fresh server for
 * every test and tearDown closes it, so no session outlives a test.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.network.PaymentNetworkClient;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import paymentserver.PaymentServer;
import testhost.GameHost;

/** How the session API reports what the payment server answers. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSessionApiTest {
    private static final PaymentConfig CONFIG = GameHost.PAYMENT_CONFIG;

    /**
     * All failure listeners share this reference. The first error stays here until a test sets it
     * back to null.
     */
    private final AtomicReference<PaymentError> error = new AtomicReference<>();
    private PaymentServer server;
    private PaymentSessionApi api;

    @Before
    public void setUp() throws Exception {
        server = PaymentServer.start();
        api = new PaymentSessionApi();
        api.setConfig(CONFIG);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a purchase with its product attached. The tests only vary the product id.
     */
    private static PaymentPurchase purchase(String productId) {
        PaymentPurchase purchase = new PaymentPurchase(productId, "", "premium", "", 100);
        purchase.product = new PaymentProduct(productId, "Gems", "", "€0.99", 99, "EUR", false);
        return purchase;
    }

    private PaymentPurchase createSession(PaymentPurchase purchase) {
        AtomicReference<PaymentPurchase> created = new AtomicReference<>();
        api.createSession(CONFIG, purchase, "google-play", created::set, (e, p) -> error.set(e));
        // Waits for either callback. If creation fails, this returns null and leaves the error for
        // awaitError, which is why failure tests ignore the return value.
        GameHost.waitUntil(() -> created.get() != null || error.get() != null);
        return created.get();
    }

    private PaymentError awaitError() {
        GameHost.waitUntil(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void wrongTokenIsRefusedWithTheServersAnswer() {
        PaymentPurchase purchase = createSession(purchase("gems"));
        // Keeps the real session id but replaces the token. The server then finds the session and
        // refuses only the token, answering 401.
        purchase.session = new PaymentSession(purchase.session.sessionId, "stolen", "open");

        api.readSession(purchase, new SessionReadListener() {
            @Override
            public void onSessionReadSuccess(PendingPurchase p, SessionGetResponse r) {
            }

            @Override
            public void onSessionReadFailure(PendingPurchase p, PaymentError e) {
                error.set(e);
            }
        });

        PaymentError refused = awaitError();
        assertEquals(ErrorCodes.PaymentWalletGetSessionError, refused.getErrorCode());
        // The message carries both the HTTP status and the raw body, which is how the server's own
        // wording reaches the game. The message is also passed to assertTrue so that a failing run
        // shows it.
        assertTrue(refused.getMessage(), refused.getMessage().contains("401 with body: {\"error\":\"Wrong token"));
    }

    @Test
    public void receiptForAnotherProductIsRefused() {
        PaymentPurchase purchase = createSession(purchase("gems"));

        // The receipt points at this session but names productId coins, while the session was
        // created for gems. The server therefore rejects the mismatch with a 400 and the receipt
        // validation error.
        api.sendProviderReceipt(purchase, "google-play",
                "{\"sessionId\":" + purchase.session.sessionId + ",\"productId\":\"coins\",\"purchaseToken\":\"t\"}",
                new ProviderReceiptSentListener() {
                    @Override
                    public void onProviderReceiptSentSuccess(PaymentPurchase p) {
                    }

                    @Override
                    public void onProviderReceiptSentFailure(PaymentPurchase p, PaymentError e) {
                        error.set(e);
                    }
                });

        PaymentError refused = awaitError();
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError, refused.getErrorCode());
        assertTrue(refused.getMessage(), refused.getMessage().contains("400 with body: {\"error\":\"Receipt does not match"));
    }

    @Test
    public void errorStatusWithoutABodyIsReportedWithItsCode() {
        // Only the next request fails, and that request is the create call below. The 503 comes
        // with no body, yet the message still ends with "with body: ", followed by nothing.
        server.failNextRequest(503);

        createSession(purchase("gems"));

        PaymentError error = awaitError();
        assertTrue(error.getMessage(), error.getMessage().contains("Unexpected response code: 503 with body: "));
    }

    @Test
    public void createSessionFailsWhenTheServerIsDownOrItsAnswerDoesNotParse() {
        // With the server closed, the create request cannot connect at all. This transport failure
        // still surfaces as PaymentWalletCreateSessionError.
        server.close();
        createSession(purchase("gems"));
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, awaitError().getErrorCode());

        // Cleared because awaitError would otherwise return the first error at once.
        error.set(null);
        // Replaces the network client with one that answers every request at once with HTML. The
        // second failure therefore comes from parsing the answer, not from the transport, and maps
        // to the same create-session error.
        api.setPaymentNetworkClient(new PaymentNetworkClient("https://staging.igpayment.com", 5000) {
            @Override
            protected CompletableFuture<String> requestWithResponse(String data, String endPoint,
                                                                    Map<String, String> headers, String method) {
                return CompletableFuture.completedFuture("<html>maintenance</html>");
            }
        });
        createSession(purchase("gems"));
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, awaitError().getErrorCode());
    }
}
