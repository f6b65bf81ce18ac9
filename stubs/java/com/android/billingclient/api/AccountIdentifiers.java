// Stand-in for Google Play Billing Library 8.3.0 (not the project's code): only the members the
// project calls, with 8.3.0's signatures; PlayStoreConsole is the store behind it.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
