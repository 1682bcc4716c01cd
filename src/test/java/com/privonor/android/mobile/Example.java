/*
 * Walks through a calling app's steps from start to finish and prints each result as an Either
 * instead of asserting it. It registers a virtual good and a virtual currency in XStore, lists the
 * catalog, then creates an order and reads its status. It then queries held items as purchases and
 * finishes a billing flow whose payment result holds no invoice ID.
 */
package com.privonor.android.mobile;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a calling app's part, under Robolectric. Run it with
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        XStore.reset();
        XStore.addCatalogItem("crystal_pack", InventoryResponse.Item.Type.VIRTUAL_GOOD, null);
        XStore.addCatalogItem("gold", InventoryResponse.Item.Type.VIRTUAL_CURRENCY, null);
        // A single worker thread runs the asynchronous calls; it is shut down at the end so no
        // non-daemon thread stays alive.
        final ThreadPool threadPool = new ThreadPool(Executors.newSingleThreadExecutor());

        final PrivonorStoreManager store = new PrivonorStoreManager(new ProjectId(77001));
        store.updateAuthToken(new AuthToken(NonEmptyString.of("example-user-token").get()));
        System.out.println("Items: " + store.queryVirtualItemsAsync(10, 0, "en", List.of(), null, false, true).get()
                .mapRight(page -> page.getItems().stream().map(VirtualItemsResponse.Item::getSku).collect(Collectors.toList())));

        // A failed order stops the example at once, since every later step needs the order ID.
        final int orderId = store.createOrderBySkuAsync("crystal_pack", new PaymentOptions(), 1, null).get()
                .mapRight(CreateOrderResponse::getOrderId)
                .getRightOr(error -> {
                    throw new IllegalStateException(error.toString());
                });
        // The order is reported as created but has not been paid, so its status reads as new.
        System.out.println("Order created: " + orderId);
        System.out.println("Order status: " + store.queryOrderAsync(orderId).get().mapRight(OrderResponse::getStatus));

        // Page size 50, held quantities not merged into one purchase, and an interrupter that
        // never stops the paging.
        final PrivonorPurchaseManagerInventory purchases = new PrivonorPurchaseManagerInventory(50, false, (offset, limit, tag) -> false);
        System.out.println("Purchases: " + purchases.query(
                null,
                new QueryPurchasesParams("inapp"),
                new AsyncRetryScheduler.RetryPolicy(3, 200),
                threadPool,
                watch -> watch.stop("Purchases queried", System.out::println)
        ).get().mapRight(PrivonorPurchaseManager.QueryResult::getPurchases));

        // Nothing was paid, so the payment result holds no invoice ID.
        System.out.println("Billing flow: " + purchases.completeBillingFlow(
                new XPayments.Result(null),
                new OrderInfo(NonEmptyString.of("crystal_pack").get(), orderId),
                (orderInfo, invoiceId) -> Purchase.createForPrivonor(orderInfo.skuNe, 1, Purchase.generateSignature(orderInfo.orderId, invoiceId),
                        invoiceId, orderInfo.orderId, null, null, null, null, null, null).mapRight(List::of)
        ));
        // Without this shutdown the worker thread would outlive the test.
        threadPool.getExecutorService().shutdown();
    }
}
