// Stand-in for the Privonor store SDK (see XStore): a page of the catalog.
package com.privonor.android.store.entity.response.items;

import com.privonor.android.inventory.entity.response.InventoryResponse;

import java.util.List;

public final class VirtualItemsResponse {
    private final List<Item> items;

    public VirtualItemsResponse(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item {
        private final String sku;
        private final InventoryResponse.Item.Type type;
        private final InventoryResponse.Item.VirtualItemType virtualItemType;

        public Item(String sku, InventoryResponse.Item.Type type, InventoryResponse.Item.VirtualItemType virtualItemType) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
        }

        public String getSku() {
            return sku;
        }

        public InventoryResponse.Item.Type getType() {
            return type;
        }

        public InventoryResponse.Item.VirtualItemType getVirtualItemType() {
            return virtualItemType;
        }
    }
}
