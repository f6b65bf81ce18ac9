/*
 * Stores each player text as a constant that carries both translations in package-private fields,
 * and Loca.get picks one of them.
 */
package com.soldelin.core.frontend.payment;

/**
 * Keys of the texts shown to the player, each with its English and German text.
 */
public enum LocaKey {
  Google_PendingPurchaseStarted(
      "Your purchase is pending. It will be completed as soon as the payment is confirmed.",
      "Dein Kauf ist ausstehend. Er wird abgeschlossen, sobald die Zahlung bestätigt ist."),
  Google_StoreConnectFailed_CheckNetwork(
      "The store could not be reached. Please check your internet connection and try again.",
      "Der Store ist nicht erreichbar. Bitte prüfe deine Internetverbindung und versuche es erneut."),
  Google_StoreConnectFailed_CheckSetup(
      "The store could not be reached. Please check that you are logged into the Play Store and that it is up to date.",
      "Der Store ist nicht erreichbar. Bitte prüfe, ob du im Play Store angemeldet bist und ob er aktuell ist.");

  /**
   * Package-private, so code outside this package reads the texts only through Loca. A new key
   * must supply both an English and a German text.
   */
  final String english;
  final String german;

  LocaKey(String english, String german) {
    this.english = english;
    this.german = german;
  }
}
