// Stand-in for the Privonor store SDK (see XStore).
package com.privonor.android.store.callbacks;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

public interface GetVirtualItemsCallback {
    void onSuccess(VirtualItemsResponse response);

    void onError(Throwable throwable, String errorMessage);
}
