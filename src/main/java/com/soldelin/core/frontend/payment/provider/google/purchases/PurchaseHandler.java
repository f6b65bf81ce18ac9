package com.soldelin.core.frontend.payment.provider.google.purchases;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.ProductsStorage;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the purchase request awaiting a billing result and the purchases still in the Pending
 * state. It turns provider purchases into PendingPurchase objects, one per known product.
 */
public class PurchaseHandler {

    private final PaymentProviderCallbacks callbacks;

    /**
     * A list containing all purchases waiting to be processed
     */
    private final ArrayList<Purchase> pendingPurchases = new ArrayList<>();
    private final LocalLogger logger = new LocalLogger("ProviderGoogle");
    private final ProductsStorage productsStorage;


    @Nullable
    private PurchaseRequest activePurchaseRequest;

    public PurchaseHandler(ProductsStorage productsStorage, PaymentProviderCallbacks callbacks) {
        this.productsStorage = productsStorage;
        this.callbacks = callbacks;
    }

    public void setActivePurchaseRequest(PurchaseRequest activePurchaseRequest) {
        this.activePurchaseRequest = activePurchaseRequest;
    }

    @Nullable
    public PurchaseRequest getActivePurchaseRequest() {
        return activePurchaseRequest;
    }

    /**
     * Forwards the update to the active request and clears it, so each request receives at most
     * one update. Returns false when no request is active, and then nothing is forwarded.
     */
    public boolean updateActivePurchaseRequest(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (activePurchaseRequest != null) {
            activePurchaseRequest.onPurchaseUpdated(billingResult, purchases);
            activePurchaseRequest = null;

            return true;
        }

        return false;
    }

    public void resetActivePurchaseRequest() {
        activePurchaseRequest = null;
    }

    /**
     * Adds a purchase to the internal list of purchases waiting to be processed.
     */
    public void addPendingPurchase(@NonNull Purchase purchase) {
        pendingPurchases.add(purchase);
    }

    /**
     * Converts queried purchases from Google to a list of PaymentPendingPurchases objects.
     */
    public List<PendingPurchase> getPendingPurchases(@NonNull List<Purchase> providerPendingPurchases) {
        List<PendingPurchase> pendingPurchases = new ArrayList<>();
        // Each purchase may yield zero or several entries. Unknown products and acknowledged
        // subscriptions are dropped, and a multi-product purchase expands to one entry per
        // product.
        for (Purchase purchase : providerPendingPurchases) {
            logger.debug("pending purchase found: " + purchase.getOriginalJson());
            pendingPurchases.addAll(recreatePaymentPendingPurchase(purchase));
        }
        return pendingPurchases;
    }

    /**
     * Converts queried purchases from Google to a list of PaymentPendingPurchases objects.
     * Make sure to pass ALL purchases, Pending and Purchased.
     * Unlike getPendingPurchases, skips purchases that are still in the Pending state. Helpful when the purchases
     * list contains both purchased and pending products and you need to filter accordingly.
     */
    public List<PendingPurchase> getPurchasedPendingPurchases(@NonNull List<Purchase> purchases) {
        List<PendingPurchase> pendingPurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Pending purchases are not yet paid and stay out of the result until a later update
            // reports them as PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logger.debug("skipping not yet paid purchase: " + purchase.getOriginalJson());
                continue;
            }

