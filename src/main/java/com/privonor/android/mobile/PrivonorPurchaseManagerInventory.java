/*
 * Reports purchases from the Privonor inventory and consumes them through XInventory. query pages
 * through the inventory with retry and keeps items that have a SKU, aren't time-limited and match
 * the requested product type. It then expands each item into one or more signed purchases by
 * quantity. consume calls consumeItem for the token's quantity, retried under the given policy.
 * completeBillingFlow extracts the invoice ID from the payment result and returns the caller
 * callback's result at once. When clock callbacks are given, each receives a stopwatch created as
 * its call begins.
 */
package com.privonor.android.mobile;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Asked before each inventory page is fetched; returning true ends paging instead of
     * requesting that page. This class always passes its own name as requestTag.
     */
    interface ICheckIfInterruptedCallback {
        boolean onCheckIfInterrupted(int offset, int limit, String requestTag);
    }

    /**
     * Requested page size; clamped to 0..50 when fetching.
     */
    private final int maxItemsPerPage;
    /**
     * When true, each inventory item becomes one purchase carrying its whole quantity. When false,
     * quantities below the cap are split into single-unit purchases.
     */
    private final boolean collapseRestoredMultiUnitPurchases;
    private final ICheckIfInterruptedCallback checkIfInterruptedCallback;

    /**
     * Quantity from which splitting stops: an item of 100 or more units becomes one purchase even
     * with collapsing off, and a warning is logged.
     */
    private static final int HARD_SPLIT_QUANTITY_CAP_PER_SKU = 100;

    PrivonorPurchaseManagerInventory(
            int maxItemsPerPage,
            boolean collapseRestoredMultiUnitPurchases,
            ICheckIfInterruptedCallback checkIfInterruptedCallback
    ) {
        this.maxItemsPerPage = maxItemsPerPage;
        this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
    }

    /**
     * Builds one purchase of the given quantity for sku. A single random value bounded by
     * Integer.MAX_VALUE is used as both order and invoice ID and signed. A null signature becomes
     * a billing error, and a Left from createForPrivonor passes through.
     */
    private static Either<BillingResult, Purchase> createBatchedPurchase(final NonEmptyString sku, final int quantity) {
        final long fakeOrderAndInvoiceId = MiscUtils.randomInclusive(Integer.MAX_VALUE);
        return Either.ofNullable(
                        Purchase.generateSignature(fakeOrderAndInvoiceId, fakeOrderAndInvoiceId),
                        () -> Error.of(
                                "Failed to generate a signature (sku=%s order_id=%d invoice_id=%d quantity=%d)",
                                sku,
                                fakeOrderAndInvoiceId,
                                fakeOrderAndInvoiceId,
                                quantity
                        ).toBillingResult())
                .flatMapRight(signature -> Purchase.createForPrivonor(
                        sku,
                        quantity,
                        signature,
                        fakeOrderAndInvoiceId,
                        fakeOrderAndInvoiceId,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                ));
    }

    /**
     * Collects all inventory pages through PagedFetcher. A page that fails or throws is logged and
     * ends paging instead of failing the fetch. The mapping always yields Right, with an empty
     * list when PagedFetcher gives no value.
     */
    private static CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> fetchInventoryItemsAsync(
            int maxItemsPerPage,
            BiFunction<Integer, Integer, Boolean> checkIfInterruptedCallback,
            ThreadPool threadPool,
            Consumer<StartStopWatch> clock
    ) {
        // A stopwatch exists only when a clock was passed, and the clock is checked again before
        // reporting it.
        final StartStopWatch watch = clock != null ? new StartStopWatch() : null;

        return FutureUtils.map(
            PagedFetcher.fetch(
                    // NOTE: the items per page limit is clamped to 0 <= limit <= 50
                    Math.max(0, Math.min(maxItemsPerPage, 50)),
                    threadPool.getExecutorService(),
                    (offset, limit) -> {
                        // NOTE: before fetching a page, we check with the injected callback whether fetching should stop
                        if (checkIfInterruptedCallback.apply(offset, limit))
                            return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());

                        // Bridges XInventory's callback into a future: success gives the page
                        // response, and an error callback or a synchronous throw gives empty.
                        final CompletableFuture<Optional<InventoryResponse>> innerFuture = new CompletableFuture<>();
                        try {
                            XInventory.getInventory(
                                    new GetInventoryCallback() {
                                        @Override
                                        public void onSuccess(InventoryResponse response) {
                                            innerFuture.complete(Optional.of(response));
                                        }

                                        @Override
                                        public void onError(Throwable throwable, String errorMessage) {
                                            Logger.errorD(Error.of(
                                                    throwable,
                                                    "Failed to fetch inventory items page (offset=%d count=%d):\n%s",
                                                    offset,
                                                    limit,
                                                    errorMessage
                                            ));
                                            innerFuture.complete(Optional.empty());
                                        }
                                    },
                                    limit,
                                    offset
                            );
                        } catch (Exception e) {
                            Logger.errorD("Caught an exception during inventory items fetching", e);
                            innerFuture.complete(Optional.empty());
                        }

                        // Empty maps to forFinished, so paging stops at the first failed page;
                        // otherwise the page's items are passed on with forContinue.
                        return FutureUtils.map(
                                innerFuture,
                                // [mapping]
                                maybeInnerResponse -> OptionalUtils.fold(
                                        maybeInnerResponse,
                                        innerResponse -> PagedFetcher.FetchResult.forContinue(innerResponse.getItems()),
                                        PagedFetcher.FetchResult::<InventoryResponse.Item>forFinished
                                ),
                                threadPool.getExecutorService()
                        );
                    }),
                maybeValues -> {
                    // The clock receives the stopwatch only after paging has ended, so it times
                    // the whole fetch of this attempt.
                    if (clock != null)
                        clock.accept(watch);
                    return Either.right(maybeValues.orElseGet(Collections::emptyList));
                },
                threadPool.getExecutorService()
        );
    }

    @Override
    public Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            XPayments.Result billingResult,
            OrderInfo billingOrderInfo,
            ICreateBillingFlowResultCallback createBillingFlowResultCallback
    ) {
        // Unlike the event-based manager, this always returns a present result at once. It is Left
        // when no invoice ID can be extracted, otherwise whatever the callback gives for the order
        // and invoice ID.
        return Optional.of(
                Either.ofOptional(
                                MiscUtils.extractInvoiceIdFromResult(billingResult),
                                () -> Error.of(
                                        "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                                        billingOrderInfo.skuNe,
                                        billingOrderInfo.orderId
                                )
                        )
                        .mapLeft(Error::toBillingResult)
                        .flatMapRight(invoiceId -> createBillingFlowResultCallback.onCreateBillingFlowResult(billingOrderInfo, invoiceId))
        );
    }

    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            AuthToken uncertainAuthToken, // unused
            ConsumeParams params,
            DecodedPurchaseToken decodedPurchaseToken,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> clock
    ) {
        final StartStopWatch watch = clock != null ? new StartStopWatch() : null;

        return FutureUtils.map(
                FutureUtils.runWithRetry(() -> {
                            // A new future per attempt gives each retry its own consumeItem call
                            // and result.
                            final CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> innerFuture = new CompletableFuture<>();

                            // Tokens that aren't Privonor tokens consume a quantity of 1.
                            final long purchaseQuantity = decodedPurchaseToken.asPrivonor()
                                    .map(inner -> (long) inner.getQuantity())
                                    .orElse(1L);

                            // [try to consume]
                            try {
                                // Consumes purchaseQuantity units of the token's SKU. Either
                                // callback, or a synchronous exception, completes the future, and
                                // errors are logged and turned into billing results.
                                XInventory.consumeItem(
                                        decodedPurchaseToken.getSkuNe().getString(),
                                        purchaseQuantity,
                                        null,
                                        new ConsumeItemCallback() {
                                            @Override
                                            public void onSuccess() {
                                                FutureUtils.completeAsRight(innerFuture, decodedPurchaseToken);
                                            }

                                            @Override
                                            public void onError(Throwable throwable, String s) {
                                                final Error error = Error.of(
                                                        throwable,
                                                        "Failed to consume an item (purchaseToken=%s):\n  %s",
                                                        params.getPurchaseToken(),
                                                        s
                                                );
                                                Logger.errorD(error);
                                                FutureUtils.completeAsLeft(innerFuture, error.toBillingResult());
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                final Error error = Error.of(
                                        e,
                                        "Failed to consume an item (sku=%s)",
                                        decodedPurchaseToken.getSkuNe()
                                );
                                Logger.errorD(error);
                                FutureUtils.completeAsLeft(innerFuture, error.toBillingResult());
                            }

                            return innerFuture;
                        },
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                maybeResult -> {
                    // Runs once retries finish, so the stopwatch spans all attempts; the result
                    // passes through unchanged.
                    if (clock != null)
                        clock.accept(watch);
                    return maybeResult;
                },
                threadPool.getExecutorService()
        );
    }

    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
            AuthToken uncertainAuthToken,
            QueryPurchasesParams params,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> clock
    ) {
        final StartStopWatch watch = clock != null ? new StartStopWatch() : null;
        // Items are fetched with retry, then converted to purchases on the thread pool. Only the
        // Right value is mapped, so a Left left over after retries reaches the caller unchanged.
        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> fetchInventoryItemsAsync(
                                maxItemsPerPage,
                                (offset, limit) -> checkIfInterruptedCallback.onCheckIfInterrupted(offset, limit, "PrivonorPurchaseManagerInventory"),
                                threadPool,
                                watch != null
                                        ? watch2 -> watch2.stop(
                                        "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                                        Logger::verbose
                                )
                                        : null
                        ),
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                items -> {
                    // Times only the conversion below; watch spans the whole query.
                    final StartStopWatch watch2 = watch != null ? new StartStopWatch() : null;

                    // Logs the requested product type before filtering.
                    Logger.debug(String.format("Filtering purchases fetch request (type=%s)", params.getProductType()));

                    // [convert items to purchases]
                    //   ..and filter them, if necessary.
                    final List<Purchase> purchases = (items.size() > 256 ? items.parallelStream() : items.stream())
                            .filter(item ->
                                    item.getSku() != null // NOTE: payload validation, just to avoid NRE with [filter]
                                            // NOTE: we ensure all items are consumable regular items,
                                            && item.getVirtualItemType() != InventoryResponse.Item.VirtualItemType.TIME_LIMITED_ITEM
                                            // ..and match the product type, if specified.
                                            && OptionalUtils.contains(
                                            MiscUtils.convPrivonorItemTypeToProductType(item.getType()),
                                            type -> type.equals(params.getProductType()))
                            )
                            .map(item -> OptionalUtils.fold(
                                    NonEmptyString.of(item.getSku()),
                                    (NonEmptyString sku) -> {
                                        // A missing quantity counts as one unit.
                                        final int totalItemQuantity = item.getQuantity() != null ? item.getQuantity().intValue() : 1;

                                        // [choose the batch size]
                                        int batchSize = collapseRestoredMultiUnitPurchases
                                                ? totalItemQuantity
                                                : (totalItemQuantity < HARD_SPLIT_QUANTITY_CAP_PER_SKU
                                                ? 1
                                                : totalItemQuantity);

                                        // [warn if a quantity over the cap is collapsed]
                                        if (!collapseRestoredMultiUnitPurchases && totalItemQuantity >= HARD_SPLIT_QUANTITY_CAP_PER_SKU) {
                                            // Logged for each such item on every query, since
                                            // items at or over the cap are kept as one purchase.
                                            Logger.warn(
                                                    "Purchase quantity (%d) for SKU '%s' exceeds hard split cap (%d); collapsing into a single batch.",
                                                    totalItemQuantity,
                                                    sku,
                                                    HARD_SPLIT_QUANTITY_CAP_PER_SKU
                                            );
                                        }

                                        // Ceiling division gives the number of batches. Examples:
                                        // collapse off, quantity 5 → batchSize 1 and five batches
                                        // of 1. Collapse off, quantity 150 → batchSize 150, one
                                        // batch of 150, plus the warning. Collapse on, quantity 5
                                        // → one batch of 5.
                                        final int batchCount = (totalItemQuantity + batchSize - 1) / batchSize;
                                        final List<Supplier<Either<BillingResult, Purchase>>> batches = new ArrayList<>(batchCount);
                                        int remaining = totalItemQuantity;
                                        // Each pass takes up to batchSize units, so the last batch
                                        // holds the remainder; e.g. quantity 7 with batchSize 3
                                        // would give 3, 3, 1.
                                        while (remaining > 0) {
                                            final int quantity = Math.min(batchSize, remaining);
                                            remaining -= quantity;

                                            // Suppliers defer signature generation and purchase
                                            // creation until the reduction below reaches each
                                            // batch.
                                            batches.add(() -> createBatchedPurchase(sku, quantity));
                                        }

                                        // [create purchases for each batch]
                                        return batches.stream()
                                                .reduce(
                                                        Either.right(Collections.emptyList()),
                                                        (Either<BillingResult, List<Purchase>> acc, Supplier<Either<BillingResult, Purchase>> f) -> acc.flatMapRight(result -> f.get().mapRight(purchase -> ListUtils.append(result, purchase))),
                                                        (Either<BillingResult, List<Purchase>> acc, Either<BillingResult, List<Purchase>> f) -> acc.flatMapRight(result -> f.mapRight(purchase -> ListUtils.concat(result, purchase))))
                                                .getRightOr(result -> {
                                                    // Any Left from a batch leaves the reduced value
                                                    // Left, so the item's purchases are not returned as
                                                    // a partial list; the failure is logged here with
                                                    // the SKU.
                                                    Logger.errorD(String.format(
                                                            "Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                                            sku,
                                                            result
                                                    ));
                                                    return null;
                                                });
                                    },
                                    Collections::<Purchase>emptyList
                            ))
                            .flatMap(List::stream)
                            .collect(Collectors.toList());

                    if (watch2 != null)
                        watch2.stop("[PrivonorPurchaseManagerInventory] Processed inventory items", Logger::verbose);

                    // The query-wide stopwatch is reported only after conversion, so it covers
                    // both fetching and processing.
                    if (clock != null)
                        clock.accept(watch);

                    return new QueryResult(purchases);
                },
                threadPool.getExecutorService()
        );
    }
}
