/*
 * Keeps payment sessions in memory, keyed by identifiers derived from a PendingPurchase, and
 * persists the whole map through a FileStorage. A list of identity functions gives several
 * candidate keys per purchase. add stores a session under the first key only, while read, remove
 * and removeOutdated check every key, so a session is found if any identifier matches. load merges
 * the file into the map; add, a successful remove, and removeOutdated write the map back.
 */
package com.soldelin.core.frontend.payment.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Storage for payment sessions. Manages removing sessions from the storage based on the recent list
 * of pending purchases.
 *
 * <p>Not thread-safe.
 */
public class SessionsCache implements SessionStorage {
  /**
   * Maps of sessions. Key is one of the values returned by the {@link SessionIdentity}s and value
   * is the session.
   */
  @NonNull protected final Map<String, PaymentSession> sessions = new HashMap<>();

  /**
   * Order matters: the first entry becomes the primary key for add, and read tries the identities
   * in this order.
   */
  @NonNull private final List<SessionIdentity> sessionIdentities = new ArrayList<>();
  @NonNull private final SessionIdentity primarySessionIdentity;
  @NonNull protected final FileStorage fileStorage;

  public SessionsCache(@NonNull final FileStorage fileStorage, @NonNull final String store) {
    this.fileStorage = fileStorage;
    // Only for this store is the session-id identity put first, making it the primary key; for any
    // other store the product identifier is primary.
    if (store.equals("google-play")) {
      // Sessions for Play Store are keyed primarily by the session id
      SessionIdentity playSessionId =
          purchase -> {
            // A purchase without a session yields a null identifier here.
            if (purchase.session != null) {
              return String.valueOf(purchase.session.sessionId);
            } else {
              return null;
            }
          };
      sessionIdentities.add(playSessionId);
    }

    sessionIdentities.add(PendingPurchase::getProductIdentifier);
    sessionIdentities.add(PendingPurchase::getProviderReceiptToken);
    sessionIdentities.add(PendingPurchase::getProviderReceiptId);

    // The first identity is used as the key when adding sessions
    primarySessionIdentity = sessionIdentities.get(0);
  }

  @Override
  public void save() {
    fileStorage.save(sessions);
  }

  @Override
  public void load() {
    if (!fileStorage.exists()) {
      return;
    }
    // TypeToken keeps the generic Map type, which erasure would otherwise lose, so Gson builds
    // PaymentSession values instead of generic maps.
    Type saveType = new TypeToken<Map<String, PaymentSession>>() {}.getType();
    final Map<String, PaymentSession> loadedSessions = fileStorage.load(saveType);
    if (loadedSessions != null) {
      // Merges into the existing map: keys from the file replace in-memory entries with the same
      // key, and other in-memory entries stay.
      sessions.putAll(loadedSessions);
    } else {
      Logger.error(
          LoggerTag.SessionStorage,
          "Loaded session file was null (possibly corrupt). Reinitializing sessions.");
    }
  }

  @Override
  public void add(@NonNull final PendingPurchase purchase) {
    String mostReliableIdentifier = primarySessionIdentity.getIdentifier(purchase);
    // An existing session under the primary key wins, and the new session is dropped without
    // saving.
    if (sessions.containsKey(mostReliableIdentifier)) {
      // Keep the existing session
      ErrorReporting.getCurrent()
          .log("[SessionStorage] Purchase already has a session in progress: " + purchase);
      return;
    } else if (!PaymentSession.isValid(purchase.session)) {
      ErrorReporting.getCurrent()
          .log("[SessionStorage] Adding invalid session for purchase " + purchase);
    }
    // An invalid session is still stored once it has been reported.
    sessions.put(mostReliableIdentifier, purchase.session);
    // Each accepted add writes the full map to the file at once.
    save();
  }

  @Override
  public @Nullable PaymentSession read(@NonNull PendingPurchase pendingPurchase) {
    // The first identifier present in the map decides the result, even if later identifiers map to
    // other sessions.
    for (String identifier : getIdentifiers(pendingPurchase)) {
      if (sessions.containsKey(identifier)) {
        return sessions.get(identifier);
      }
    }
    return null;
  }

  @Override
  public boolean remove(@NonNull PendingPurchase purchase) {
    boolean success = false;
    // Every identifier is tried, so one call can remove several entries stored under different
    // keys for the same purchase.
    for (String identifier : getIdentifiers(purchase)) {
      if (sessions.remove(identifier) != null) {
        success = true;
      }
    }
    if (success) {
      save(); // One save for any number of removed sessions
    }
    return success;
  }

  @Override
  public @NonNull Iterable<PaymentSession> removeOutdated(
      @NonNull List<PendingPurchase> currentPendingPurchases) {
    // Build a set of all valid keys
    Set<String> validKeys = new HashSet<>();
    for (PendingPurchase purchase : currentPendingPurchases) {
      // Null identifiers go into the set as well; HashSet accepts null.
      validKeys.addAll(getIdentifiers(purchase));
    }
    // Drop any keys that are not in the valid keys
    Set<String> toRemove = new HashSet<>(sessions.keySet());
    toRemove.removeAll(validKeys);
    List<PaymentSession> removedSessions = new ArrayList<>();
    for (String removedKey : toRemove) {
      removedSessions.add(sessions.remove(removedKey));
    }
    save(); // Always save, regardless of the number of removed sessions.

    return removedSessions;
  }

  @Override
  public @NonNull Iterable<String> getSessionDebugNames() {
    List<String> debugNames = new ArrayList<>();
    for (Map.Entry<String, PaymentSession> entry : sessions.entrySet()) {
      debugNames.add(entry.getKey() + ": " + entry.getValue());
    }
    return debugNames;
  }

  /**
   * Returns one entry per identity, in list order, including nulls for identifiers a purchase
   * lacks.
   */
  private Collection<String> getIdentifiers(@NonNull PendingPurchase pendingPurchase) {
    List<String> identifiers = new ArrayList<>();
    for (SessionIdentity sessionIdentity : sessionIdentities) {
      identifiers.add(sessionIdentity.getIdentifier(pendingPurchase));
    }
    return identifiers;
  }

  /**
   * Derives one lookup key from a purchase, or null when the purchase has no such value.
   */
  @FunctionalInterface
  private interface SessionIdentity {
    @Nullable
    String getIdentifier(@NonNull PendingPurchase pendingPurchase);
  }
}
