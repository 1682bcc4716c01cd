/*
 * Bridges CompletableFuture and Either. The helpers complete futures with one side, map or chain
 * the right side of an Either held in a future, and retry a call that keeps producing lefts. Every
 * continuation runs on the given executor. Errors travel as lefts, and a future that completes
 * exceptionally passes its exception on instead of becoming a left.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class FutureUtils {
    public static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(L value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    public static <L, R> void completeAsLeft(CompletableFuture<Either<L, R>> future, L value) {
        future.complete(Either.left(value));
    }

    public static <L, R> void completeAsRight(CompletableFuture<Either<L, R>> future, R value) {
        future.complete(Either.right(value));
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<? super T, ? extends U> fn, Executor executor) {
        return future.thenApplyAsync(fn, executor);
    }

    public static <L, R, R2> CompletableFuture<Either<L, R2>> mapRight(
            CompletableFuture<Either<L, R>> future,
            Function<? super R, ? extends R2> fn,
            Executor executor
    ) {
        return map(future, x -> x.mapRight(fn), executor);
    }

    public static <L, R, L2, R2> CompletableFuture<Either<L2, R2>> mapBoth(
            CompletableFuture<Either<L, R>> future,
            Function<? super L, ? extends L2> fnL,
            Function<? super R, ? extends R2> fnR,
            Executor executor
    ) {
        return map(future, x -> x.mapBoth(fnL, fnR), executor);
    }

    /**
     * mapRight turns a right into the future that fn returns, and getRightOr wraps a left into an
     * already completed future. Both cases then yield a future, which thenComposeAsync flattens.
     */
    public static <L, R, R2> CompletableFuture<Either<L, R2>> flatMapRight(
            CompletableFuture<Either<L, R>> future,
            Function<? super R, ? extends CompletableFuture<Either<L, R2>>> fn,
            Executor executor
    ) {
        // A left skips fn and is handed on as it is.
        return future.thenComposeAsync(
                x -> x.<CompletableFuture<Either<L, R2>>>mapRight(fn).getRightOr(FutureUtils::completedAsLeft),
                executor
        );
    }

    /**
     * Runs fn once the future completes, successfully or not (with null for a failure).
     */
    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> fn, Executor executor) {
        // The exception is discarded, so fn gets null both on failure and when the future
        // completed with null, and it cannot tell the two apart.
        future.whenCompleteAsync((value, ignored) -> fn.accept(value), executor);
    }

    /**
     * Retries a call that gives a left, as the policy allows; the last left stands.
     */
    public static <L, R> CompletableFuture<Either<L, R>> runWithRetry(
            Supplier<CompletableFuture<Either<L, R>>> call,
            AsyncRetryScheduler.RetryPolicy policy,
            Executor executor
    ) {
        // Attempts are counted from 1 for the first call.
        return runWithRetry(call, policy, executor, 1);
    }

    private static <L, R> CompletableFuture<Either<L, R>> runWithRetry(
            Supplier<CompletableFuture<Either<L, R>>> call,
            AsyncRetryScheduler.RetryPolicy policy,
            Executor executor,
            int attempt
    ) {
        // Each attempt calls the supplier anew. A right ends the retry at once. A left, while
        // attempt is below maxAttempts, waits delayMillis on a delayed executor and then recurses
        // with attempt + 1; otherwise that left is returned. Example: maxAttempts 3 and three
        // lefts give three calls with two delays and return the third left. An exceptional future
        // from the call is not retried.
        return call.get().thenComposeAsync(
                result -> result
                        .mapRight(ignored -> CompletableFuture.completedFuture(result))
                        .getRightOr(ignored -> attempt < policy.maxAttempts
                                ? CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(policy.delayMillis, TimeUnit.MILLISECONDS, executor))
                                        .thenComposeAsync(x -> runWithRetry(call, policy, executor, attempt + 1), executor)
                                : CompletableFuture.completedFuture(result)),
                executor
        );
    }
}
