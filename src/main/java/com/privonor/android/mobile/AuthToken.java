/*
 * Wraps a token as a NonEmptyString in an immutable holder with a single getter.
 */
package com.privonor.android.mobile;

final class AuthToken {
    private final NonEmptyString value;

    AuthToken(NonEmptyString value) {
        this.value = value;
    }

    public NonEmptyString getValue() {
        return value;
    }
}
