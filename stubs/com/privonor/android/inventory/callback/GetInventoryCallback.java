// Stand-in for the Privonor inventory SDK (see XInventory).
package com.privonor.android.inventory.callback;

import com.privonor.android.inventory.entity.response.InventoryResponse;

public interface GetInventoryCallback {
    void onSuccess(InventoryResponse response);

    void onError(Throwable throwable, String errorMessage);
}
