/*
 * Routes all log output through android.util.Log under one fixed tag. Messages go through
 * String.format only when arguments are present. Error values are printed through their toString,
 * which includes any cause.
 */
package com.privonor.android.mobile;

import android.util.Log;

/**
 * Logs under one tag. A format is applied only when arguments are given, because some callers
 * pass finished text that may hold '%'.
 */
final class Logger {
    private static final String TAG = "PrivonorBilling";

    private static String format(String format, Object... args) {
        return args.length > 0 ? String.format(format, args) : format;
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    /**
     * Logs at error level, unlike errorD, which reports the same text at debug level.
     */
    public static void error(Error error) {
        Log.e(TAG, error.toString());
    }

    /**
     * The errorD calls report errors that the caller recovers from, at debug level.
     */
    public static void errorD(Error error) {
        Log.d(TAG, error.toString());
    }

    public static void errorD(String message) {
        Log.d(TAG, message);
    }

    /**
     * Hands the Throwable to Log.d, which appends its stack trace, whereas errorD(Error) prints
     * only the cause's toString.
     */
    public static void errorD(String message, Throwable cause) {
        Log.d(TAG, message, cause);
    }
}
