// Stand-in for the Privonor store SDK (see XStore).
package com.privonor.android.store.callbacks;

import com.privonor.android.store.entity.response.order.OrderResponse;

public interface GetOrderCallback {
    void onSuccess(OrderResponse response);

    void onError(Throwable throwable, String errorMessage);
}
