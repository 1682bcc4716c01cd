/*
 * Tests the event-driven purchase manager against the XStore and XEvents services under
 * Robolectric, using a same-thread executor so that only the main looper's clock decides when
 * polls and callbacks run. Each test builds a manager over one shared event manager and pays
 * orders through a store manager that holds a user token. It then either drives
 * completeBillingFlow and advances the looper by poll intervals, or calls query and consume and
 * inspects their futures. The purchase callback records every delivered result, together with
 * whether it ran on the main thread.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.events.XEvents;
import com.privonor.android.payments.XPayments;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventPurchasesTest {
    /**
     * Runs each task at once, so that a test decides when the main thread's work runs.
     */
    private static final class DirectExecutorService extends AbstractExecutorService {
        @Override
        public void execute(Runnable command) {
            // Because the command runs on the calling thread, work submitted through threadPool
            // finishes inside the submitting call, so a future is already complete when get() is
            // called.
            command.run();
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            // Nothing is ever queued, so there is never pending work to hand back.
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            // Nothing can still be running once execute returns, so termination is reported at
            // once.
            return true;
        }
    }

    /**
     * Poll interval handed to the query profile in milliseconds; the tests advance the main looper
     * by whole multiples of it to trigger each poll.
     */
    private static final Duration POLL = Duration.ofSeconds(2);
    /**
     * A payment event whose order ID 500 matches no order the tests pay; it reaches the callback
     * only when free purchases are enabled, and then shows up as originalOrderId "500".
     */
    private static final String FREE_PAYMENT = "{\"type\":\"payment\",\"sku\":\"gem\",\"quantity\":1,\"orderId\":500}";
    /**
     * The executor is same-thread, so query and consume results are ready without idling the
     * looper.
     */
    private final ThreadPool threadPool = new ThreadPool(new DirectExecutorService());
    /**
     * Filled by the purchase callback in call order; the two lists grow together, so index i of
     * one belongs to index i of the other.
     */
    private final List<Either<Error, Purchase>> received = new ArrayList<>();
    private final List<Boolean> receivedOnMainThread = new ArrayList<>();
    private PrivonorEventManager eventManager;
    private PrivonorStoreManager store;

    @Before
    public void setUp() {
        XStore.reset();
        XStore.addCatalogItem("gem", null, null);
        eventManager = new PrivonorEventManager();
        store = new PrivonorStoreManager(new ProjectId(7));
        store.updateAuthToken(new AuthToken(NonEmptyString.of("user-token").get()));
    }

    /**
     * Builds a manager whose callback appends to received and receivedOnMainThread; freePurchases
     * decides whether payment events not tied to an expected order are reported, as the first two
     * tests show.
     */
    private PrivonorPurchaseManagerEvents manager(boolean freePurchases) {
        return new PrivonorPurchaseManagerEvents(
                new Config.Integration.Privonor.Events(new PrivonorEventManager.QueryProfile(POLL.toMillis()), freePurchases),
                eventManager,
                purchase -> {
                    received.add(purchase);
                    receivedOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                });
    }

    /**
     * Creates an unpaid order for one gem and returns its ID, or -1 if the store reports an error.
     */
    private int order() throws Exception {
        return store.createOrderBySkuAsync("gem", new PaymentOptions(), 1, null).get()
                .mapRight(CreateOrderResponse::getOrderId)
                .getRightOr(error -> -1);
    }

    /**
     * Idles the main looper first so pending work, including the release of a shared fetch, runs
     * before the new query; gives null when the query fails.
     */
    private List<Purchase> query(PrivonorPurchaseManagerEvents manager) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return manager.query(null, new QueryPurchasesParams("inapp"), null, threadPool, null).get()
                .mapRight(PrivonorPurchaseManager.QueryResult::getPurchases)
                .getRightOr(error -> null);
    }

    /**
     * Rebuilds the decoded token from the first SKU, the invoice ID held as orderId, the original
     * order ID and the quantity.
     */
    private static DecodedPurchaseToken tokenOf(Purchase purchase) {
        return DecodedPurchaseToken.forPrivonor(NonEmptyString.of(purchase.getProducts().get(0)).get(),
                Long.parseLong(purchase.getOrderId()), Long.parseLong(purchase.getOriginalOrderId()), purchase.getQuantity());
    }

    /**
     * completeBillingFlow returns no purchases itself; the purchase arrives later through the
     * callback, only after a poll interval has passed on the main looper.
     */
    @Test
    public void boughtPurchaseReachesTheCallbackAndPollingStops() throws Exception {
        final PrivonorPurchaseManagerEvents manager = manager(false);
        final int orderId = order();
        final XPayments.Result paid = XStore.payOrder(orderId);
        // Free purchases are not reported unless enabled.
        XEvents.addEvent(new JSONObject(FREE_PAYMENT));

        assertTrue(manager.completeBillingFlow(paid, new OrderInfo(NonEmptyString.of("gem").get(), orderId), null).isEmpty());
        assertTrue(received.isEmpty());
        // Advancing by one poll interval runs the first poll, which finds the paid event and
        // delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(POLL);

        assertEquals(1, received.size());
        // The callback ran on the main thread.
        assertEquals(List.of(true), receivedOnMainThread);
        final Purchase purchase = received.get(0).getRightOr(error -> null);
        // The invoice ID from the payment result becomes the purchase's order ID, while the
        // store's order ID becomes the original order ID.
        assertEquals(paid.getInvoiceId(), purchase.getOrderId());
        assertEquals(String.valueOf(orderId), purchase.getOriginalOrderId());
        assertEquals(List.of("gem"), purchase.getProducts());
        // Nothing is expected any more: the profile is purged and no poll is left.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Pays one order the manager is never told about, pays an expected one, and adds both the free
     * payment and an order_paid event that lacks an order ID; only the expected payment and then
     * the free one reach the callback.
     */
    @Test
    public void listenerSkipsUnexpectedPaymentsTakesFreeOnesAndConsumesMangledOnes() throws Exception {
        final PrivonorPurchaseManagerEvents manager = manager(true);
        XStore.payOrder(order());
        final int expectedOrderId = order();
        final XPayments.Result paid = XStore.payOrder(expectedOrderId);
        XEvents.addEvent(new JSONObject(FREE_PAYMENT));
        // The returned event ID lets the test check at the end that this event was removed from
        // the list.
        final int mangled = XEvents.addEvent(new JSONObject("{\"type\":\"order_paid\",\"payment\":{\"sku\":\"gem\"}}"));

        manager.completeBillingFlow(paid, new OrderInfo(NonEmptyString.of("gem").get(), expectedOrderId), null);
        // An invoice that is never paid keeps the polling on: handled events are not handed on again.
        manager.completeBillingFlow(new XPayments.Result("999"), new OrderInfo(NonEmptyString.of("gem").get(), 999), null);
        // Three poll intervals let polling repeat while invoice 999 stays outstanding, so any
        // event handed on twice would appear twice in received.
        shadowOf(Looper.getMainLooper()).idleFor(POLL.multipliedBy(3));

        final List<String> originalOrderIds = received.stream()
                .map(purchase -> purchase.getRightOr(error -> null).getOriginalOrderId())
                .collect(Collectors.toList());
        assertEquals(List.of(String.valueOf(expectedOrderId), "500"), originalOrderIds);
        // The mangled event is no longer listed, so it was consumed rather than left to be read
        // again by every poll.
        assertTrue(eventManager.getEvents().get().getRightOr(error -> null).stream().noneMatch(event -> event.getId() == mangled));
    }

    @Test
    public void queryListsPendingPaymentsAndSharesOneFetch() throws Exception {
        final PrivonorPurchaseManagerEvents manager = manager(false);
        XStore.payOrder(order());
        XStore.payOrder(order());

        final var first = manager.query(null, new QueryPurchasesParams("inapp"), null, threadPool, null);
        assertSame(first, manager.query(null, new QueryPurchasesParams("inapp"), null, threadPool, null));
        assertEquals(List.of(1, 2), first.get().getRightOr(error -> null).getPurchases().stream()
                .map(purchase -> purchase.getPurchaseEventId().get())
                .collect(Collectors.toList()));

        // Idling the main looper releases the shared fetch, so the next call starts a new one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, manager.query(null, new QueryPurchasesParams("inapp"), null, threadPool, null));
    }

    @Test
    public void consumeRemovesThePurchasesEventOnce() throws Exception {
        final PrivonorPurchaseManagerEvents manager = manager(false);
        XStore.payOrder(order());
        final DecodedPurchaseToken token = tokenOf(query(manager).get(0));

        // A successful consume hands back the same token instance.
        assertSame(token, manager.consume(null, new ConsumeParams("t1"), token, null, threadPool, null).get().getRightOr(error -> null));
        // Before the consumption is recorded, the same event is not taken again.
        final String again = manager.consume(null, new ConsumeParams("t1"), token, null, threadPool, null).get().toString();
        assertTrue(again, again.contains("Tried to consume an unknown purchase (originalOrderId=1 invoiceId=1 purchaseToken=t1 free=false)"));
        // The consumed event is no longer listed.
        assertEquals(List.of(), query(manager));

        // With the event gone, a consume for it is reported as unknown, and the message includes
        // the purchase token that was given.
        final String unknown = manager.consume(null, new ConsumeParams("t2"), token, null, threadPool, null).get().toString();
        assertTrue(unknown, unknown.contains("Tried to consume an unknown purchase (originalOrderId=1 invoiceId=1 purchaseToken=t2 free=false)"));
    }

    @Test
    public void consumeThatFailedCanBeTriedAgain() throws Exception {
        final PrivonorPurchaseManagerEvents manager = manager(false);
        XStore.payOrder(order());
        final DecodedPurchaseToken token = tokenOf(query(manager).get(0));
        final String event = eventManager.getEvents().get().getRightOr(error -> null).get(0).getJson();

        // The shared query still lists the event while the service has lost it, so the request fails.
        XEvents.reset();
        final String failed = manager.consume(null, new ConsumeParams("t1"), token, null, threadPool, null).get().toString();
        assertTrue(failed, failed.contains("Failed to consume an event (id=1)"));

        // The re-added event must receive ID 1 again to match the event the token was listed
        // under.
        assertEquals(1, XEvents.addEvent(new JSONObject(event)));
        // Idling lets the next consume work from a fresh read of the events rather than the
        // earlier shared one.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(token, manager.consume(null, new ConsumeParams("t1"), token, null, threadPool, null).get().getRightOr(error -> null));
    }
}
