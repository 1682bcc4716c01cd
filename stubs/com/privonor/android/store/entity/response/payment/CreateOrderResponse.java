// Stand-in for the Privonor store SDK (see XStore).
package com.privonor.android.store.entity.response.payment;

public final class CreateOrderResponse {
    private final int orderId;

    public CreateOrderResponse(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }
}
