/*
 * Turns PrivonorEventManager events into purchases instead of querying a store.
 * completeBillingFlow records the invoice ID of each finished payment flow in expectedInvoiceIds.
 * The listener registered in the constructor reports a payment event to purchaseCallback only when
 * it removes a matching ID from that set. An event without an invoice ID is reported only when
 * external free purchase handling is enabled. An optional query profile stays applied while IDs
 * are awaited and is purged once the set empties. query shares one in-flight event fetch, and
 * consume matches a token to a fetched event, tracking pending and consumed event IDs so such
 * events are not matched again.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import com.privonor.android.payments.XPayments;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Purchase manager fed by PrivonorEventManager events instead of its own store calls. It remembers
 * the invoice IDs produced by completed billing flows, so that only payments the app started are
 * reported as new purchases.
 */
final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    private final PrivonorEventManager eventManager;
    /**
     * Profile applied to the event manager while invoice IDs are awaited. It is null when the
     * config gives no profile, and then nothing here applies or purges a profile.
     */
    private final PrivonorEventManager.QueryProfileArgs expectedInvoiceIdsQueryProfileArgs;

    /**
     * Invoice IDs from completeBillingFlow whose payment event has not arrived yet; guarded by
     * stateLock. The first matching event removes its ID, so a duplicate event for the same
     * invoice finds nothing and is only logged as unexpected.
     */
    private final Set<Long> expectedInvoiceIds = new HashSet<>();
    /**
     * Guards expectedInvoiceIds and purchasesFuture; consumedEvents is guarded by its own monitor
     * instead.
     */
    private final Object stateLock = new Object();

    /**
     * Fetch shared by every query and consume call made while it runs. It is null when no fetch is
     * in flight and is reset on the main thread after the fetch completes.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> purchasesFuture = null;

    private final ConsumedEvents consumedEvents = new ConsumedEvents();

    /**
     * Event IDs by consume stage: pendingIds while the consume request runs, consumedIds once it
     * has succeeded. Both sets are read and written only while holding this object's monitor.
     */
    private final static class ConsumedEvents {
        public final Set<Integer> pendingIds = new HashSet<>();
        public final Set<Integer> consumedIds = new HashSet<>();
    }

    PrivonorPurchaseManagerEvents(
        Config.Integration.Privonor.Events cfg,
        PrivonorEventManager eventManager,
        Consumer<Either<Error, Purchase>> purchaseCallback
    ) {
        this.eventManager = eventManager;
        // The profile name is a fixed key, so every apply and purge call in this class addresses
        // the same profile.
        this.expectedInvoiceIdsQueryProfileArgs = cfg.getQueryProfileIfExpectingPurchases() != null
            ? new PrivonorEventManager.QueryProfileArgs("__internal_expected_invoice_ids_query_profile__", cfg.getQueryProfileIfExpectingPurchases())
            : null;

        // The Optional tells the event manager what happened. CONSUME is returned for mangled
        // payments. HANDLED is returned for every payment or paid order, whether it was reported
        // or skipped. Empty is returned for any other event kind.
        eventManager.addListener(event -> {
            PrivonorEvent.Payment payment = null;
            // Direct payments and paid orders, which wrap a payment event, are reduced to one
            // Payment; mangled payments return early below.
            if (event instanceof PrivonorEvent.Payment)
                payment = (PrivonorEvent.Payment) event;
            else if (event instanceof PrivonorEvent.OrderPaid)
                payment = ((PrivonorEvent.OrderPaid) event).getEvent();
            else if (event instanceof PrivonorEvent.PaymentMangled) {
                Logger.debug(String.format(Locale.getDefault(), "Found a mangled purchase event, consuming it right away (id=%d): %s", event.getId(), event.getJson()));

                // A mangled event can't be turned into a purchase, so it's dropped
                return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
            }

            // With an invoice ID, the event is reported only if that ID was expected. Without one,
            // the free-purchase config flag alone decides.
            if (payment != null) {
                if (
                    payment.getInvoiceId().isPresent()
                        ? OptionalUtils.contains(payment.getInvoiceId(), invoiceId -> {
                        synchronized (stateLock) {
                            final boolean expectingAny = !expectedInvoiceIds.isEmpty(); // the event is only expected if a developer clicked "buy", we track such invoices
                            final boolean removed = expectedInvoiceIds.remove(invoiceId);

                            // The profile is purged only on the change from non-empty to empty, so
                            // events arriving while the set is already empty don't purge it again.
                            // Example: set {41}, event for 41 → expectingAny true, 41 removed, set
                            // now empty → purge.
                            if (
                                expectedInvoiceIdsQueryProfileArgs != null
                                    && expectingAny
                                    && expectedInvoiceIds.isEmpty()
                            ) {
                                Logger.debug("[PrivonorPurchaseManagerEvents] Not expecting any invoice IDs anymore, disabling the special events query profile..");
                                eventManager.purgeQueryProfile(expectedInvoiceIdsQueryProfileArgs);
                            }

                            return removed;
                        }
                    })
                        : cfg.isExternalFreePurchaseHandlingEnabled() // handling of unexpected free purchases
                ) {
                    // An effectively final copy is needed for the lambda because payment is
                    // reassigned above.
                    final PrivonorEvent.Payment expectedPayment = payment;
                    // The callback runs on the main thread and receives toPurchase's Either as is,
                    // including a conversion error.
                    MainThreadScheduler.schedule(() -> purchaseCallback.accept(expectedPayment.toPurchase()));
                } else {
                    Logger.debug(String.format(Locale.getDefault(), "[PrivonorPurchaseManagerEvents] Received an event '%s' (id=%d), but it's not expected, skipping..", payment.getClass().getSimpleName(), payment.getId()));
                }
                return Optional.of(PrivonorEventManager.ListenerResult.HANDLED);
            }
            return Optional.empty();
        });
    }

    /**
     * Returns the fetch already in flight if there is one. Otherwise it starts a getEvents call
     * whose events are mapped to purchases on the thread pool, with a fetch error turned into a
     * BillingResult on the left.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> queryImpl(
        ThreadPool threadPool
    ) {
        synchronized (stateLock) {
            CompletableFuture<Either<BillingResult, QueryResult>> currentFuture = purchasesFuture;
            if (currentFuture == null) {
                final CompletableFuture<Either<BillingResult, QueryResult>> future = FutureUtils.mapBoth(
                        eventManager.getEvents(),
                        Error::toBillingResult,
                        events -> {
                            final PrivonorPurchaseManager.QueryResult result = new PrivonorPurchaseManager.QueryResult(
                                    events.stream()
                                            .map(event -> {
                                                // Uses the same payment extraction as the listener,
                                                // but here mangled and other events give null and
                                                // are filtered out. A payment whose toPurchase fails
                                                // is logged and dropped too.
                                                PrivonorEvent.Payment payment = null;
                                                if (event instanceof PrivonorEvent.Payment)
                                                    payment = (PrivonorEvent.Payment) event;
                                                else if (event instanceof PrivonorEvent.OrderPaid)
                                                    payment = ((PrivonorEvent.OrderPaid) event).getEvent();
                                                return payment != null
                                                        ? payment.toPurchase().getRightOr(e -> {
                                                    Logger.errorD(e);
                                                    return null;
                                                })
                                                        : null;
                                            })
                                            .filter(Objects::nonNull)
                                            .collect(Collectors.toList())
                            );

                            // [cleanup] IDs of consumed events that were historically queried, but will not be returned anymore
                            synchronized (consumedEvents) {
                                // A consumed ID is kept only while some fetched purchase still
                                // carries it, so consumedIds doesn't outgrow what getEvents
                                // returns. Example: consumedIds {7, 9} and purchases with event
                                // IDs 9 and 12 → 7 is removed and 9 stays.
                                consumedEvents.consumedIds.removeIf(x -> result.getPurchases().stream()
                                        .noneMatch(purchase -> purchase.getPurchaseEventId().get().equals(x))
                                );
                            }

                            return result;
                        },
                        threadPool.getExecutorService()
                );
                // The future is stored and returned while still holding stateLock, so a concurrent
                // caller gets this future instead of starting a second fetch.
                purchasesFuture = future;
                currentFuture = future;
                // Clearing happens on the main thread after completion, so the next query after
                // that starts a fresh fetch. The identity check logs if another future replaced
                // this one in the meantime.
                FutureUtils.ifCompleted(future, ignored -> MainThreadScheduler.schedule(() -> {
                    synchronized (stateLock) {
                        if (purchasesFuture != future)
                            Logger.errorD("Wrong purchases future");
                        purchasesFuture = null;
                    }
                }), threadPool.getExecutorService());
            }
            return currentFuture;
        }
    }

    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
        AuthToken uncertainAuthToken,
        QueryPurchasesParams params,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> clock
    ) {
        // Auth token, params, retry policy and clock are ignored; the result is the shared event
        // fetch.
        return queryImpl(threadPool);
    }

    @Override
    public Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
        XPayments.Result billingResult,
        OrderInfo billingOrderInfo,
        ICreateBillingFlowResultCallback createBillingFlowResultCallback
    ) {
        // Registering the ID here lets the listener accept the payment event when it arrives
        // later. While a profile is configured, it is applied on every call, even when no invoice
        // ID could be extracted.
        synchronized (stateLock) {
            MiscUtils.extractInvoiceIdFromResult(billingResult)
                .ifPresent(expectedInvoiceIds::add); // we're now expecting an event for this invoice

            if (expectedInvoiceIdsQueryProfileArgs != null) {
                Logger.debug("[PrivonorPurchaseManagerEvents] A new expected invoice ID has been registered, applying a special events query profile..");
                eventManager.applyQueryProfile(expectedInvoiceIdsQueryProfileArgs);
            }
        }
        return Optional.empty(); // the purchase arrives later through the [PrivonorEventManager]
    }

    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
        AuthToken uncertainAuthToken,
        ConsumeParams params,
        DecodedPurchaseToken decodedPurchaseToken,
        AsyncRetryScheduler.RetryPolicy retryPolicy,
        ThreadPool threadPool,
        Consumer<StartStopWatch> clock
    ) {
        // Pairs the original order ID with the optional invoice ID. The pair is absent for
        // non-Privonor tokens and for tokens without an original order ID, and the consume then
        // fails with a billing error.
        final Optional<Pair<Long, Optional<Long>>> maybePair = decodedPurchaseToken.asPrivonor()
                .flatMap(inner -> inner.getOriginalOrderId().map(x -> Pair.create(x, inner.getInvoiceId())));
        // Without an original order ID the result is an immediate billing error. Otherwise the
        // shared or a fresh query is awaited, and the first unconsumed purchase that matches the
        // token has its event consumed.
        return OptionalUtils.fold(
                maybePair,
                purchaseMarker -> FutureUtils.flatMapRight(
                        queryImpl(threadPool),
                        queryResult -> {
                            // [find event which corresponds to this purchase]
                            synchronized (consumedEvents) {
                                // The search and the add to pendingIds both run under this one
                                // lock, because fold calls the chosen branch to produce the
                                // future. So two concurrent consume calls can't pick the same
                                // event.
                                return FutureUtils.map(OptionalUtils.fold(
                                        queryResult.getPurchases().stream()
                                                .filter(purchase -> {
                                                    // A purchase matches when all of these hold: its
                                                    // event ID is neither pending nor consumed, and its
                                                    // original order ID parses to the token's. Also,
                                                    // either its order ID parses to the token's invoice
                                                    // ID or, for a token without one, its order ID is
                                                    // null. Example: token (500, 77) matches
                                                    // originalOrderId "500" with orderId "77".
                                                    if (!purchase.getPurchaseEventId()
                                                            .filter(id -> !consumedEvents.pendingIds.contains(id) && !consumedEvents.consumedIds.contains(id)) // skip events that are being or have been consumed
                                                            .isPresent())
                                                        return false;
                                                    if (!MiscUtils.parseLong(purchase.getOriginalOrderId())
                                                            .filter(id -> id.equals(purchaseMarker.first))
                                                            .isPresent())
                                                        return false;
                                                    return OptionalUtils.fold(
                                                            purchaseMarker.second,
                                                            invoiceId -> MiscUtils.parseLong(purchase.getOrderId())
                                                                    .filter(id -> id.equals(invoiceId))
                                                                    .isPresent(),
                                                            () -> purchase.getOrderId() == null
                                                    );
                                                })
                                                .findFirst()
                                                .flatMap(Purchase::getPurchaseEventId),
                                        eventId -> {
                                            // [respond to the event]
                                            consumedEvents.pendingIds.add(eventId);

                                            // On failure the pending mark is dropped so a later
                                            // consume can match the event again. On success the
                                            // event ID is passed on to be marked as consumed.
                                            return FutureUtils.mapBoth(
                                                    eventManager.consumeEvent(eventId),
                                                    error -> {
                                                        // A failed request frees the event for another try
                                                        synchronized (consumedEvents) {
                                                            consumedEvents.pendingIds.remove(eventId);
                                                        }
                                                        return error;
                                                    },
                                                    ignored -> eventId,
                                                    threadPool.getExecutorService()
                                            );
                                        },
                                        () -> FutureUtils.completedAsLeft(Error.of(
                                                "Tried to consume an unknown purchase (originalOrderId=%d invoiceId=%s purchaseToken=%s free=%s)",
                                                purchaseMarker.first,
                                                purchaseMarker.second.map(String::valueOf).orElse("n/a"),
                                                params.getPurchaseToken(),
                                                !purchaseMarker.second.isPresent()
                                        ))
                                ),
                                        // [mark the event as consumed]
                                        maybeEventId -> maybeEventId.mapBoth(Error::toBillingResult, eventId -> {
                                            // Moves the ID from pending to consumed on the main
                                            // thread, logging an ID that was not pending or was
                                            // already consumed. The token is returned without
                                            // waiting for this step to run.
                                            MainThreadScheduler.schedule(() -> {
                                                synchronized (consumedEvents) {
                                                    if (!consumedEvents.pendingIds.remove(eventId))
                                                        Logger.error(Error.of("A pending consumed purchase event ID not found (id=%d)", eventId));
                                                    else if (!consumedEvents.consumedIds.add(eventId))
                                                        Logger.error(Error.of("A pending consumed purchase event ID is already marked as completed (id=%d)", eventId));
                                                    else
                                                        Logger.debug("Successfully consumed a purchase event (id=%d)", eventId);
                                                }
                                            });
                                            return decodedPurchaseToken;
                                        }),
                                        threadPool.getExecutorService()
                                );
                            }
                        },
                        threadPool.getExecutorService()
                ),
                () -> FutureUtils.completedAsLeft(Error.of("Expected a valid Privonor purchase token (purchaseToken=%s)", params.getPurchaseToken()).toBillingResult())
        );
    }
}
