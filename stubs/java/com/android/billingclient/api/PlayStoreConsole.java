// Stand-in for the Google Play Console and the Play Store's billing service behind the
// BillingClient stand-in (not the project's code). The host adds products as a store console
// does; the store keeps the purchases in memory. The user does not pay: each billing flow ends
// cancelled, unless a test's own call sets the next outcome.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreConsole {
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<OwnedPurchase> ownedPurchases = new ArrayList<>();
    private static int nextResponseCode = BillingClient.BillingResponseCode.USER_CANCELED;
    private static boolean nextPending;

    private PlayStoreConsole() {
    }

    /**
     * Adds a product to the store.
     *
     * @param productType BillingClient.ProductType.INAPP or SUBS.
     * @param priceAmountMicros The price in millionths of the currency unit, e.g. 4990000 for 4.99.
     */
    public static synchronized void addProduct(String productId, String productType, String title,
                                               String description, long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, productType, title, description, priceAmountMicros,
                priceCurrencyCode, newToken()));
    }

    /** For tests: the user pays for the next purchase. */
    public static synchronized void answerNextPurchasePaid() {
        nextResponseCode = BillingClient.BillingResponseCode.OK;
        nextPending = false;
    }

    /** For tests: the next purchase stays pending until completePendingPurchases. */
    public static synchronized void answerNextPurchasePending() {
        nextResponseCode = BillingClient.BillingResponseCode.OK;
        nextPending = true;
    }

    /** For tests: the next purchase ends with the response code. */
    public static synchronized void answerNextPurchaseWith(int responseCode) {
        nextResponseCode = responseCode;
        nextPending = false;
    }

    /** For tests: the payment of every pending purchase arrives, and its client hears of it. */
    public static void completePendingPurchases() {
        List<OwnedPurchase> completed = new ArrayList<>();
        synchronized (PlayStoreConsole.class) {
            for (OwnedPurchase owned : ownedPurchases) {
                if (owned.purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    owned.purchase = change(owned.purchase, "purchaseState", Purchase.PurchaseState.PURCHASED,
                            "orderId", newOrderId());
                    completed.add(owned);
                }
            }
        }
        for (OwnedPurchase owned : completed) {
            // A client that has ended its connection hears nothing; the purchase waits for its
            // next query.
            if (owned.client.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                Purchase purchase = owned.purchase;
                owned.client.post(() -> owned.client.listener.onPurchasesUpdated(
                        BillingClient.result(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            }
        }
    }

    /**
     * For tests: the user redeems a promo code for the product in the store app, so the app owns
     * it without an order id or an account id of its own.
     */
    public static synchronized void redeemPromoCode(String productId) {
        ProductDetails product = products.get(productId);
        ownedPurchases.add(new OwnedPurchase(newPurchase(null, productId, null, false), product.getProductType(), null));
    }

    /** Empties the store of products and purchases; the next purchase is cancelled again. */
    public static synchronized void reset() {
        products.clear();
        ownedPurchases.clear();
        answerNextPurchaseWith(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    static synchronized QueryProductDetailsResult queryProducts(List<QueryProductDetailsParams.Product> requested) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : requested) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId));
            }
        }
        return new QueryProductDetailsResult(found, unfetched);
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (OwnedPurchase owned : ownedPurchases) {
            if (owned.productType.equals(productType)) {
                result.add(owned.purchase);
            }
        }
        return result;
    }

    /**
     * Ends the flow with the next outcome and sends it to the client's listener. An owned product
     * answers ITEM_ALREADY_OWNED, and replacing a subscription that is not owned ITEM_NOT_OWNED.
     */
    static synchronized void launch(BillingClient client, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        int responseCode = nextResponseCode;
        boolean pending = nextPending;
        answerNextPurchaseWith(BillingClient.BillingResponseCode.USER_CANCELED);
        if (find(product.getProductId()) != null) {
            responseCode = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (oldToken != null && findByToken(oldToken) == null) {
            responseCode = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        List<Purchase> purchases = null;
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Purchase purchase = newPurchase(client, product.getProductId(), params.obfuscatedAccountId, pending);
            if (oldToken != null) {
                ownedPurchases.remove(findByToken(oldToken));
            }
            ownedPurchases.add(new OwnedPurchase(purchase, product.getProductType(), client));
            purchases = Collections.singletonList(purchase);
        }
        BillingResult result = BillingClient.result(responseCode, "");
        List<Purchase> updated = purchases;
        client.post(() -> client.listener.onPurchasesUpdated(result, updated));
    }

    static synchronized int consume(String purchaseToken) {
        OwnedPurchase owned = findByToken(purchaseToken);
        if (owned == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        ownedPurchases.remove(owned);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String purchaseToken) {
        OwnedPurchase owned = findByToken(purchaseToken);
        if (owned == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.purchase = change(owned.purchase, "acknowledged", true);
        return BillingClient.BillingResponseCode.OK;
    }

    private static OwnedPurchase find(String productId) {
        for (OwnedPurchase owned : ownedPurchases) {
            if (owned.purchase.getProducts().contains(productId)) {
                return owned;
            }
        }
        return null;
    }

    private static OwnedPurchase findByToken(String purchaseToken) {
        for (OwnedPurchase owned : ownedPurchases) {
            if (owned.purchase.getPurchaseToken().equals(purchaseToken)) {
                return owned;
            }
        }
        return null;
    }

    /** Without a client, the purchase comes from a promo code: it has no order id. */
    private static Purchase newPurchase(BillingClient client, String productId, String accountId, boolean pending) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", pending || client == null ? "" : newOrderId())
                    .put("packageName", client == null ? "" : client.context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", pending ? Purchase.PurchaseState.PENDING : Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", newToken())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            return signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase with fields set to new values (key, value, key, value...), signed again. */
    private static Purchase change(Purchase purchase, Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's signature is the SHA-256 digest of the purchase data, in Base64. */
    private static Purchase signed(JSONObject json) throws JSONException {
        String data = json.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String newOrderId() {
        return String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000),
                random.nextInt(10000), random.nextInt(100000));
    }

    private static final class OwnedPurchase {
        private Purchase purchase;
        private final String productType;
        private final BillingClient client;

        OwnedPurchase(Purchase purchase, String productType, BillingClient client) {
            this.purchase = purchase;
            this.productType = productType;
            this.client = client;
        }
    }
}
