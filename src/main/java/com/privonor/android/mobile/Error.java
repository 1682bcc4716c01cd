/*
 * Carries an error message, formatted once at creation, with an optional cause. It converts to a
 * BillingResult whose debug message is the full text, cause included.
 */
package com.privonor.android.mobile;

/**
 * A formatted error message with an optional cause. Shadows java.lang.Error in this package.
 */
final class Error {
    /**
     * The response code of every BillingResult made from an Error.
     */
    private static final int RESPONSE_CODE_ERROR = 6;

    private final String message;
    private final Throwable cause;

    private Error(Throwable cause, String message) {
        this.cause = cause;
        this.message = message;
    }

    public static Error of(String format, Object... args) {
        return of(null, format, args);
    }

    public static Error of(Throwable cause, String format, Object... args) {
        // The format is applied only when arguments are given, so plain text may hold '%'.
        return new Error(cause, args.length > 0 ? String.format(format, args) : format);
    }

    public BillingResult toBillingResult() {
        return new BillingResult(RESPONSE_CODE_ERROR, toString());
    }

    @Override
    public String toString() {
        // Appends the cause's own toString after a newline and two spaces, so logs and
        // BillingResult debug messages show both.
        return cause != null ? message + "\n  caused by: " + cause : message;
    }
}