            logger.debug("new pending purchase found: " + purchase.getOriginalJson());
            pendingPurchases.addAll(recreatePaymentPendingPurchase(purchase));
        }
        return pendingPurchases;
    }

    /**
     * Converts a provider purchase to a PaymentPendingPurchase and gives a callback to the product client.
     * Only purchase states (not pending state) are considered.
     */
    public boolean handlePendingPurchaseUpdate(@NonNull Purchase providerPurchase) {
        // Any state other than PURCHASED returns false without touching the list or firing
        // callbacks.
        if (providerPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            logger.verbose("onPurchasesUpdated - pending purchase is finished and it will be processed");
            // Removal uses Purchase.equals, while pendingPurchasesContains matches on token and
            // purchase time.
            pendingPurchases.remove(providerPurchase);
            List<PendingPurchase> pendingPurchases = new ArrayList<>(recreatePaymentPendingPurchase(providerPurchase));
            for (PendingPurchase pendingPurchase : pendingPurchases) {
                callbacks.onProviderPendingPurchaseFound(pendingPurchase);
            }
            // True only if at least one callback fired. A purchase whose products are all unknown
            // or skipped returns false, even though it was already removed from the list.
            return !pendingPurchases.isEmpty();
        }
        return false;
    }

    /**
     * Checks if a purchase was already waiting to be processed.
     */
    public boolean pendingPurchasesContains(@NonNull Purchase purchase) {
        for (Purchase check : pendingPurchases) {
            // A purchase counts as already waiting only when both token and purchase time match.
            // The same token with a different time is treated as new.
            if (check.getPurchaseToken().equals(purchase.getPurchaseToken()) &&
                    check.getPurchaseTime() == purchase.getPurchaseTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a list of PendingPurchase objects (one for each product in the Android Purchase object) so that
     * they can later be handled by the product client.
     */
    private List<PendingPurchase> recreatePaymentPendingPurchase(@NonNull Purchase purchase) {
        List<PendingPurchase> pendingPurchases = new ArrayList<>();

        // One receipt is shared by every entry created from this purchase.
        ProviderReceipt receipt = new ProviderReceipt(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSignature());
        for (String productId : purchase.getProducts()) {
            PaymentProduct paymentProduct = productsStorage.getPaymentProduct(productId);
            if (paymentProduct == null) {
                logger.warning("Ignoring product that was not found for pending purchase: " + productId + ". Purchase: " + purchase.getOriginalJson());
                continue;
            }

            // Already acknowledged purchases are skipped only for subscriptions.
            if (purchase.isAcknowledged() && paymentProduct.isSubscription()) {
                logger.debug("skipping already acknowledged purchase: " + purchase.getOriginalJson());
                continue;
            }

            PendingPurchase pendingPurchase = new PendingPurchase(productId, receipt);
            pendingPurchase.providerPurchaseData = purchase.getOriginalJson();
            pendingPurchase.session = recreateSession(purchase.getAccountIdentifiers());
            pendingPurchase.product = paymentProduct;
            pendingPurchase.purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            // Flagged as external only when the order id is empty and no session could be rebuilt.
            // Either one alone keeps the purchase internal.
            if (StringUtils.isEmpty(purchase.getOrderId()) && pendingPurchase.session == null) {
                pendingPurchase.isExternalPurchase = true;
            }
            pendingPurchases.add(pendingPurchase);
        }
        return pendingPurchases;
    }

    /**
     * Tries to create a payment session object from Google AccountIdentifiers.
     * The obfuscatedAccountId is set before the Google purchase request is made, by
     * BillingClientWrapper.setObfuscatedAccountIdWithCustomData, and should look similar to this:
     * "gameName,market,playerId," + session.sessionId
     *
     * @param accountIdentifiers AccountIdentifiers from a queried/updated purchase
     * @return A payment session or null if obfuscatedAccountId is not set or the session ID is invalid.
     */
    @Nullable
    private PaymentSession recreateSession(@Nullable AccountIdentifiers accountIdentifiers) {
        if (accountIdentifiers == null) {
            return null;
        }
        String accountId = accountIdentifiers.getObfuscatedAccountId();
        ErrorReporting.getCurrent().log("Recreating session from account identifiers. Payload: " + accountId);

        if (StringUtils.isEmpty(accountId)) {
            reportRecreateSessionFailure("No payload set. This purchase may have been started with an MPL version older than 14.0.1 or Google dropped support for the obfuscatedAccountId API.");
            return null;
        }

        // The payload is "gameName,market,playerId,sessionId". For example, "game,market,42,1234"
        // yields "1234". With fewer than four fields the whole payload is tried as the id. A
        // subscription update writes only three fields, so "game,market,42" is tried and fails to
        // parse below.
        String[] parts = accountId.split(",");
        String sessionId = parts.length >= 4 ? parts[3] : accountId;

        if (StringUtils.isEmpty(sessionId)) {
            reportRecreateSessionFailure("No session id found in payload: " + accountId);
            return null;
        }

        try {
            ErrorReporting.getCurrent().log("Recreated session id: " + sessionId);
            // Only the id comes from the payload; the session is rebuilt with an empty second
            // field and status "open". Non-numeric ids and ids outside int range both throw
            // NumberFormatException and end in the catch.
            return new PaymentSession(Integer.parseInt(sessionId), "", "open");
        } catch (NumberFormatException e) {
            reportRecreateSessionFailure("Failed to parse session id: " + sessionId + ". This is likely an updated subscription.");
            return null;
        }
    }

    private static void reportRecreateSessionFailure(String reason) {
        ErrorReporting.getCurrent().logNonFatalEvent("Failed to recreate session from account identifiers. " + reason);
    }
}
