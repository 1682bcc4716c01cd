/*
 * Tests the inventory-backed purchase manager, which turns items held in XStore into purchases.
 * Each test buys items by creating and paying orders, then calls query, consume or
 * completeBillingFlow. The manager is set up with a page size, a flag for merging quantities and a
 * page interrupter, and the tests check either the grouped quantities or the Either in the
 * returned future. Calls run on a single worker thread that is shut down after each test.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privonor.android.inventory.entity.response.InventoryResponse.Item.Type;
import com.privonor.android.inventory.entity.response.InventoryResponse.Item.VirtualItemType;
import com.privonor.android.payments.XPayments;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryPurchasesTest {
    /**
     * One attempt with no delay, so a failing call fails at once.
     */
    private static final AsyncRetryScheduler.RetryPolicy ONCE = new AsyncRetryScheduler.RetryPolicy(1, 0);
    private final ThreadPool threadPool = new ThreadPool(Executors.newSingleThreadExecutor());
    private PrivonorStoreManager store;

    @Before
    public void setUp() {
        XStore.reset();
        store = new PrivonorStoreManager(new ProjectId(7));
        store.updateAuthToken(new AuthToken(NonEmptyString.of("user-token").get()));
    }

    @After
    public void tearDown() {
        threadPool.getExecutorService().shutdown();
    }

    /**
     * Registers the SKU with the given types before ordering, then pays the order; a failed order
     * would pass -1 to payOrder.
     */
    private void buy(String sku, Type type, VirtualItemType virtualItemType, long quantity) throws Exception {
        XStore.addCatalogItem(sku, type, virtualItemType);
        XStore.payOrder(store.createOrderBySkuAsync(sku, new PaymentOptions(), quantity, null).get()
                .mapRight(CreateOrderResponse::getOrderId)
                .getRightOr(error -> -1));
    }

    /**
     * The quantities of the purchases, by SKU.
     */
    private Map<String, List<Integer>> query(PrivonorPurchaseManagerInventory manager) throws Exception {
        // Groups purchases by first product into a TreeMap so toString lists SKUs in sorted order,
        // keeping one quantity per purchase; a failed query gives null.
        return manager.query(null, new QueryPurchasesParams("inapp"), ONCE, threadPool, null).get()
                .mapRight(result -> result.getPurchases().stream().collect(Collectors.groupingBy(
                        purchase -> purchase.getProducts().get(0),
                        TreeMap::new,
                        Collectors.mapping(Purchase::getQuantity, Collectors.toList()))))
                .getRightOr(error -> null);
    }

    @Test
    public void queryTurnsHeldItemsIntoPurchases() throws Exception {
        // Of these four, only the plain good and the currency become purchases; the time-limited
        // good and the item with no type are left out.
        buy("sword", Type.VIRTUAL_GOOD, null, 5);
        buy("gold", Type.VIRTUAL_CURRENCY, null, 150);
        buy("pass", Type.VIRTUAL_GOOD, VirtualItemType.TIME_LIMITED_ITEM, 1);
        buy("relic", null, null, 2);

        // Without merging, a good with quantity 5 shows as five purchases of 1 while the currency
        // stays one purchase of 150; with merging the good becomes one purchase of 5.
        assertEquals("{gold=[150], sword=[1, 1, 1, 1, 1]}",
                query(new PrivonorPurchaseManagerInventory(50, false, (offset, limit, tag) -> false)).toString());
        assertEquals("{gold=[150], sword=[5]}",
                query(new PrivonorPurchaseManagerInventory(50, true, (offset, limit, tag) -> false)).toString());
    }

    @Test
    public void queryReadsEveryPageUntilInterrupted() throws Exception {
        // Five items at page size 2 need three pages.
        for (String sku : List.of("a", "b", "c", "d", "e")) {
            buy(sku, Type.VIRTUAL_GOOD, null, 1);
        }
        final List<Integer> offsets = new ArrayList<>();
        // The interrupter is asked once per page with that page's offset: 0, 2 and 4, with paging
        // ending after the short last page.
        assertEquals("{a=[1], b=[1], c=[1], d=[1], e=[1]}", query(new PrivonorPurchaseManagerInventory(2, false, (offset, limit, tag) -> {
            offsets.add(offset);
            return false;
        })).toString());
        assertEquals(List.of(0, 2, 4), offsets);

        // Returning true at offset 2 stops before that page, leaving only the first page's two
        // items, and a page size of 0 reads nothing at all.
        assertEquals("{a=[1], b=[1]}", query(new PrivonorPurchaseManagerInventory(2, false, (offset, limit, tag) -> offset >= 2)).toString());
        assertEquals("{}", query(new PrivonorPurchaseManagerInventory(0, false, (offset, limit, tag) -> false)).toString());
    }

    @Test
    public void consumeTakesTheTokensQuantityAndRetriesFailures() throws Exception {
        buy("sword", Type.VIRTUAL_GOOD, null, 3);
        // Merging is on, so the three held swords form one purchase.
        final PrivonorPurchaseManagerInventory manager = new PrivonorPurchaseManagerInventory(50, true, (offset, limit, tag) -> false);
        // A token for two swords; consume removes the token's quantity from the held items.
        final DecodedPurchaseToken two = DecodedPurchaseToken.forPrivonor(NonEmptyString.of("sword").get(), 1L, 1L, 2);

        // Three held minus two leaves one, and the same token instance comes back.
        assertSame(two, manager.consume(null, new ConsumeParams("t"), two, ONCE, threadPool, null).get().getRightOr(error -> null));
        assertEquals("{sword=[1]}", query(manager).toString());

        // One held, two asked: the first attempt fails; a unit bought before the retry lets it pass.
        final var retried = manager.consume(null, new ConsumeParams("t"), two, new AsyncRetryScheduler.RetryPolicy(3, 500), threadPool, null);
        // This purchase lands while the retried consume waits between attempts, raising the held
        // count to two, so a later attempt succeeds.
        buy("sword", Type.VIRTUAL_GOOD, null, 1);
        assertSame(two, retried.get().getRightOr(error -> null));

        // Now none are held, so both attempts fail and the error names the purchase token.
        final String failed = manager.consume(null, new ConsumeParams("t"), two, new AsyncRetryScheduler.RetryPolicy(2, 10), threadPool, null).get().toString();
        assertTrue(failed, failed.contains("Failed to consume an item (purchaseToken=t)"));
    }

    @Test
    public void completeBillingFlowNeedsAnInvoiceId() {
        final PrivonorPurchaseManagerInventory manager = new PrivonorPurchaseManagerInventory(50, false, (offset, limit, tag) -> false);
        final OrderInfo orderInfo = new OrderInfo(NonEmptyString.of("sword").get(), 9);
        final PrivonorPurchaseManager.ICreateBillingFlowResultCallback callback = (info, invoiceId) -> Purchase.createForPrivonor(
                info.skuNe, 1, Purchase.generateSignature(info.orderId, invoiceId), invoiceId, info.orderId,
                null, null, null, null, null, null).mapRight(List::of);

        final List<Purchase> purchases = manager.completeBillingFlow(new XPayments.Result("55"), orderInfo, callback).get().getRightOr(error -> null);
        assertEquals("55", purchases.get(0).getOrderId());
        assertEquals("9", purchases.get(0).getOriginalOrderId());

        // With no invoice ID the result is a Left that names the SKU and the order ID.
        final String unpaid = manager.completeBillingFlow(new XPayments.Result(null), orderInfo, callback).get().toString();
        assertTrue(unpaid, unpaid.contains("Payment result doesn't have a valid invoice ID (sku=sword order_id=9)"));
    }
}
