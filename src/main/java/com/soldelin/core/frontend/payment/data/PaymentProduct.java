package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A product as the store offers it. Sent to and read from Unity as JSON.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class PaymentProduct {

  /**
   * This is the store's id, and ProductsStorage looks products up by it.
   */
  private final String productIdentifier;
  private final String title;
  private final String description;
  /** The price as the store shows it, with its currency sign. */
  private final String formattedPrice;
  /** The price in cents, e.g. 4.99 is 499. */
  private final int priceInCents;
  private final String currencyCode;
  private final boolean isSubscription;

  /**
   * Takes every value as given, with no checks. ProductConverter passes empty strings and a 0
   * price when Google gives no offer.
   */
  public PaymentProduct(final String productIdentifier, final String title, final String description,
                        final String formattedPrice, final int priceInCents, final String currencyCode,
                        final boolean isSubscription) {
    this.productIdentifier = productIdentifier;
    this.title = title;
    this.description = description;
    this.formattedPrice = formattedPrice;
    this.priceInCents = priceInCents;
    this.currencyCode = currencyCode;
    this.isSubscription = isSubscription;
  }

  /**
   * A placeholder built from the session the payment server has for a purchase, for a product the
   * store did not list: it has no title, description or price text.
   */
  public PaymentProduct(final SessionGetResponse session) {
    // The session's price goes into priceInCents without conversion. A null session throws
    // NullPointerException.
    this(session.productId, "", "", "", session.price, session.currency, session.isSubscription);
  }
}
