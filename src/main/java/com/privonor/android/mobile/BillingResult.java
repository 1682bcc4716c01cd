/*
 * An immutable pair of a response code and a message, built for example by Error.toBillingResult.
 * toString prints both fields for logs.
 */
package com.privonor.android.mobile;

/**
 * The response code and debug message of a billing call.
 */
final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return String.format("BillingResult(responseCode=%d debugMessage=%s)", responseCode, debugMessage);
    }
}
