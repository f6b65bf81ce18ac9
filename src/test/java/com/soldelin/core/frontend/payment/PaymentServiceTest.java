/*
 * Runs a PaymentService against a local PaymentServer. It checks that a receipt the server refuses
 * fails both the purchase and its session on the server. setUp records each PaymentCallbacks call
 * through a dynamic proxy, then initializes and connects the service and waits for
 * onConnectSuccess. tearDown closes the server.
 */
package com.soldelin.core.frontend.payment;

import static org.junit.Assert.assertEquals;

import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import paymentserver.PaymentServer;
import testhost.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {
    private static final PaymentConfig CONFIG = GameHost.PAYMENT_CONFIG;

    /** The arguments of the last call of each callback. */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private PaymentServer server;
    private PaymentService service;

    @Before
    public void setUp() throws Exception {
        server = PaymentServer.start();
        // The proxy answers every callback by storing its arguments under the method name and
        // returning null, so it suits only callbacks that return nothing.
        PaymentCallbacks callbacks = (PaymentCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PaymentCallbacks.class}, (proxy, method, args) -> {
                    // Calls without arguments are stored as an empty array, since
                    // ConcurrentHashMap refuses null values.
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
        service = new PaymentService(GameHost.startGame(), callbacks, new PaymentSessionApi());
        service.initialize();
        service.connect(CONFIG);
        GameHost.waitUntil(() -> calls.containsKey("onConnectSuccess"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void refusedReceiptFailsThePurchaseAndItsSession() {
        PaymentPurchase purchase = new PaymentPurchase("gems_small", "", "premium", "", 100);
        purchase.product = new PaymentProduct("gems_small", "Gems", "", "€0.99", 99, "EUR", false);
        AtomicReference<PaymentPurchase> created = new AtomicReference<>();
        // A separate session API creates the session directly, so the test gets a real session id
        // without a Google purchase.
        PaymentSessionApi api = new PaymentSessionApi();
        api.setConfig(CONFIG);
        // Success stores the purchase, which then holds the new session; the failure listener
        // ignores errors.
        api.createSession(CONFIG, purchase, "google-play", created::set, (e, p) -> { });
        GameHost.waitUntil(() -> created.get() != null);
        purchase.providerReceipt = new ProviderReceipt("GPA.1", "token", "signature");
        // The data names gems_large while the purchase is gems_small, the mismatch the server is
        // expected to refuse.
        purchase.providerPurchaseData = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_large\",\"purchaseToken\":\"token\"}";

        service.onProviderPurchaseSuccess(purchase);

        // The server status and the callback arrive separately, so each is awaited.
        GameHost.waitUntil(() -> "failed".equals(server.getStatus(purchase.session.sessionId)));
        GameHost.waitUntil(() -> calls.containsKey("onPurchaseFailed"));
        // The first argument of onPurchaseFailed is the error.
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError,
                ((PaymentError) calls.get("onPurchaseFailed")[0]).getErrorCode());
    }
}
