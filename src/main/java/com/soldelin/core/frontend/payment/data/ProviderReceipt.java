/*
 * Holds the three receipt strings as public final fields, with no checks. ReceiptPayloadGoogle
 * reads only the signature and uses null when a purchase has no receipt.
 */
package com.soldelin.core.frontend.payment.data;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The store's receipt of a purchase: its order id, purchase token and signature.
 */
@EqualsAndHashCode
@ToString
public class ProviderReceipt {
  public final String id;
  public final String token;
  public final String signature;

  public ProviderReceipt(final String id, final String token, final String signature) {
    this.id = id;
    this.token = token;
    this.signature = signature;
  }
}
