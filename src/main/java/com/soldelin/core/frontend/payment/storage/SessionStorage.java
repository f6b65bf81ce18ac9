/*
 * Describes the store of payment sessions, one per pending purchase. It has save and load to
 * persist the sessions, and methods to add, read and remove them by purchase. removeOutdated
 * prunes the sessions of purchases missing from the given list and hands them back, so the caller
 * can act on them.
 */
package com.soldelin.core.frontend.payment.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/** Keeps the payment sessions of purchases across restarts of the game. */
public interface SessionStorage {
  /**
   * Persists the held sessions so they survive a restart.
   */
  void save();

  /**
   * Brings back persisted sessions so that read can find sessions from an earlier run.
   */
  void load();

  /** Stores the purchase's session. */
  void add(@NonNull PendingPurchase purchase);

  /** @return The session stored for the purchase, or null. */
  @Nullable
  PaymentSession read(@NonNull PendingPurchase pendingPurchase);

  /** @return Whether a session was removed. */
  boolean remove(@NonNull PendingPurchase purchase);

  /**
   * Removes the sessions of purchases that are not among the current pending purchases.
   *
   * @return The removed sessions.
   */
  @NonNull
  Iterable<PaymentSession> removeOutdated(@NonNull List<PendingPurchase> currentPendingPurchases);

  /** @return One line per stored session, for logs. */
  @NonNull
  Iterable<String> getSessionDebugNames();
}
