// Stand-in for the Privonor store SDK and its server, which cannot be had: a catalog and orders,
// kept in memory. An order needs a token (init) and a SKU of the catalog; a new order is unpaid.
// Callbacks run at once on the caller's thread.
// addCatalogItem, payOrder and reset are for tests and the example only: paying is billing, which
// the stand-in does not do by itself.
package com.privonor.android.store;

import com.privonor.android.events.XEvents;
import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public final class XStore {
    private static final class Order {
        final int id;
        final VirtualItemsResponse.Item item;
        final long quantity;
        Long invoiceId = null;

        Order(int id, VirtualItemsResponse.Item item, long quantity) {
            this.id = id;
            this.item = item;
            this.quantity = quantity;
        }

        OrderResponse toResponse() {
            return new OrderResponse(id, invoiceId != null ? "paid" : "new");
        }
    }

    private static final List<VirtualItemsResponse.Item> catalog = new ArrayList<>();
    private static final Map<Integer, Order> orders = new HashMap<>();
    private static String token = null;
    private static int lastOrderId = 0;
    private static long lastInvoiceId = 0;

    public static synchronized void init(int projectId, String token) {
        XStore.token = token;
    }

    public static synchronized void getVirtualItems(
            GetVirtualItemsCallback callback,
            int limit,
            int offset,
            String locale,
            List<String> additionalFields,
            String sku,
            Boolean promoCode
    ) {
        callback.onSuccess(new VirtualItemsResponse(catalog.stream()
                .filter(item -> sku == null || sku.equals(item.getSku()))
                .skip(offset)
                .limit(limit)
                .collect(Collectors.toList())));
    }

    public static synchronized void createOrderByItemSku(
            CreateOrderCallback callback,
            String sku,
            PaymentOptions paymentOptions,
            long quantity,
            String returnUrl
    ) {
        if (token == null) {
            callback.onError(new IllegalStateException("Unauthorized"), "No token to create an order with");
            return;
        }
        final var item = catalog.stream().filter(x -> x.getSku().equals(sku)).findFirst();
        if (item.isEmpty()) {
            callback.onError(new IllegalArgumentException("Unknown SKU"), "No item '" + sku + "' in the catalog");
            return;
        }
        final var order = new Order(++lastOrderId, item.get(), quantity);
        orders.put(order.id, order);
        callback.onSuccess(new CreateOrderResponse(order.id));
    }

    public static synchronized void getOrder(GetOrderCallback callback, String orderId) {
        if (token == null) {
            callback.onError(new IllegalStateException("Unauthorized"), "No token to read an order with");
            return;
        }
        final Order order = orders.get(Integer.parseInt(orderId));
        if (order == null) {
            callback.onError(new IllegalArgumentException("Unknown order"), "No order " + orderId);
            return;
        }
        callback.onSuccess(order.toResponse());
    }

    /**
     * For tests and the example: puts an item into the catalog.
     */
    public static synchronized void addCatalogItem(
            String sku,
            InventoryResponse.Item.Type type,
            InventoryResponse.Item.VirtualItemType virtualItemType
    ) {
        catalog.add(new VirtualItemsResponse.Item(sku, type, virtualItemType));
    }

    /**
     * For tests only: pays an order as the payment screen would. The order gets an invoice ID,
     * its items go into the inventory and a paid-order event is added.
     *
     * @return the result that the payment screen gives
     */
    public static synchronized XPayments.Result payOrder(int orderId) throws JSONException {
        final Order order = orders.get(orderId);
        order.invoiceId = ++lastInvoiceId;
        XInventory.addItem(order.item.getSku(), order.item.getType(), order.item.getVirtualItemType(), order.quantity);
        XEvents.addEvent(new JSONObject()
                .put("type", "order_paid")
                .put("payment", new JSONObject()
                        .put("sku", order.item.getSku())
                        .put("quantity", order.quantity)
                        .put("orderId", order.id)
                        .put("invoiceId", order.invoiceId)));
        return new XPayments.Result(String.valueOf(order.invoiceId));
    }

    /**
     * For tests only: forgets the catalog, the orders, the inventory and the events, and starts
     * the IDs anew.
     */
    public static synchronized void reset() {
        catalog.clear();
        orders.clear();
        token = null;
        lastOrderId = 0;
        lastInvoiceId = 0;
        XInventory.reset();
        XEvents.reset();
    }
}
