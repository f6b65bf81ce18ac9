/*
 * Wraps another SessionStorage and forwards every call to it, passing return values through
 * unchanged. Routine steps go to the debug log. Missing sessions, overwrites and failed removals
 * go to the current ErrorReporting instance. After each save and load, a verbose listing of all
 * sessions is written, taken from the wrapped storage's debug names.
 */
package com.soldelin.core.frontend.payment.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/** Decorator for a SessionStorage that logs all state changes for debugging. */
public class LoggedSessionStorage implements SessionStorage {
  /**
   * The wrapped storage holds all session data; this class keeps no state of its own.
   */
  @NonNull private final SessionStorage sessionStorage;

  public LoggedSessionStorage(@NonNull SessionStorage sessionStorage) {
    this.sessionStorage = sessionStorage;
  }

  @Override
  public void save() {
    logDebug("Saving session file");
    sessionStorage.save();
    // The listing comes after the delegate call, so it shows the sessions as they were written.
    logCurrentSessions("saved");
  }

  @Override
  public void load() {
    sessionStorage.load();
    logCurrentSessions("loaded");
  }

  @Override
  public void add(@NonNull PendingPurchase purchase) {
    logDebug("Add session for purchase: " + purchase);
    // This calls the wrapped storage's read directly, not this class's read, so the check itself
    // logs nothing. It only decides whether to report an existing entry before add.
    if (sessionStorage.read(purchase) != null) {
      // The message shows the new session being added, not the one already stored.
      logToErrorReporter(
          "Existing session for purchase '"
              + purchase.toString()
              + "' is being overwritten with:\n'"
              + purchase.session);
    }
    sessionStorage.add(purchase);
  }

  @Override
  public @Nullable PaymentSession read(@NonNull PendingPurchase pendingPurchase) {
    PaymentSession session = sessionStorage.read(pendingPurchase);
    if (session != null) {
      logDebug("Found session: " + session + " for purchase: " + pendingPurchase);
    } else {
      // A lookup that finds nothing is sent to the error reporter rather than the debug log.
      logToErrorReporter("No session found for purchase: " + pendingPurchase);
    }
    return session;
  }

  @Override
  public boolean remove(@NonNull PendingPurchase purchase) {
    logDebug("Remove session for: " + purchase + "'");
    boolean success = sessionStorage.remove(purchase);
    if (!success) {
      logToErrorReporter("Removing the session failed for: '" + purchase + "'");
    }
    return success;
  }

  @Override
  public @NonNull Iterable<PaymentSession> removeOutdated(
      @NonNull List<PendingPurchase> currentPendingPurchases) {
    // The result is walked once here for logging and then returned for the caller to walk again,
    // so the wrapped storage must return something that can be iterated twice.
    Iterable<PaymentSession> outdatedSessions =
        sessionStorage.removeOutdated(currentPendingPurchases);
    for (PaymentSession outdatedSession : outdatedSessions) {
      logDebug("Removed outdated session because it was not found in pending purchases: " + outdatedSession);
    }
    return outdatedSessions;
  }

  @Override
  public @NonNull Iterable<String> getSessionDebugNames() {
    return sessionStorage.getSessionDebugNames();
  }

  /**
   * Numbers entries from 0, so two sessions produce lines "  0 <name>" and "  1 <name>". If index
   * is still 0 after the loop, the storage was empty and "No sessions" is written instead.
   */
  private void logCurrentSessions(@NonNull String occasion) {
    StringBuilder currentSessions = new StringBuilder();
    currentSessions.append(" === Current sessions ").append(occasion).append(" ===\n");
    int index = 0;
    for (String sessionDebugName : getSessionDebugNames()) {
      currentSessions.append("  ").append(index).append(" ").append(sessionDebugName).append("\n");
      index++;
    }
    if (index == 0) {
      currentSessions.append("  No sessions").append("\n");
    }
    Logger.verbose(LoggerTag.SessionStorage, currentSessions.toString());
  }

  private static void logDebug(@NonNull String message) {
    Logger.debug(LoggerTag.SessionStorage, message);
  }

  private static void logToErrorReporter(@NonNull String message) {
    ErrorReporting.getCurrent().log("[SessionStorage] " + message);
  }
}
