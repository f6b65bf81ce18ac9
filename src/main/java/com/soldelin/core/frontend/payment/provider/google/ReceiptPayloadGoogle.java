/*
 * Builds the receipt the payment server takes from a purchase and the current config. The
 * constructor parses the purchase's provider data once as JSON to read the Google fields. It
 * copies the raw text and the signature unchanged, and takes the player, game, market and world
 * from the config.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt of a Google Play purchase as the payment server takes it: the purchase data Google
 * returned and its signature, with the fields the server finds the session and checks the receipt
 * by, and the player it belongs to.
 */
@SuppressWarnings("WeakerAccess")
public class ReceiptPayloadGoogle implements ReceiptPayload {
    /** The purchase data as Google returned it; the signature is over this text. */
    public final String purchaseData;
    public final String signature;
    public final String orderId;
    public final String productId;
    public final String purchaseToken;
    /** "game,market,playerId,sessionId", as BillingClientWrapper set it for the purchase. */
    public final String obfuscatedAccountId;
    /** 0 when the purchase has no valid session. */
    public final int sessionId;
    public final int playerId;
    public final String game;
    public final String market;
    public final String worldId;

    /**
     * @throws JSONException When the purchase data is not a JSON object.
     */
    public ReceiptPayloadGoogle(final PaymentPurchase purchase, final PaymentConfig config) throws JSONException {
        // Parsed first, so malformed data throws JSONException before any field is assigned.
        final JSONObject data = new JSONObject(purchase.providerPurchaseData);
        // Stored as received rather than rebuilt from the parsed object, because re-serializing
        // can reorder keys and the signature would no longer match.
        this.purchaseData = purchase.providerPurchaseData;
        this.signature = purchase.providerReceipt == null ? null : purchase.providerReceipt.signature;
        // optString gives "" for a missing key, so these fields are empty strings rather than null
        // when Google leaves them out.
        this.orderId = data.optString("orderId");
        this.productId = data.optString("productId");
        this.purchaseToken = data.optString("purchaseToken");
        // Read from the purchase data as Google returned it, not rebuilt from the config.
        this.obfuscatedAccountId = data.optString("obfuscatedAccountId");
        this.sessionId = PaymentSession.isValid(purchase.session) ? purchase.session.sessionId : 0;
        // Config values are read once here, so a later config change does not alter a payload that
        // already exists.
        this.playerId = config.getPlayerId();
        this.game = config.getGameName();
        this.market = config.getMarket();
        this.worldId = config.getWorldId();
    }
}
