/*
 * Holds the two identifiers of a purchase as an immutable pair. Only code in this package can
 * build one, and the getters return the stored values as given, including null.
 */
package com.privonor.android.mobile;

/**
 * The obfuscated account and profile IDs of a purchase; either may be null.
 */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
