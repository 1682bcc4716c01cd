/*
 * Tests the store manager's asynchronous calls against XStore: paging the catalog, creating orders
 * and reading order status, each returned as an Either in a future. Before each test, three items
 * are registered in the order sword, shield, bow, and a manager holding a user token is created.
 * Orders start out unpaid and change status only after payOrder.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    private PrivonorStoreManager store;

    @Before
    public void setUp() {
        XStore.reset();
        XStore.addCatalogItem("sword", null, null);
        XStore.addCatalogItem("shield", null, null);
        XStore.addCatalogItem("bow", null, null);
        store = new PrivonorStoreManager(new ProjectId(7));
        store.updateAuthToken(new AuthToken(NonEmptyString.of("user-token").get()));
    }

    /**
     * Returns the new order's ID, or -1 on error.
     */
    private int createOrder(PrivonorStoreManager manager, String sku) throws Exception {
        return manager.createOrderBySkuAsync(sku, new PaymentOptions(), 1, null).get()
                .mapRight(CreateOrderResponse::getOrderId)
                .getRightOr(error -> -1);
    }

    /**
     * Gives the status as the Either's string form, so a test can match left and right results
     * alike.
     */
    private String status(int orderId) throws Exception {
        return store.queryOrderAsync(orderId).get().mapRight(OrderResponse::getStatus).toString();
    }

    @Test
    public void listsCatalogPagesAndKeepsTheStoredToken() throws Exception {
        final int orderId = createOrder(store, "bow");

        // Pages of two follow registration order: offset 0 gives sword and shield, and offset 2
        // gives bow.
        assertEquals("Either.right([sword, shield])", store.queryVirtualItemsAsync(2, 0, "en", List.of(), null, false, true).get()
                .mapRight(page -> page.getItems().stream().map(VirtualItemsResponse.Item::getSku).collect(Collectors.toList())).toString());
        assertEquals("Either.right([bow])", store.queryVirtualItemsAsync(2, 2, "en", List.of(), null, false, false).get()
                .mapRight(page -> page.getItems().stream().map(VirtualItemsResponse.Item::getSku).collect(Collectors.toList())).toString());

        // A listing without the token leaves the stored token in force for the app's own calls.
        final String[] read = new String[1];
        // XStore.getOrder is called directly, outside the manager, and still succeeds after the
        // tokenless listing.
        XStore.getOrder(new GetOrderCallback() {
            @Override
            public void onSuccess(OrderResponse response) {
                read[0] = response.getStatus();
            }

            @Override
            public void onError(Throwable throwable, String errorMessage) {
                read[0] = errorMessage;
            }
        }, String.valueOf(orderId));
        // A read of an unpaid order gives status new.
        assertEquals("new", read[0]);
    }

    @Test
    public void createsUnpaidOrdersAndReportsFailuresAsLeft() throws Exception {
        final int orderId = createOrder(store, "sword");
        // A created order has a positive ID and starts with status new.
        assertTrue(orderId > 0);
        assertEquals("Either.right(new)", status(orderId));

        // An unknown SKU gives a Left whose message names the SKU.
        final String unknown = store.createOrderBySkuAsync("crown", new PaymentOptions(), 1, null).get().toString();
        assertTrue(unknown, unknown.startsWith("Either.left(Failed to create an order (sku=crown)"));

        // A manager that never received a token cannot create an order either.
        final String noToken = new PrivonorStoreManager(new ProjectId(7))
                .createOrderBySkuAsync("sword", new PaymentOptions(), 1, null).get().toString();
        assertTrue(noToken, noToken.startsWith("Either.left(Failed to create an order (sku=sword)"));
    }

    @Test
    public void queriesOrderStatusUntilPaid() throws Exception {
        final int orderId = createOrder(store, "shield");
        assertEquals("Either.right(new)", status(orderId));
        // Paying changes the status from new to paid.
        XStore.payOrder(orderId);
        assertEquals("Either.right(paid)", status(orderId));

        // An order ID that was never created gives a Left naming that ID.
        final String unknown = store.queryOrderAsync(99).get().toString();
        assertTrue(unknown, unknown.startsWith("Either.left(Failed to query order (order_id=99)"));
    }
}
