/*
 * Carries a session of the payment server in public final fields, with Lombok value equality.
 * isValid decides whether a session can be used; ReceiptPayloadGoogle checks it before it sends
 * the session id.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.commons.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A session of the payment server: its id, the token that authorizes calls on it, and its state.
 */
@EqualsAndHashCode
@ToString
public class PaymentSession {
  public final int sessionId;
  public final String token;
  public final String state;

  public PaymentSession(final int sessionId, final String token, final String state) {
    this.sessionId = sessionId;
    this.token = token;
    this.state = state;
  }

  /**
   * A session can be used with the server when it has an id above 0 and a token.
   */
  public static boolean isValid(final PaymentSession session) {
    // Accepts null. For example, id 5 with token "" is invalid, because StringUtils.isEmpty treats
    // an empty string like null.
    return session != null && session.sessionId > 0 && !StringUtils.isEmpty(session.token);
  }
}
