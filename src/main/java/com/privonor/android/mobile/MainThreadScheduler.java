/*
 * Posts a task to the main thread's queue, so it runs later even when called from the main thread.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {
    public static void schedule(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
