/*
 * Tests SessionsCache on its own, using an in-memory FileStorage so that no disk is touched. The
 * store name given to the constructor decides the key: google-play finds sessions by session id,
 * while other stores key them by product id. Each add saves the file at once. A second cache built
 * on the same MemoryFile sees those sessions after load.
 */
package com.soldelin.core.frontend.payment.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SessionsCacheTest {

    /** A file in memory, written and read as Gson writes and reads the real one. */
    private static final class MemoryFile implements FileStorage {
        private String content;

        @Override
        public void save(Object object) {
            // Content stays null until the first save, so exists is false for a fresh file.
            content = new Gson().toJson(object);
        }

        @Override
        public boolean exists() {
            return content != null;
        }

        @Override
        public <T> T load(Type type) {
            return new Gson().fromJson(content, type);
        }
    }

    private static PendingPurchase purchase(String productId, PaymentSession session, String token) {
        // The order id and the token both come from the given token, so purchases that differ only
        // in token are still told apart.
        PendingPurchase purchase = new PendingPurchase(productId, new ProviderReceipt("order-" + token, token, "signature"));
        purchase.session = session;
        return purchase;
    }

    @Test
    public void googlePlaySessionsAreFoundBySessionIdBeforeAnythingElse() {
        SessionsCache cache = new SessionsCache(new MemoryFile(), "google-play");
        PaymentSession session = new PaymentSession(7, "secret", "open");
        cache.add(purchase("gems", session, "t1"));

        // The lookup purchase has a different product and token but the same session id 7, and the
        // stored session is returned. For google-play, the session id decides the match.
        assertEquals(session, cache.read(purchase("other", new PaymentSession(7, "", "open"), "t2")));
        // This lookup has the stored product and token but no session, and google-play finds
        // nothing. The product alone is not a key for this store.
        assertNull(cache.read(purchase("gems", null, "t1")));
    }

    @Test
    public void otherStoresKeySessionsByProduct() {
        SessionsCache cache = new SessionsCache(new MemoryFile(), "other-store");
        PaymentSession session = new PaymentSession(7, "secret", "open");
        cache.add(purchase("gems", session, "t1"));

        // A different token still finds the session, because only the product id counts for this
        // store.
        assertEquals(session, cache.read(purchase("gems", null, "t2")));
        assertTrue(cache.remove(purchase("gems", null, "t2")));
        // remove returns true only when an entry existed. A second remove of the same product
        // finds nothing and returns false.
        assertFalse(cache.remove(purchase("gems", null, "t2")));
    }

    @Test
    public void sessionsLoadFromTheFileAndOutdatedOnesAreRemoved() {
        MemoryFile file = new MemoryFile();
        SessionsCache written = new SessionsCache(file, "google-play");
        PaymentSession kept = new PaymentSession(1, "a", "open");
        PaymentSession outdated = new PaymentSession(2, "b", "open");
        written.add(purchase("gems", kept, "t1"));
        written.add(purchase("coins", outdated, "t2"));

        SessionsCache loaded = new SessionsCache(file, "google-play");
        // load is what brings in the two sessions that were saved through written.
        loaded.load();
        // The given list holds the purchases the store still has. Session 1 matches one of them by
        // id; session 2 has no purchase, so it is removed and returned.
        Iterable<PaymentSession> removed = loaded.removeOutdated(
                Collections.singletonList(purchase("gems", new PaymentSession(1, "", "open"), "t1")));

        assertEquals(Collections.singletonList(outdated), removed);
        assertEquals(kept, loaded.read(purchase("x", kept, "t3")));
        // Only session 1 is left, and its debug name is its id, a colon and the session.
        assertEquals(Arrays.asList("1: " + kept), loaded.getSessionDebugNames());
    }
}
