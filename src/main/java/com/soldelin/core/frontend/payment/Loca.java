/*
 * Keeps the language choice in one static flag: setLocale writes it and get reads it for every
 * text.
 */
package com.soldelin.core.frontend.payment;

/**
 * The player's texts in the current locale: German for a German locale ("de", "de-DE",
 * "de_DE"), English for every other.
 */
public final class Loca {

  private static boolean german;

  private Loca() {
  }

  public static void setLocale(String locale) {
    // Only the part before the first '-' or '_' is compared, so "de-AT" gives German, and "en_US"
    // or null give English.
    german = locale != null && locale.split("[-_]")[0].equalsIgnoreCase("de");
  }

  public static String get(LocaKey key) {
    return german ? key.german : key.english;
  }
}
