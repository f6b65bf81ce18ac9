package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.LoggerTag;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Configuration container for payments.
 * <p>Required data for payments.</p>
 */
@Getter
@EqualsAndHashCode
@ToString
public final class PaymentConfig {

  /** Player ID. */
  private final int playerId;
  /** Game name identifier. */
  private final String gameName;
  /** World ID. */
  private final String worldId;
  /** Market identifier. */
  private final String market;
  /** A valid user agent. */
  private final String userAgent;
  /** Market referrer string. */
  private final String marketReferrer;
  /**
   * Whether subscriptions should be requested from the stores.
   */
  private final boolean shouldRequestSubscriptions;
  /** Release or sandbox mode. */
  private final PaymentEnvironment environment;
  /**
   * The device name (e.g. phone hardware).
   */
  private final String device;

  /**
   * Timeout in milliseconds.
   */
  private final int timeoutInMs;
  /** Unique tracking identifier for this payment session. */
  private String paymentSessionTrackingId;

  /**
   * No checks happen here; call validate before use. The session tracking id starts unset.
   */
  public PaymentConfig(final PaymentEnvironment environment, final int playerId, final String gameName,
                       final String worldId, final String market, final String userAgent,
                       final String marketReferrer, final boolean shouldRequestSubscriptions,
                       final String device, final int timeoutInMs) {
    this.environment = environment;
    this.playerId = playerId;
    this.gameName = gameName;
    this.worldId = worldId;
    this.market = market;
    this.userAgent = userAgent;
    this.marketReferrer = marketReferrer;
    this.shouldRequestSubscriptions = shouldRequestSubscriptions;
    this.device = device;
    this.timeoutInMs = timeoutInMs;
  }

  /**
   * Returns the unique tracking identifier for this payment session.
   * <p>If you close the user flow and reopen it at a later point, you have to call {@link #createPaymentSessionTrackingId()}.</p>
   * <p>
   * If {@link #paymentSessionTrackingId} is not set, a warning is logged and a new identifier is created.
   *
   * @return The payment session tracking id, to distinguish multiple concurrent shop usages.
   */
  public String getPaymentSessionTrackingId() {
    // The fallback stores the id it creates, so the warning appears only once and later calls
    // return that same id.
    if (paymentSessionTrackingId == null) {
      Logger.warning(LoggerTag.Tracking,
          "PaymentConfig::getPaymentSessionTrackingId - Fallback: creating new session tracking id."
              + " Did you call createPaymentSessionTrackingId when you opened your shop?"
              + " If not, your tracking data will be wrong!");
      return createPaymentSessionTrackingId();
    }
    return paymentSessionTrackingId;
  }

  /**
   * Creates a unique tracking identifier for this payment session.
   * <p>If you close the user flow and reopen it at a later point, you have to call this method once.</p>
   *
   * @return The newly generated and stored identifier for this payment session.
   */
  public String createPaymentSessionTrackingId() {
    // The id has one-second resolution. For example, gameName "foo", market "de" and playerId 42
    // at epoch second 1000 give "foo-de-42_1000". Two calls within the same second give equal ids.
    paymentSessionTrackingId = gameName + "-" + market + "-" + playerId + "_" + System.currentTimeMillis() / 1000L;
    return paymentSessionTrackingId;
  }

  /**
   * Validates the values of the payment config.
   */
  public void validate() throws IllegalStateException {
    // Every failed check is collected so that one exception lists all invalid fields, not just the
    // first.
    final StringBuilder errors = new StringBuilder();

    // Zero is accepted as a player ID; only negative values fail.
    if (playerId < 0) {
      errors.append("Invalid player ID. ");
    }
    if (StringUtils.isEmpty(market)) {
      errors.append("Market is null or empty. ");
    }

    if (StringUtils.isEmpty(gameName)) {
      errors.append("Game name is null or empty. ");
    }
    if (StringUtils.isEmpty(worldId)) {
      errors.append("World ID is null or empty. ");
    }

    if (StringUtils.isEmpty(userAgent)) {
      errors.append("User agent is null or empty. ");
    }
    // Only NONE fails this check.
    if (environment == PaymentEnvironment.NONE) {
      errors.append("Payment environment is not set. ");
    }
    if (StringUtils.isEmpty(device)) {
      errors.append("Device is null or empty. ");
    }
    if (timeoutInMs <= 0) {
      errors.append("Invalid timeout value. Must be larger than 0. ");
    }

    // Each entry ends with a space, so the message has a trailing space.
    if (errors.length() > 0) {
      throw new IllegalStateException("PaymentConfig validation errors: " + errors);
    }
  }
}
