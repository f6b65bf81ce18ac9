package com.soldelin.core.frontend.payment.provider.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.LocaKey;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.StatusMessage;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

/**
 * Handles the state of the {@link BillingClient}.
 * <p>No calls of the Billing library must be made, while the {@link BillingClient} is not ready
 * (see {@link #isConnected(boolean)}).
 */
public class BillingClientStateHandler implements BillingClientStateListener {

  private BillingClientWrapper billingClientWrapper;

  @NonNull
  private final BillingClientStateUpdateListener listener;

  private ConnectionState connectionState = ConnectionState.DISCONNECTED;

  private ProviderDiagnosticsGoogle diagnostics;

  enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED
  }

  /**
   * Creates a new handler, that manages the state of the {@link BillingClient}.
   *
   * @param billingClientWrapper The client that needs to be managed.
   * @param listener             An update receiver
   */
  public BillingClientStateHandler(@NonNull final BillingClientWrapper billingClientWrapper,
                                   @NonNull final BillingClientStateUpdateListener listener) {
    this.billingClientWrapper = billingClientWrapper;
    this.listener = listener;
  }

  /**
   * Creates a new handler whose setup errors carry the player's advice from the diagnostics.
   */
  public BillingClientStateHandler(@NonNull final BillingClientWrapper billingClientWrapper,
                                   @NonNull final BillingClientStateUpdateListener listener,
                                   final ProviderDiagnosticsGoogle diagnostics) {
    this(billingClientWrapper, listener);
    this.diagnostics = diagnostics;
  }

  /**
   * Checks whether the {@link BillingClient} is available for fulfilling requests.
   *
   * @param autoReconnect If true, attempts to reconnect the {@link BillingClient}, if it is not ready.
   * @return True if the {@link BillingClient} is ready for requests, false if not.
   */
  public boolean isConnected(final boolean autoReconnect) {
    // Both this handler's state and the wrapper's own state must be CONNECTED. The wrapper can
    // report a different state without this handler having been told.
    if (this.connectionState == ConnectionState.CONNECTED &&
        billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
      return true;
    }

    // This call only asks the listener to reconnect and still returns false. Callers learn the
    // outcome from onBillingClientSetupFinished or onBillingClientSetupFailed.
    if (autoReconnect) {
      Logger.verbose(LoggerTag.Provider, "ProviderGoogle.isConnected - attempting to reconnect");
      listener.tryReconnect();
    }
    return false;
  }

  public boolean isConnected() {
    return isConnected(false);
  }

  /**
   * The CONNECTING and RECONNECTING states are set from outside. Only RECONNECTING changes how
   * onBillingSetupFinished reports its result.
   */
  public void setConnectionState(final ConnectionState connectionState) {
    this.connectionState = connectionState;
  }

  /**
   * Google callback when the connection state of {@link #billingClientWrapper} changes.
   */
  @Override
  public void onBillingServiceDisconnected() {
    Logger.verbose(
        LoggerTag.Provider,
        "ProviderGoogle.onBillingServiceDisconnected - " + this.connectionState
    );
    // Any disconnect resets the state, whatever it was before, so isConnected returns false until
    // setup finishes again.
    this.connectionState = ConnectionState.DISCONNECTED;

    this.listener.onBillingClientDisconnected();
  }

  /**
   * Google callback when the connection state of {@link #billingClientWrapper} changes.
   */
  @Override
  public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
    final int responseCode = billingResult.getResponseCode();
    Logger.verbose(
        LoggerTag.Provider,
        "ProviderGoogle.onBillingSetupFinished - " + billingClientWrapper
            + " | response: " + responseCode
    );

    // Only OK counts as success. Every other response code becomes a PaymentError through
    // ProviderGoogleUtils.getErrorCode.
    final boolean isInitialized = responseCode == BillingClient.BillingResponseCode.OK;

    // The boolean passed to the listener marks the result as a reconnect (true) or an initial
    // setup (false).
    if (this.connectionState == ConnectionState.RECONNECTING) {
      // Reconnect triggered.
      if (isInitialized) {
        // connected
        this.connectionState = ConnectionState.CONNECTED;
        listener.onBillingClientSetupFinished(true);
      } else {
        // failed and disconnect
        final PaymentError paymentError = createSetupError(
            responseCode,
            "Store is not connected, internal reconnect failed. Are you logged in with Play Store? "
                + "Response: "
                + billingResult.getResponseCode()
                + " :: " + billingResult.getDebugMessage());
        // The state is set before notifying, so a listener that checks isConnected during the
        // callback sees the new state.
        this.connectionState = ConnectionState.DISCONNECTED;
        listener.onBillingClientSetupFailed(paymentError, true);
      }
      return;
    }

    if (!isInitialized) {
      // setup failed
      final PaymentError paymentError = createSetupError(
          responseCode,
          "Store is not connected, connect failed. Are you logged in with "
              + "Play Store? Response: "
              + billingResult.getResponseCode()
              + " :: " + billingResult.getDebugMessage());
      this.connectionState = ConnectionState.DISCONNECTED;
      this.listener.onBillingClientSetupFailed(paymentError, false);
    } else {
      // setup succeeded
      this.connectionState = ConnectionState.CONNECTED;
      this.listener.onBillingClientSetupFinished(false);
    }
  }

  /**
   * The error's status message carries the player's advice for the response code, where the
   * diagnostics know one.
   */
  private PaymentError createSetupError(final int responseCode, final String message) {
    final ErrorCodes errorCode = ProviderGoogleUtils.getErrorCode(responseCode);
    final LocaKey suggestion = diagnostics == null ? null : diagnostics.getUserSuggestionLocaKey(responseCode);
    return new PaymentError(errorCode, new StatusMessage(errorCode.getValue(), suggestion, message));
  }

  /**
   * Replaces the managed billing client wrapper.
   *
   * @param billingClientWrapper The new billing client wrapper.
   */
  void setBillingClientWrapper(@NonNull final BillingClientWrapper billingClientWrapper) {
    // connectionState is not reset here, but isConnected also checks the new wrapper's own state.
    this.billingClientWrapper = billingClientWrapper;
  }
}
