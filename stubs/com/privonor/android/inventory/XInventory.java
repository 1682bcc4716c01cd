// Stand-in for the Privonor inventory SDK and its server, which cannot be had: the items the
// player holds, kept in memory. Consuming more than is held fails. Callbacks run at once on the
// caller's thread. addItem (paying, see XStore.payOrder) and reset fill and clear it.
package com.privonor.android.inventory;

import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XInventory {
    private static final Map<String, InventoryResponse.Item> items = new LinkedHashMap<>();

    public static synchronized void getInventory(GetInventoryCallback callback, int limit, int offset) {
        final var all = new ArrayList<>(items.values());
        callback.onSuccess(new InventoryResponse(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
    }

    public static synchronized void consumeItem(String sku, long quantity, String instanceId, ConsumeItemCallback callback) {
        final InventoryResponse.Item held = items.get(sku);
        if (held == null || held.getQuantity() < quantity) {
            callback.onError(new IllegalStateException("Not enough items"), String.format(
                    "Cannot consume %d of '%s': %d held", quantity, sku, held != null ? held.getQuantity() : 0));
            return;
        }
        if (held.getQuantity() == quantity) {
            items.remove(sku);
        } else {
            items.put(sku, new InventoryResponse.Item(sku, held.getType(), held.getVirtualItemType(), held.getQuantity() - quantity));
        }
        callback.onSuccess();
    }

    /**
     * Adds quantity units of an item, as a paid order does.
     */
    public static synchronized void addItem(
            String sku,
            InventoryResponse.Item.Type type,
            InventoryResponse.Item.VirtualItemType virtualItemType,
            long quantity
    ) {
        final InventoryResponse.Item held = items.get(sku);
        items.put(sku, new InventoryResponse.Item(sku, type, virtualItemType, quantity + (held != null ? held.getQuantity() : 0)));
    }

    public static synchronized void reset() {
        items.clear();
    }
}
