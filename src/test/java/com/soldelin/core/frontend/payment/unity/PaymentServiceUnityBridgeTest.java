/*
 * Runs the game's payment flows from end to end. Calls on PaymentServiceUnityBridge pass through
 * the Google provider to the Play Store set up by GameHost and to the local payment server.
 * Results come back as messages to Unity, which UnityMessages records in order. Each step waits
 * for the message it depends on, so the calls must keep this order: initialize, connect,
 * requestProducts, and only then purchase, consume or pending-purchase requests. PlayStoreConsole
 * decides how the store answers. Errors are compared by their numeric errorCode.
 */
package com.soldelin.core.frontend.payment.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreConsole;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldelin.core.frontend.payment.LocaKey;
import com.soldelin.core.frontend.payment.Loca;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import paymentserver.PaymentServer;
import testhost.GameHost;
import testhost.UnityMessages;

/**
 * The payment flows as the game runs them: through the Unity bridge, the Google provider, the
 * store stand-in and the payment server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceUnityBridgeTest {
    /**
     * The stocked products, requested together by connectWithProducts. A purchase works only for a
     * product that was requested before.
     */
    private static final String PRODUCTS = "[\"gems_small\",\"gems_large\",\"vip_monthly\",\"vip_yearly\"]";

    private UnityMessages unity;
    private PaymentServer server;
    private PaymentServiceUnityBridge bridge;

    @Before
    public void setUp() throws Exception {
        GameHost.startGame();
        GameHost.stockStore();
        // Fixes the locale so that the player messages compared against Loca.get match the text
        // the bridge produces.
        Loca.setLocale("en");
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
        return "{\"productIdentifier\":\"" + productId + "\",\"featureMainType\":\"premium\",\"premiumAmount\":100}";
    }

    /** Buys the product, paid, and returns the purchase as the game received it. */
    private JsonObject buyPaid(String productId) {
        // Must come before purchase, because it only governs the next purchase. Without it, the
        // store answers as a cancelled purchase.
        PlayStoreConsole.answerNextPurchasePaid();
        bridge.purchase(purchaseJson(productId));
        // By the time this message arrives, the server has already set the session to done, as
        // paidPurchaseIsSubmittedToTheWalletAndConsumed checks.
        return unity.awaitJson("Payment_Unity_OnPurchaseSubmittedToWallet").getAsJsonObject();
    }

    private static int sessionId(JsonObject purchase) {
        return purchase.getAsJsonObject("session").get("sessionId").getAsInt();
    }

    private static int errorCode(JsonElement payload) {
        JsonObject object = payload.getAsJsonObject();
        // Some failure payloads nest the code under "error" and others carry it at the top level.
        // This reads either form.
        return (object.has("error") ? object.getAsJsonObject("error") : object).get("errorCode").getAsInt();
    }

    private static List<String> productIds(JsonElement purchases) {
        List<String> ids = new ArrayList<>();
        for (JsonElement purchase : purchases.getAsJsonArray()) {
            ids.add(purchase.getAsJsonObject().get("productIdentifier").getAsString());
        }
        return ids;
    }

    @Test
    public void initializeNeedsThePlayStoreAndAKnownProvider() {
        bridge.initialize("Listener");
        unity.await("Payment_Unity_OnInitializationSuccess");

        // After one successful initialize, removing the Play Store makes the next initialize fail
        // with code 23.
        GameHost.uninstallApp(GameHost.PLAY_STORE);
        bridge.initialize("Listener");
        assertEquals(23, errorCode(unity.awaitJson("Payment_Unity_OnInitializationFailed")));

        unity.clear();
        // The two-argument initialize names a provider class. An unknown class fails with a
        // developer message instead of a code.
        bridge.initialize("Listener", "no.such.Provider");
        JsonObject error = unity.awaitJson("Payment_Unity_OnInitializationFailed").getAsJsonObject();
        assertEquals("Provider not found!", error.getAsJsonObject("statusMessage").get("developerMessage").getAsString());
    }

    @Test
    public void connectGivesTheStoreStateUntilDisconnect() {
        connect();

        assertTrue(bridge.isConnected());
        assertEquals("google-play", bridge.getProviderName());
        // The country follows the device locale, which is US under Robolectric's default
        // configuration.
        assertEquals("US", bridge.getStoreCountryCode());
        assertTrue(bridge.isDirectToCustomerOptionAllowed());
        bridge.disconnect();
        assertFalse(bridge.isConnected());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void directToCustomerOptionIsForTheUsOnly() {
        connect();

        // The de-rDE qualifier changes the device locale, so the country is DE and the
        // direct-to-customer option is refused.
        assertEquals("DE", bridge.getStoreCountryCode());
        assertFalse(bridge.isDirectToCustomerOptionAllowed());
    }

    @Test
    public void connectFailsBeforeInitializeAndWithAnInvalidConfig() {
        // connect before initialize does not throw; it reports failure code 60.
        bridge.connect(GameHost.CONFIG);
        assertEquals(60, errorCode(unity.awaitJson("Payment_Unity_OnConnectFailed")));

        unity.clear();
        bridge.initialize("Listener");
        unity.await("Payment_Unity_OnInitializationSuccess");
        // Leaves every field empty, negative, zero or absent. The developer message then names
        // each invalid field, and the loop below checks each name.
        bridge.connect("{\"PlayerId\":-1,\"GameName\":\"\",\"Environment\":0,\"TimeoutInMs\":0}");
        String message = unity.awaitJson("Payment_Unity_OnConnectFailed").getAsJsonObject()
                .getAsJsonObject("statusMessage").get("developerMessage").getAsString();
        for (String field : Arrays.asList("player ID", "Market", "Game name", "World ID", "User agent",
                "environment", "Device", "timeout")) {
            assertTrue(message, message.contains(field));
        }
    }

    @Test
    public void connectFailureTellsThePlayerWhatToCheck() {
        bridge.initialize("Listener");
        unity.await("Payment_Unity_OnInitializationSuccess");
        GameHost.uninstallApp(GameHost.PLAY_STORE);

        bridge.connect(GameHost.CONFIG);

        JsonElement error = unity.awaitJson("Payment_Unity_OnConnectFailed");
        assertEquals(23, errorCode(error));
        // Besides the code, the player receives the localized text telling them to check their
        // setup.
        assertEquals(Loca.get(LocaKey.Google_StoreConnectFailed_CheckSetup),
                error.getAsJsonObject().getAsJsonObject("statusMessage").get("playerMessage").getAsString());
    }

    @Test
    public void requestProductsReportsTheMismatchAndTheStoresProducts() {
        connect();

        // "missing" is not stocked. It gets its own mismatch message, while the two known products
        // still succeed.
        bridge.requestProducts("[\"gems_small\",\"vip_monthly\",\"missing\"]");

        assertEquals(JsonParser.parseString("[\"missing\"]"), unity.awaitJson("Payment_Unity_OnProductRequestMismatch"));
        JsonArray products = unity.awaitJson("Payment_Unity_OnProductRequestSuccess").getAsJsonArray();
        // The full JSON a product has when the game receives it, with the price both formatted and
        // in cents.
        assertEquals(JsonParser.parseString("{\"productIdentifier\":\"gems_small\",\"title\":\"Small gems\","
                + "\"description\":\"100 gems\",\"formattedPrice\":\"€0.99\",\"priceInCents\":99,"
                + "\"currencyCode\":\"EUR\",\"isSubscription\":false}"), products.get(0));
        assertEquals(299, products.get(1).getAsJsonObject().get("priceInCents").getAsInt());
        assertTrue(products.get(1).getAsJsonObject().get("isSubscription").getAsBoolean());
        // The first two recorded messages come from initialize and connect. Positions 2 and 3 show
        // that the mismatch is sent before the success.
        assertEquals(Arrays.asList("Payment_Unity_OnProductRequestMismatch", "Payment_Unity_OnProductRequestSuccess"),
                unity.methods().subList(2, 4));

        bridge.requestProducts("[]");
        // An empty list is refused with 50 rather than answered with no products.
        assertEquals(50, errorCode(unity.awaitJson("Payment_Unity_OnProductRequestFailed")));
    }

    @Test
    public void purchaseIsCancelledWhenTheUserDoesNotPay() {
        connectWithProducts();

        // No answer is queued, so the store reports that the user did not pay, and the server
        // session is set to cancel.
        bridge.purchase(purchaseJson("gems_small"));

        JsonObject purchase = unity.awaitJson("Payment_Unity_OnPurchaseCancelled").getAsJsonObject();
        GameHost.waitUntil(() -> "cancel".equals(server.getStatus(sessionId(purchase))));
    }

    @Test
    public void paidPurchaseIsSubmittedToTheWalletAndConsumed() {
        connectWithProducts();

        JsonObject purchase = buyPaid("gems_large");

        int sessionId = sessionId(purchase);
        assertEquals("done", server.getStatus(sessionId));
        JsonObject purchaseData = JsonParser.parseString(purchase.get("providerPurchaseData").getAsString()).getAsJsonObject();
        // The account id the store keeps joins config values and the session id with commas. This
        // ties the store purchase to its server session.
        assertEquals("game,market,42," + sessionId, purchaseData.get("obfuscatedAccountId").getAsString());

        bridge.consume(purchase.toString());
        unity.await("Payment_Unity_OnConsumeSuccess");
        // After the consume, no pending purchase remains, so the list is empty.
        bridge.requestPendingPurchases(true, false);
        assertEquals(0, unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess").getAsJsonArray().size());
    }

    @Test
    public void consumeWithoutReceiptFails() {
        connectWithProducts();

        // This JSON has none of the provider data that a store purchase carries, so consume fails
        // with 121.
        bridge.consume(purchaseJson("gems_small"));

        assertEquals(121, errorCode(unity.awaitJson("Payment_Unity_OnConsumeFailed")));
    }

    @Test
    public void purchaseOfAProductNeverRequestedFails() {
        connect();

        // Products were never requested after connect, so the purchase fails with 30.
        bridge.purchase(purchaseJson("gems_small"));

        assertEquals(30, errorCode(unity.awaitJson("Payment_Unity_OnPurchaseFailed")));
    }

    @Test
    public void pendingPurchaseIsResolvedWhenTheStoreCompletesIt() {
        connectWithProducts();
        PlayStoreConsole.answerNextPurchasePending();
        bridge.purchase(purchaseJson("gems_small"));
        JsonObject pending = unity.awaitJson("Payment_Unity_OnPurchasePending").getAsJsonObject();
        assertEquals(Loca.get(LocaKey.Google_PendingPurchaseStarted),
                pending.getAsJsonObject("statusMessage").get("playerMessage").getAsString());

        // Completing the purchase in the store makes the bridge continue it on its own. The
        // purchase is consumed and its session reaches done without any further call.
        PlayStoreConsole.completePendingPurchases();

        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertEquals("gems_small", unity.awaitJson("Payment_Unity_OnConsumeSuccess").getAsJsonObject()
                .get("productIdentifier").getAsString());
        assertEquals("done", server.getStatus(sessionId(pending)));
    }

    @Test
    public void pendingPurchasesCompletedTogetherAreEachResolvedOnce() {
        connectWithProducts();
        List<Integer> sessionIds = new ArrayList<>();
        for (String productId : Arrays.asList("gems_small", "gems_large")) {
            unity.clear();
            PlayStoreConsole.answerNextPurchasePending();
            bridge.purchase(purchaseJson(productId));
            sessionIds.add(sessionId(unity.awaitJson("Payment_Unity_OnPurchasePending").getAsJsonObject()));
        }
        unity.clear();

        PlayStoreConsole.completePendingPurchases();

        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        // Waits half a second after the finished message, so that a duplicate consume would have
        // time to show up.
        long settled = System.currentTimeMillis() + 500;
        GameHost.waitUntil(() -> System.currentTimeMillis() > settled);
        // Exactly two consumes followed by one finished message prove that each purchase was
        // handled once and that the finished message comes last.
        assertEquals(Arrays.asList("Payment_Unity_OnConsumeSuccess", "Payment_Unity_OnConsumeSuccess",
                "Payment_Unity_OnContinuePendingPurchaseFinished"), unity.methods());
        assertEquals("done", server.getStatus(sessionIds.get(0)));
        assertEquals("done", server.getStatus(sessionIds.get(1)));
    }

    @Test
    public void pendingStatusMessageFollowsTheLocale() {
        connectWithProducts();
        // The bridge's own locale, set here, decides the language of the pending message,
        // overriding the English set through Loca in setUp.
        bridge.setLocale("de-DE");
        PlayStoreConsole.answerNextPurchasePending();

        bridge.purchase(purchaseJson("gems_small"));

        String text = unity.awaitJson("Payment_Unity_OnPurchasePending").getAsJsonObject()
                .getAsJsonObject("statusMessage").get("playerMessage").getAsString();
        assertTrue(text, text.startsWith("Dein Kauf"));
    }

    @Test
    public void subscriptionIsReplacedWithTheOwnedPurchasesToken() {
        connectWithProducts();
        buyPaid("vip_monthly");
        unity.clear();

        PlayStoreConsole.answerNextPurchasePaid();
        // The second argument names the owned product to replace. Afterwards the store holds only
        // vip_yearly.
        bridge.purchase(purchaseJson("vip_yearly"), "{\"productIdentifier\":\"vip_monthly\"}");

        assertEquals("vip_yearly", unity.awaitJson("Payment_Unity_OnPurchaseSubmittedToWallet").getAsJsonObject()
                .get("productIdentifier").getAsString());
        bridge.requestPendingPurchases(false, false);
        assertEquals(Collections.singletonList("vip_yearly"),
                productIds(unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess")));

        // The replacing purchase is still unconsumed, and this call consumes it.
        bridge.continuePendingPurchases();
        assertEquals("vip_yearly", unity.awaitJson("Payment_Unity_OnConsumeSuccess").getAsJsonObject()
                .get("productIdentifier").getAsString());
    }

    @Test
    public void purchaseAfterAFailedReplacementReplacesNothing() throws Exception {
        connectWithProducts();
        buyPaid("vip_monthly");
        // With the server closed, the replacement purchase fails. A fresh server then serves the
        // next purchase.
        server.close();
        bridge.purchase(purchaseJson("vip_yearly"), "{\"productIdentifier\":\"vip_monthly\"}");
        unity.await("Payment_Unity_OnPurchaseFailed");
        server = PaymentServer.start();
        unity.clear();

        // A plain purchase after the failed replacement must not replace anything, so vip_monthly
        // is still owned alongside gems_small.
        buyPaid("gems_small");

        bridge.requestPendingPurchases(false, false);
        assertEquals(Arrays.asList("gems_small", "vip_monthly"),
                productIds(unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess")));
    }

    @Test
    public void pendingPurchaseWithADoneSessionIsConsumedOnContinue() {
        connectWithProducts();
        buyPaid("gems_small");

        // Unlike the true calls in other tests, false lists the purchase without consuming it,
        // even though its session is already done. Consuming waits for continuePendingPurchases.
        bridge.requestPendingPurchases(false, false);
        JsonArray pending = unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess").getAsJsonArray();
        assertEquals("done", pending.get(0).getAsJsonObject().getAsJsonObject("session").get("state").getAsString());
        assertFalse(unity.methods().contains("Payment_Unity_OnConsumeSuccess"));

        bridge.continuePendingPurchases();
        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertTrue(unity.methods().contains("Payment_Unity_OnConsumeSuccess"));
    }

    @Test
    public void pendingPurchasesAreOneRequestAtATime() {
        connectWithProducts();

        bridge.requestPendingPurchases(true, false);
        // The second request arrives while the first is still running. It fails with 70, and the
        // first one still completes.
        bridge.requestPendingPurchases(true, false);

        assertEquals(70, errorCode(unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseFailed")));
        unity.await("Payment_Unity_OnRequestPendingPurchaseSuccess");
    }

    @Test
    public void storeRequestsRunOneAtATime() {
        connectWithProducts();

        bridge.requestProducts(PRODUCTS);
        // A pending-purchase request made while a product request is still running fails with 114,
        // and the product request still succeeds.
        bridge.requestPendingPurchases(true, false);

        assertEquals(114, errorCode(unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseFailed")));
        unity.await("Payment_Unity_OnProductRequestSuccess");
    }

    @Test
    public void requestAfterDisconnectReconnectsFirst() {
        connect();
        bridge.disconnect();

        // After disconnect, the request reconnects by itself, so no connect call is needed and the
        // bridge ends up connected.
        bridge.requestProducts(PRODUCTS);

        assertEquals(4, unity.awaitJson("Payment_Unity_OnProductRequestSuccess").getAsJsonArray().size());
        assertTrue(bridge.isConnected());
    }

    @Test
    public void purchasePaidWhileTheGameWasClosedIsResolvedAfterRestart() {
        connectWithProducts();
        PlayStoreConsole.answerNextPurchasePending();
        bridge.purchase(purchaseJson("gems_small"));
        int sessionId = sessionId(unity.awaitJson("Payment_Unity_OnPurchasePending").getAsJsonObject());
        // The purchase completes while the bridge is disconnected, so nothing handles it until a
        // new bridge starts.
        bridge.disconnect();
        PlayStoreConsole.completePendingPurchases();

        unity.clear();
        // A new bridge plays the restarted game. It finds the purchase with its session still open
        // and continues it to done.
        bridge = new PaymentServiceUnityBridge();
        connectWithProducts();
        bridge.requestPendingPurchases(true, false);

        JsonObject found = unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess").getAsJsonArray()
                .get(0).getAsJsonObject();
        assertEquals("open", found.getAsJsonObject("session").get("state").getAsString());
        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertEquals("done", server.getStatus(sessionId));
        assertTrue(unity.methods().contains("Payment_Unity_OnConsumeSuccess"));
    }

    @Test
    public void storePurchasesNotYetPaidAreLeftOut() {
        connectWithProducts();
        PlayStoreConsole.answerNextPurchasePending();
        bridge.purchase(purchaseJson("gems_small"));
        unity.await("Payment_Unity_OnPurchasePending");

        // The purchase is still pending in the store, so it is neither listed nor consumed.
        bridge.requestPendingPurchases(true, false);

        assertEquals(0, unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess").getAsJsonArray().size());
        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertFalse(unity.methods().contains("Payment_Unity_OnConsumeSuccess"));
    }

    @Test
    public void externalPurchasesAreResolvedOnlyWhenAsked() {
        connectWithProducts();
        // A promo redemption creates a store purchase that the game never started.
        PlayStoreConsole.redeemPromoCode("gems_large");

        // With the second flag false, the redeemed purchase is left unconsumed.
        bridge.requestPendingPurchases(true, false);
        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertFalse(unity.methods().contains("Payment_Unity_OnConsumeSuccess"));

        unity.clear();
        // With the second flag true it is consumed, although it still does not appear in the
        // pending list.
        bridge.requestPendingPurchases(true, true);
        assertEquals(0, unity.awaitJson("Payment_Unity_OnRequestPendingPurchaseSuccess").getAsJsonArray().size());
        unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");
        assertEquals("gems_large", unity.awaitJson("Payment_Unity_OnConsumeSuccess").getAsJsonObject()
                .get("productIdentifier").getAsString());
    }

    @Test
    public void forceErrorAndTrackingId() {
        bridge.initialize("Listener");
        // Before connect, no tracking id is produced. After connect, the id is built from config
        // values followed by an underscore and digits.
        assertEquals("", bridge.createPaymentSessionTrackingId());

        // forceError reports a purchase failure with code 10 without needing a connection.
        bridge.forceError();
        assertEquals(10, errorCode(unity.awaitJson("Payment_Unity_OnPurchaseFailed")));

        connect();
        assertTrue(bridge.createPaymentSessionTrackingId().matches("game-market-42_\\d+"));
    }
}
