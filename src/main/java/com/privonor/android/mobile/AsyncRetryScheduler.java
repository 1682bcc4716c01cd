/*
 * Groups the retry settings that FutureUtils.runWithRetry reads. maxAttempts counts the first call
 * too, so a value of 3 allows two retries and 1 allows none.
 */
package com.privonor.android.mobile;

final class AsyncRetryScheduler {
    /**
     * How many attempts a call gets in all, and the delay before each retry.
     */
    static final class RetryPolicy {
        final int maxAttempts;
        final long delayMillis;

        RetryPolicy(int maxAttempts, long delayMillis) {
            this.maxAttempts = maxAttempts;
            this.delayMillis = delayMillis;
        }
    }
}
