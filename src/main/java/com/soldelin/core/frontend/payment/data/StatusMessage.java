/*
 * Builds status records whose player text and player id are fixed when the object is constructed.
 * They are read from Loca's current locale and the static PlayerId, so later changes to either
 * leave existing messages unchanged.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.Loca;
import com.soldelin.core.frontend.payment.LocaKey;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A status with its code, the text for the player (from Loca, in the locale set when it was
 * made), the text for the developer, and the player it was made for.
 */
@Getter
@EqualsAndHashCode
@ToString
public class StatusMessage {
  /** The player of the current config, set on connect. Declared first, as None reads it. */
  public static String PlayerId = "";

  /**
   * Has code 0, no player text and an empty developer text. Its playerId is "", because PlayerId
   * still holds its initial value when None is built.
   */
  public static final StatusMessage None = new StatusMessage(0, null, "");

  private final int code;
  private final String playerMessage;
  private final String developerMessage;
  private final String playerId;

  /**
   * Without a key, there is no text for the player.
   */
  public StatusMessage(final int code, final LocaKey key, final String developerMessage) {
    this.code = code;
    // Looks up the text only once; the locale in effect at construction decides its language.
    this.playerMessage = key == null ? "" : Loca.get(key);
    this.developerMessage = developerMessage;
    this.playerId = PlayerId;
  }
}
