/*
 * Fetches a list in pages through a page function that takes an offset and a limit. It recurses on
 * the executor and concatenates each page onto a new list. FetchResult signals either a page of
 * items or that the source is finished. fetch wraps the gathered list in an Optional, which is
 * empty only for a non-positive limit.
 */
package com.privonor.android.mobile;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * Asks for pages at offsets 0, limit, 2 x limit... and gathers their items. It stops at a
 * finished page, keeping what was gathered, or after a page shorter than the limit.
 */
final class PagedFetcher {
    static final class FetchResult<T> {
        /**
         * Null for a finished result.
         */
        private final List<T> items;

        private FetchResult(List<T> items) {
            this.items = items;
        }

        public static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(null);
        }

        public static <T> FetchResult<T> forContinue(List<T> items) {
            return new FetchResult<>(items);
        }
    }

    /**
     * A limit of 0 asks for nothing and gives empty.
     */
    public static <T> CompletableFuture<Optional<List<T>>> fetch(
            int limit,
            Executor executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> page
    ) {
        // Negative limits take this path too, not only 0.
        if (limit <= 0) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return fetchFrom(0, limit, executor, page, Collections.emptyList()).thenApply(Optional::of);
    }

    private static <T> CompletableFuture<List<T>> fetchFrom(
            int offset,
            int limit,
            Executor executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> page,
            List<T> gathered
    ) {
        return page.apply(offset, limit).thenComposeAsync(result -> {
            // A finished result keeps the items gathered so far and adds nothing from this page.
            if (result.items == null) {
                return CompletableFuture.completedFuture(gathered);
            }
            final List<T> all = ListUtils.concat(gathered, result.items);
            // A full page means more items may follow. With limit 50, pages of 50, 50 and 12 items
            // are requested at offsets 0, 50 and 100 and give 112 items. A last page of exactly 50
            // triggers one more request, which ends the fetch with an empty page or a finished
            // result.
            return result.items.size() < limit
                    ? CompletableFuture.completedFuture(all)
                    : fetchFrom(offset + limit, limit, executor, page, all);
        }, executor);
    }
}
