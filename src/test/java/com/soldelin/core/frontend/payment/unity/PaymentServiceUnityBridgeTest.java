package com.soldelin.core.frontend.payment.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;
import testhost.GameHost;
import testhost.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceUnityBridgeTest {
    private static final String PRODUCTS = "[\"gems_small\",\"gems_large\",\"vip_monthly\",\"vip_yearly\"]";

    private UnityMessages unity;
    private PaymentServer server;
    private PaymentServiceUnityBridge bridge;

    @Before
    public void setUp() throws Exception {
        GameHost.startGame();
        GameHost.stockStore();
        server = PaymentServer.start();
        unity = UnityMessages.capture();
        bridge = new PaymentServiceUnityBridge();
    }

    @After
    public void tearDown() {
        unity.stop();
        server.close();
    }

    private void connect() {
        bridge.initialize("Listener");
        unity.await("Payment_Unity_OnInitializationSuccess");
        bridge.connect(GameHost.CONFIG);
        unity.await("Payment_Unity_OnConnectSuccess");
    }

    private void connectWithProducts() {
        connect();
        bridge.requestProducts(PRODUCTS);
        unity.await("Payment_Unity_OnProductRequestSuccess");
    }

    private static String purchaseJson(String productId) {
        return "{\"ProductIdentifier\":\"" + productId + "\",\"FeatureMainType\":\"premium\",\"PremiumAmount\":100}";
    }

    @Test
    public void purchaseIsCancelledWhenTheUserDoesNotPay() {
        connectWithProducts();

        bridge.purchase(purchaseJson("gems_small"));

        JsonObject purchase = unity.awaitJson("Payment_Unity_OnPurchaseCancelled").getAsJsonObject();
        int sessionId = purchase.getAsJsonObject("session").get("sessionId").getAsInt();
        GameHost.waitUntil(() -> "cancel".equals(server.getStatus(sessionId)));
        assertEquals("gems_small", purchase.get("productIdentifier").getAsString());
    }
}
