/*
 * Wraps one ExecutorService so it can be handed through purchase manager calls as a single
 * parameter. Nothing here shuts the service down.
 */
package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;

/**
 * Holds the executor that the library's background work runs on.
 */
final class ThreadPool {
    private final ExecutorService executorService;

    ThreadPool(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
