/*
 * Times work with the monotonic System.nanoTime from construction on. Each stop call measures from
 * that start.
 */
package com.privonor.android.mobile;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts at construction; stop logs a message with the milliseconds since then.
 */
final class StartStopWatch {
    private final long startNanos = System.nanoTime();

    public void stop(String message, Consumer<String> log) {
        // The conversion truncates, so 2.9 ms is logged as 2 ms.
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        log.accept(message + " (" + elapsedMillis + " ms)");
    }
}
